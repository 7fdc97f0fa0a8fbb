/*
 * Loads the stored offline punches for the current user, or for a given server and user, and
 * checks the time of every punch not yet verified before returning the list. Each getter reads the
 * list from DatabaseManager. verifyPunches then rewrites unverified punch times against the server
 * time and writes each change to the matching database. Removal calls go straight to
 * DatabaseManager.
 */
package com.pelviza.dimensions.enterprise.offline2

import android.os.SystemClock
import com.pelviza.dimensions.enterprise.database.DatabaseHelper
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

    /**
     * OfflineManager resolves the time of every punch whose isValid is false, using the server
     * time, the device's elapsed time now, and the punch's recorded time, uptime and reboot flag.
     * isValid then records whether the result came from server time. Punches that are already
     * valid are only logged.
     */
    private fun verifyPunches(punchList: OfflinePunchList, serverTimeSeconds: Long, db: DatabaseHelper) {
        val punches = punchList.punches
        // The input is in seconds; for example, 1,000 becomes 1,000,000 ms.
        val serverTimeAtSubmissionInMs = serverTimeSeconds * 1000

        Logs.debug("${logTag}Server time at submission: " + dateAndTimeFormatter.formatGmt(serverTimeAtSubmissionInMs, true))
        // Read once, before the loop, so every punch is resolved against the same instant that is
        // paired with the server time.
        val elapsedTimeAtSubmission = SystemClock.elapsedRealtime()
        for (punch in punches) {
            if (!punch.isValid) {
                Logs.debug("${logTag}Applying level 2 verification to punch: ${punch.id}")
                val result =
                    offlineMgr.resolveSubmissionTimeStamp(
                    serverTimeAtSubmissionInMs,
                    elapsedTimeAtSubmission,
                    punch.time,
                    punch.uptime,
                    punch.isRebootSincePunch
                    )

                val verifiedTime = result.time
                val verified = result.isFromServerTime
                punch.time = verifiedTime
                punch.isValid = verified

                // A failed save is only logged. The punch in the returned list keeps its new time
                // and flag even though the database still holds the old values.
                try {
                    db.updatePunch(punch)
                } catch (e: Exception) {
                    Logs.error("${logTag}Error trying to update punch: ${punch.id}", e)
                }

            }

            Logs.debug("${logTag}Returning punch: punchTime=${dateAndTimeFormatter.formatLocal(punch.time, false)}, verified=${punch.isValid}")
        }
    }

    override fun removeCurrentUserPunches() = dbMgr.removeCurrentUserPunches()

    override fun removeUserPunchesForServer(server: SyncRecord, user: OfflineRequest): Unit = dbMgr.removeUserPunchesForServer(server, user)

    /**
     * serverTime is in seconds, since verifyPunches multiplies it by 1000. Changes are saved to
     * the current user's database.
     */
    override fun getCurrentUserPunches(serverTime: Long): OfflinePunchList {
        val punchList = dbMgr.currentUserPunches
        verifyPunches(punchList, serverTime, dbMgr.currentUserDatabase)
        return punchList
    }

    override fun getUserPunchesForServer(serverTime: Long, server: SyncRecord, user: OfflineRequest): OfflinePunchList {
        val punchList = dbMgr.getUserPunchesForServer(server, user)
        // Changes are written to the database for this server.
        verifyPunches(punchList, serverTime, dbMgr.getDatabaseForServer(server))
        return punchList
    }
}
