/*
 * Schedules and cancels WorkManager jobs that upload offline punches, with one unique job per
 * server URL and user name. A request for the current user reads the stored session and checks the
 * auto-upload flag. It then checks that the stored OAuth tokens are refreshable and, if so,
 * enqueues a one-time worker that needs a network connection and replaces any pending job of the
 * same name. Turning auto upload on schedules each user that the database lists for offline
 * punches on every stored server. Turning it off cancels all jobs carrying the shared tag.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.logging.Logs
import java.util.concurrent.TimeUnit

/**
 * Implementation of [OfflinePunchUploader] which schedules a worker to upload the
 * offline punches
 */
class OfflinePunchUploadService(
    private val workManager: WorkManager,
    private val dbMgr: DatabaseManager
) : OfflinePunchUploader {

    companion object {
        private const val LOG_PREFIX = "OfflinePunchUploadService::"

        //Tag used to mark all Workers that upload the offline punches
        private const val UPLOAD_TAG = "UPLOAD_OFFLINE_PUNCHES"

        /**
         * The flag is stored as the text of a Boolean, written by setAutoUploadEnabled.
         */
        private const val AUTO_UPLOAD_KEY = "ALLOW_OFFLINE_PUNCH_AUTO_UPLOAD"
    }

    override fun requestUpload() {
        val sessionKey = currentSessionKey()
        scheduleForSession(sessionKey)
    }


    override fun isAutoUploadEnabled(): Boolean {
        val result = dbMgr.getStringOrEmpty(AUTO_UPLOAD_KEY)
        // A flag that was never stored counts as enabled. Otherwise Kotlin's toBoolean is true
        // only for "true" in any letter case, so any other stored text reads as disabled.
        return result.isEmpty() || result.toBoolean()
    }

    override fun setAutoUploadEnabled(enabled: Boolean) {
        Logs.info("${LOG_PREFIX}Setting auto upload enabled: $enabled")
        // The method acts only when the value changes, so a repeated call with the same value
        // neither rewrites the flag nor schedules or cancels work.
        val currentState = isAutoUploadEnabled()
        if (enabled != currentState) {
            // The flag must be written first, because scheduleAllUsers and scheduleForSession
            // check it again and return early while it still reads false.
            dbMgr.putValue(AUTO_UPLOAD_KEY, enabled.toString())
            if (enabled) {
                scheduleAllUsers()
            } else {
                // Cancelling by tag removes the jobs of every user, not only the current one.
                cancelAutoUpload()
            }
        }

    }

    override fun cancelUploads() {
        val sessionKey = currentSessionKey()
        // Only the current user's uniquely named job is cancelled, and an incomplete stored
        // session throws before anything is cancelled.
        cancelSessionWork(sessionKey)
    }

    private fun cancelAutoUpload() {
        Logs.info("${LOG_PREFIX}Canceling auto upload for all users")
        workManager.cancelAllWorkByTag(UPLOAD_TAG)
    }

    private fun cancelSessionWork(session: Session) {
        SessionWorkScheduler(session).cancelWork()
    }

    /**
     * Creates a [Session] for the current user.
     * @throws IllegalStateException If the stored session is incomplete
     */
    private fun currentSessionKey(): Session {
        // A missing server URL, user name or person number each throws the same exception.
        val sessionInfo = dbMgr.sessionInfo
        return Session(
            url = sessionInfo.serverUrl ?: throw IllegalStateException("Session not found"),
            userName = sessionInfo.userName ?: throw IllegalStateException("Session not found"),
            personNum = sessionInfo.personNum ?: throw IllegalStateException("Session not found")
        )
    }

    private fun scheduleForSession(session: Session) {
        // While auto upload is disabled, nothing is enqueued, including for requestUpload.
        if (!isAutoUploadEnabled()) return
        // The tenant is the last realm used on this server, and tokens are looked up by that
        // tenant and the person number.
        val tenantId = dbMgr.getLastUsedRealm(session.url)
        val oAuthEntity = dbMgr.getOAuthTokens(tenantId, session.personNum)
        if (oAuthEntity.isRefreshable) {
            SessionWorkScheduler(session).enqueueWork()
        } else {
            Logs.debug("${LOG_PREFIX}No OAuth Tokens for realm: $tenantId, username: ${session.userName}")
        }
    }

    private fun scheduleAllUsers() {
        if (!isAutoUploadEnabled()) return
        Logs.info("${LOG_PREFIX}Scheduling auto upload for all users with offline punches")
        // This runs across every stored server, for only those users returned for
        // DatabaseManager.OFFLINE_PUNCH_KEY.
        dbMgr.servers
            .forEach { server ->
                dbMgr.getUsersByType(server.url, DatabaseManager.OFFLINE_PUNCH_KEY)
                    .map { Session(server.url, it.userName, it.personNum) }
                    .forEach { user ->
                        scheduleForSession(user)
                    }
            }
    }

    private data class Session(
        val url: String,
        val userName: String,
        val personNum: String
    )

    private inner class SessionWorkScheduler(val session: Session) {

        /**
         * The person number is not part of the name, so server "srv" with user "bob" always maps
         * to "srv_bob".
         */
        val workName = session.url + "_" + session.userName

        fun cancelWork() {
            Logs.info("${LOG_PREFIX}Canceling offline punch upload work")
            workManager.cancelUniqueWork(workName)
        }

        fun enqueueWork() {
            Logs.info("${LOG_PREFIX}Scheduling offline punch upload work")

            //No worker should be enqueued if the network isn't available
            val workConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putString(OfflinePunchUploadWorker.KEY_SERVER_URL, session.url)
                .putString(OfflinePunchUploadWorker.KEY_USERNAME, session.userName)
                .build()

            // The worker starts at least 30 seconds after enqueueing. If it asks for a retry,
            // exponential backoff starts at 5 minutes.
            val workerRequest = OneTimeWorkRequestBuilder<OfflinePunchUploadWorker>()
                .addTag(UPLOAD_TAG)
                .setInputData(inputData)
                .setConstraints(workConstraints)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    5,
                    TimeUnit.MINUTES
                )
                .build()

            // REPLACE cancels any unfinished job with this name, so repeated requests restart the
            // delay instead of adding jobs.
            workManager.enqueueUniqueWork(
                workName,
                ExistingWorkPolicy.REPLACE,
                workerRequest
            )
        }
    }
}
