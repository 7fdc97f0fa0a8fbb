package com.pelviza.dimensions.enterprise.offline.punch.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.adp.dimensions.enterprise.R
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.punch.offline.OfflinePunchList
import com.pelviza.dimensions.enterprise.punch.offline.OfflineRequest
import com.pelviza.dimensions.enterprise.punch.offline.SyncRecord
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.network.ResourceFactory
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils
import com.pelviza.dimensions.enterprise.offline.punch.upload.callback.PostOAuthCallback
import com.pelviza.dimensions.enterprise.offline.punch.upload.callback.PostOAuthCallback.PostOAuthResult
import com.pelviza.dimensions.enterprise.offline.punch.upload.callback.PunchInfoCallback
import com.pelviza.dimensions.enterprise.offline.punch.upload.callback.PunchInfoCallback.PunchInfoResult
import com.pelviza.dimensions.enterprise.offline.punch.upload.callback.PunchStatusCallback
import com.pelviza.dimensions.enterprise.offline.punch.upload.callback.PunchStatusCallback.PunchStatusResult
import com.pelviza.dimensions.enterprise.offline.punch.upload.model.OfflinePunchInfo
import com.pelviza.dimensions.enterprise.offline2.OfflineStore
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * OfflinePunchUploadWorker uploads the offline punches of a user to the server.
 *
 * The server and the user are passed as WorkRequest input data under [KEY_SERVER_URL] and [KEY_USERNAME].
 */
