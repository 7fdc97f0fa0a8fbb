package com.pelviza.dimensions.enterprise.offline2

import android.os.SystemClock
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.punch.offline.OfflinePunchList
import com.pelviza.dimensions.enterprise.punch.offline.OfflineRequest
import com.pelviza.dimensions.enterprise.punch.offline.SyncRecord
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.offline.OfflineManager
import com.pelviza.dimensions.enterprise.util.DateFormatter

/**
 * This class handles the storage, retrieval, and settlement of offline punches.
 */
class OfflinePunchService(private val dbMgr: DatabaseManager,
                          private val offlineMgr: OfflineManager = OfflineManager.getInstance(),
                          private val dateAndTimeFormatter: DateFormatter = DateFormatter())
    : OfflineStore {

    companion object {
        private const val logTag = "OfflinePunchService::"
    }

    private fun verifyPunches(punchList: OfflinePunchList, serverTimeSeconds: Long) {
        val punches = punchList.punches
        val serverTimeAtSubmissionInMs = serverTimeSeconds * 1000

        Logs.debug("${logTag}Server time at submission: " + dateAndTimeFormatter.formatGmt(serverTimeAtSubmissionInMs, true))
        val elapsedTimeAtSubmission = SystemClock.elapsedRealtime()
        for (punch in punches) {
            if (!punch.isValid) {
                Logs.debug("${logTag}Applying level 2 verification to punch: ${punch.status}")
                val result =
                    offlineMgr.submissionTimeVerification(
                    serverTimeAtSubmissionInMs,
                    elapsedTimeAtSubmission,
                    punch.punchTimeMS,
                    punch.punchUptimeMS,
                    punch.rebootSincePunch
                    )

                val verifiedTime = result.time
                val verified = result.serverTime
                punch.punchTimeMS = verifiedTime
                punch.isValid = verified

                try {
                    dbMgr.saveUserRecord(punch)
                } catch (e: Exception) {
                    Logs.error("${logTag}Error trying to update punch: ${punch.status}", e)
                }

            }

            Logs.debug("${logTag}Returning punch: punchTime=${dateAndTimeFormatter.formatLocal(punch.punchTimeMS, false)}, verified=${punch.isValid}")
        }
    }

    override fun flush() = dbMgr.removeCurrentUser()

    override fun save(server: SyncRecord, user: OfflineRequest): Unit = dbMgr.removeUserForServer(server, user)

    override fun load(serverTime: Long): OfflinePunchList {
        val punchList = dbMgr.offlinePunches
        verifyPunches(punchList, serverTime)
        return punchList
    }

    override fun update(serverTime: Long, server: SyncRecord, user: OfflineRequest): OfflinePunchList {
        val punchList = dbMgr.getOfflinePunches(server, user)
        verifyPunches(punchList, serverTime)
        return punchList
    }
}