class OfflinePunchUploadWorker(
        context: Context,
        params: WorkerParameters,
        private val dbMgr: DatabaseManager,
        private val offlinePunchService: OfflineStore,
        private val notificationUtils: NotificationUtils,
        private val sessionFactory: ResourceFactory,
) : CoroutineWorker(context, params) {

    /** Outcome of an offline punch upload run. */
    private sealed class UploadResult {
        data class Success(
                val user: OfflineRequest
        ) : UploadResult()
        data class PartialSuccess(
                val user: OfflineRequest
        ) : UploadResult()
        data class RecoverableFailure(
                val user: OfflineRequest
        ) : UploadResult()
        data class UnrecoverableFailure(
                val user: OfflineRequest? = null
        ) : UploadResult()

        /**
         * This replaces the data-class toString so the log line in doWork prints only the variant
         * name and none of the OfflineRequest fields. It is final, or each data class would
         * generate its own.
         */
        final override fun toString(): String {
            return when (this) {
                is Success -> "Success"
                is PartialSuccess -> "PartialSuccess"
                is RecoverableFailure -> "RecoverableFailure"
                is UnrecoverableFailure -> "UnrecoverableFailure"
            }
        }
    }

    /**
     * This [suspend] function uploads offline punches data to server.
     *
     * The work is done on the IO dispatcher.
     *
     * @return [Result.success] if the punches were uploaded completely or partially;
     *     [Result.retry] if there was a recoverable error;
     *     [Result.failure] if there was an unrecoverable error.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Logs.info(LOG_PREFIX + "Starting offline punch upload")

        // Starts as UnrecoverableFailure, so any return@run below ends the run with no retry and a
        // generic failure notification, because the user is still unknown.
        var result: UploadResult = UploadResult.UnrecoverableFailure()
        run {
            // return@run leaves only the run block; the attempt cap, notification and Result
            // mapping below still execute.
            val serverUrl = inputData.getString(KEY_SERVER_URL) ?: return@run
            val server = dbMgr.findServerByUrl(serverUrl) ?: return@run
            val serverHelper = dbMgr.getDatabaseForServer(server)
            val username = inputData.getString(KEY_USERNAME) ?: return@run
            val user = serverHelper.getUserByName(username) ?: return@run
            // An unknown realm comes back as "", not null.
            val tenantId = dbMgr.getLastUsedRealm(server.url).takeUnless { it.isNullOrEmpty() } ?: return@run
            val output = authenticate(tenantId, user.personNum)

            result = when (output) {
                is PostOAuthResult.Done -> UploadResult.RecoverableFailure(user)
                is PostOAuthResult.ActionHandlerResult -> {
                    try {
                        doOfflinePunchesWork(tenantId, server, user)
                    } catch (e: ServerUrlException) {
                        // createWebResource found no URL for the tenant: fail with the notification
                        Logs.error(LOG_PREFIX + "No server URL to upload to", e)
                        UploadResult.UnrecoverableFailure(user)
                    } finally {
                        // The post action runs even if the coroutine is cancelled
                        output.postOAuthActionHandler.onComplete()
                    }
                }
            }
        }

        // Stop retrying after MAX_ATTEMPTS runs
        if (result is UploadResult.RecoverableFailure && runAttemptCount >= MAX_ATTEMPTS) {
            // The user is kept so the failure message can still name them. With WorkManager's
            // runAttemptCount starting at 0, this applies from the 11th run onward.
            result = UploadResult.UnrecoverableFailure(result.user)
        }
        // This runs before the Result mapping so the final outcome is shown; RecoverableFailure
        // shows nothing.
        displayResult(result)

        Logs.info(LOG_PREFIX + "Finishing offline punch upload with result: $result, runAttemptCount: $runAttemptCount")
        return@withContext when (result) {
            is UploadResult.Success -> {
                Result.success()
            }
            is UploadResult.PartialSuccess -> {
                // Partial success is not retried, because the punches, including the rejected
                // ones, have already been deleted.
                Result.success()
            }
            is UploadResult.RecoverableFailure -> {
                // A retry keeps the stored punches, so the next run resends all of them.
                Result.retry()
            }
            is UploadResult.UnrecoverableFailure -> {
                Result.failure()
            }
        }
    }

    /**
     * This [function][suspendCoroutine] authenticates the session.
     *
     * @param tenantId the tenant ID
     * @param personNum the person number of the user
     * @return the authentication result
     *
     * @see doOfflinePunchesWork
     */
    private suspend fun authenticate(tenantId: String, personNum: String): PostOAuthResult = suspendCoroutine { cont ->
        Logs.info("OfflinePunchUploadWorker::Do authentication")
        // suspendCoroutine needs the callback to resume exactly once. A second resume throws
        // IllegalStateException, and no resume leaves the worker suspended until it is cancelled.
        sessionFactory.getAuthenticator().startAuthentication(tenantId, personNum, PostOAuthCallback(cont), true, true, true)
    }

    /**
     * This [suspend] function does the offline punches work.
     *
     * A status [UploadResult.RecoverableFailure] will be returned if the punch information could not be fetched
     * or the punches could not be uploaded; a status [UploadResult.Success] will be returned if there are no
     * offline punches or they were uploaded; a status [UploadResult.PartialSuccess] will be returned if some punches
     * were rejected. The offline punches are deleted on success and partial success.
     *
     * @param tenantId the tenant ID
     * @param server the [SyncRecord]
     * @param user the [OfflineRequest]
     * @return the [UploadResult]
     */
    private suspend fun doOfflinePunchesWork(tenantId: String, server: SyncRecord, user: OfflineRequest): UploadResult {
        // Fetch offline punch information
        val info = when (val fetch = fetchPunchInfo(tenantId)) {
            is PunchInfoResult.ParseFailed -> {
                // If the info fetch fails, nothing is read or deleted and the whole upload waits
                // for a retry.
                return UploadResult.RecoverableFailure(user)
            }
            is PunchInfoResult.Parsed -> {
                fetch.punchInfo
            }
        }

        // Get offline punches
        val list = getOfflinePunches(info, server, user)

        // Upload offline punches
        return when (uploadOrSkip(list, info, tenantId)) {
            is PunchStatusResult.Success -> {
                // Deletion comes only after the server answers. Deleting earlier would lose the
                // punches whenever the upload fails.
                deleteOfflinePunches(server, user)
                UploadResult.Success(user)
            }
            is PunchStatusResult.Rejected -> {
                // Partial success due to failed punches
                deleteOfflinePunches(server, user)
                // Rejected punches are deleted as well, so they are never resent; the
                // partial-success notification is the only trace.
                UploadResult.PartialSuccess(user)
            }
            is PunchStatusResult.Error -> {
                // The punches stay stored for the next attempt.
                UploadResult.RecoverableFailure(user)
            }
        }
    }

    /**
     * This [suspend] [function][suspendCoroutine] fetches punch information.
     *
     * Adds "tenantId" and "facpNames" request params.
     *
     * @param tenantId the tenant ID
     * @return status [PunchInfoResult.Parsed] if punch information fetched and parsed successfully;
     *     status [PunchInfoResult.ParseFailed] if failed to fetch or parse punch information
     *
     * @see doOfflinePunchesWork
     */
    private suspend fun fetchPunchInfo(tenantId: String): PunchInfoResult = suspendCoroutine { cont ->
        Logs.info("OfflinePunchUploadWorker::Fetching punch info")
        // Example:
        // "/mobileapp/offlinepunchinformation?tenantId=T1&facpNames=EMPLOYEE_OFFLINE_MOBILE_PUNCH,...".
        val address = "$PUNCH_INFORMATION_URI?tenantId=$tenantId" + "&facpNames=$FACP_NAMES"
        sessionFactory.createWebResource(applicationContext, address, tenantId).get(
                PunchInfoCallback(DATE_FORMAT, cont), null
        )
    }

    /**
     * This [function][getOfflinePunches] gets offline punches to upload.
     *
     * @param info the punch info
     * @param server the [SyncRecord]
     * @param user the [OfflineRequest]
     * @return offline punches
     *
     * @see doOfflinePunchesWork
     */
    private fun getOfflinePunches(info: OfflinePunchInfo, server: SyncRecord, user: OfflineRequest): OfflinePunchList {
        Logs.info("OfflinePunchUploadWorker::Getting offline punches")
        return offlinePunchService.getUserPunchesForServer(info.serverTime, server, user)
    }

    /**
     * This [suspend] function uploads punches to server if punches are not empty.
     *
     * @param punches offline punches
     * @param info the punch info
     * @param tenantId the tenant ID
     * @return status [PunchStatusResult.Success] if punches are empty, else the upload status.
     *
     * @see doOfflinePunchesWork
     */
    private suspend fun uploadOrSkip(
            punches: OfflinePunchList, info: OfflinePunchInfo, tenantId: String
    ): PunchStatusResult = if (punches.punches.isEmpty()) {
        // An empty list counts as Success, so doOfflinePunchesWork still calls
        // deleteOfflinePunches and a success notification is shown.
        PunchStatusResult.Success
    }
    else {
        uploadPunches(buildPunchJson(punches, info), tenantId)
    }

    /**
     * This function builds punch data for upload.
     *
     * Converts offline punches to json data, shifting each punch time by the user's time zone offset.
     *
     * @param punches offline punches
     * @param info the punch info
     * @return punch json data
     *
     * @see uploadOrSkip
     */
    private fun buildPunchJson(punches: OfflinePunchList, info: OfflinePunchInfo): JSONObject {
        Logs.info("OfflinePunchUploadWorker::Transforming offline punches to JSON")

        val json = JSONObject()
        // These flags are sent as strings, not JSON booleans.
        json.put("useTransactionAssistant", "true")
        json.put("functionArea", "OFFLINE_DATA")
        json.put("managerRole", "false")

        var punchArr = JSONArray()
        for (punch in punches.punches) {
            val punchTimeBeforeOffset = punch.time
            // Transitions are scanned in list order and the first one whose dateTimeAfter is not
            // before the punch is used. For this to be the nearest one, the list must be in
            // ascending time order.
            val trans = info.transitions.firstOrNull {
                it.dateTimeAfter.time >= punchTimeBeforeOffset
            }
            // With no matching transition, the punch falls back to info.userTimeZoneGmtOffset. At or
            // before dateTimeBefore it takes offsetBefore; between dateTimeBefore and
            // dateTimeAfter it takes offsetAfter.
            val offset = if (trans == null) {
                null
            }
            else if (trans.dateTimeBefore.time >= punchTimeBeforeOffset) {
                trans.offsetBefore
            }
            else {
                trans.offsetAfter
            }
            // Offsets are added in milliseconds. Example: a punch at 12:00:00 UTC with an offset
            // of -18,000,000 (-5 h) becomes 07:00:00, and the UTC formatter writes "…T07:00:00",
            // the local wall time with no zone suffix.
            val punchTimeAfterOffset = Date(punchTimeBeforeOffset + (offset ?: info.userTimeZoneGmtOffset))
            val punchDtm = DATE_FORMAT.format(punchTimeAfterOffset)
            Logs.info(
                    LOG_PREFIX + "Punch time before: ${DATE_FORMAT.format(punchTimeBeforeOffset)}, " +
                            "after: $punchDtm"
            )

            // punchDtm and unverifiedPunchTime replace any keys of the same name already stored in
            // xferJson.
            val punchJson = JSONObject(punch.xferJson)
            punchJson.put("punchDtm", punchDtm)
            // The flag is the inverse of punch.isValid.
            punchJson.put("unverifiedPunchTime", !punch.isValid)

            punchArr = punchArr.put(punchJson)
        }

        json.put("punches", punchArr)
        return json
    }

    /**
     * This [function][suspendCoroutine] uploads offline punches to server.
     *
     * @param json punch data
     * @param tenantId the tenant ID
     * @return status [PunchStatusResult.Success] or [PunchStatusResult.Rejected] if punch status is successfully received
     *         from server. status [PunchStatusResult.Failed] if failed to receive punch status.
     *
     * @see uploadOrSkip
     */
    private suspend fun uploadPunches(json: JSONObject, tenantId: String): PunchStatusResult = suspendCoroutine { cont ->
        Logs.info("OfflinePunchUploadWorker::Uploading offline punches")
        sessionFactory.createWebResource(applicationContext, PUNCH_IMPORT_URI, tenantId).post(
                PunchStatusCallback(cont), null, json.toString()
        )
    }

    /**
     * This [function][deleteOfflinePunches] deletes the offline punches that have been uploaded to server.
     *
     * @param server the [SyncRecord]
     * @param user the [OfflineRequest]
     *
     * @see doOfflinePunchesWork
     */
    private fun deleteOfflinePunches(server: SyncRecord, user: OfflineRequest) {
        Logs.info("OfflinePunchUploadWorker::Deleting offline punches")
        offlinePunchService.removeUserPunchesForServer(server, user)
    }

    /**
     * This [function][displayResult] displays results for the offline punches work.
     *
     * A local notification will be shown to user with success, failure or partial success message.
     *
     * @see doWork
     */
    private fun displayResult(result: UploadResult) {
        val message: String
        val failed: Boolean
        when (result) {
            is UploadResult.Success -> {
                message = getSuccessMessage(result.user)
                failed = false
            }
            is UploadResult.PartialSuccess -> {
                message = getPartialSuccessMessage(result.user)
                failed = false
            }
            is UploadResult.UnrecoverableFailure -> {
                message = getFailureMessage(result.user)
                failed = true
            }
            is UploadResult.RecoverableFailure -> {
                // No notification should be created for recoverable failure
                return
            }
        }
        // failed is true only for UnrecoverableFailure.
        notificationUtils.showLocalNotification(
                applicationContext, applicationContext.getString(R.string.offline_punch), message, failed
        )
    }

    /**
     * This [function][getSuccessMessage] returns the success message for the work.
     *
     * @param user the [OfflineRequest]
     * @return the message
     *
     * @see displayResult
     */
    private fun getSuccessMessage(user: OfflineRequest): String {
        // The multi-user variants insert user.payload into the message so the affected user can be
        // told apart.
        return if (hasMultipleUsers()) {
            applicationContext.getString(R.string.offline_punch_upload_success_multi_user, user.personName)
        }
        else {
            applicationContext.getString(R.string.offline_punch_upload_success)
        }
    }

    /**
     * This [function][getFailureMessage] returns the failure message for the work.
     *
     * @param user the [OfflineRequest]
     * @return the message
     *
     * @see displayResult
     */
    private fun getFailureMessage(user: OfflineRequest?): String {
        // user is null when doWork stopped before finding the user, so the generic failure text is
        // used.
        return if (user != null && hasMultipleUsers()) {
            applicationContext.getString(R.string.offline_punch_upload_failure_multi_user, user.personName)
        }
        else {
            applicationContext.getString(R.string.offline_punch_upload_failure)
        }
    }

    /**
     * This [function][getPartialSuccessMessage] returns the partial success message for the work.
     *
     * @param user the [OfflineRequest]
     * @return the message
     *
     * @see displayResult
     */
    private fun getPartialSuccessMessage(user: OfflineRequest): String {
        return if (hasMultipleUsers()) {
            applicationContext.getString(R.string.offline_punch_upload_partial_success_multi_user, user.personName)
        }
        else {
            applicationContext.getString(R.string.offline_punch_upload_partial_success)
        }
    }

    /**
     * This function checks if more than one user of this device was active in the last 30 days.
     *
     * @return true if has multiple users.
     */
    fun hasMultipleUsers(): Boolean {
        val users = dbMgr.getUsersByType(
                null,
                "ALL_USERNAMES"
        )
        // 30 days is 2,592,000,000 ms. Only users with a timestamp strictly after this cutoff
        // count, and at least two are needed.
        val thirtyDaysAgo = Date().time - TimeUnit.DAYS.toMillis(30)
        return users.count { it.lastLoginTime > thirtyDaysAgo } > 1
    }

    companion object {
        /**
         * These are the input data keys doWork reads. A missing key ends the run as an
         * unrecoverable failure.
         */
        const val KEY_SERVER_URL = "SERVER_URL"
        const val KEY_USERNAME = "USERNAME"
        private const val LOG_PREFIX = "OfflinePunchUploadWorker::"
        /**
         * This is compared against runAttemptCount in doWork, not the number of uploads tried.
         */
        private const val MAX_ATTEMPTS = 10
        private const val PUNCH_IMPORT_URI = "/wfc/restcall/v1/timekeeping/punches/import"
        private const val PUNCH_INFORMATION_URI = "/mobileapp/offlinepunchinformation"
        private const val FACP_NAMES =
                "EMPLOYEE_OFFLINE_MOBILE_PUNCH,TS_CANCEL_MEAL_DEDUCTS,EMPLOYEE_LOCATION_RECORD_DATA"
        private const val DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
        /**
         * The formatter works in UTC so it adds no device zone; the zone shift is applied by hand
         * in buildPunchJson. Each read makes a new one, because a SimpleDateFormat must not be
         * shared by workers running at the same time.
         */
        private val DATE_FORMAT: DateFormat get() = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
