package com.pelviza.dimensions.enterprise.auth.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.punch.offline.RegionRecord
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.auth.LogoutCompletionHandler
import com.pelviza.dimensions.enterprise.auth.starter.AuthStarter
import com.pelviza.dimensions.enterprise.network.ResourceFactory

/**
 * LogoutProcessorService for App
 * Used to deregister the stored OAuth credentials and log out of the current session
 */
open class LogoutProcessorService : JobIntentService() {

	open val logoutHandler: AuthStarter
		get() = appContainer.getAuthenticator()

	open val databaseManager: DatabaseManager
		get() = DatabaseManager.getInstance()

	open val appContainer: ResourceFactory
		get() = ResourceFactory.getInstance()

	override fun onHandleWork(intent: Intent) {
		val record = validSession

		if (record != null) {
			// Realm and session are both looked up by the session's server url; an empty realm counts as
			// missing and skips deregistration.
			val realm = databaseManager.getLastUsedRealm(record.serverUrl)
			val request = databaseManager.getLastLoggedInUser(record.serverUrl)
			// In this case we have a stored user with credentials so they can be deregistered with WFD
			if (request != null && realm != null && realm.length > 0) {
				Logs.info("${TAG}Retrieving Oauth credentials and tokens to deregister them with WFD")
				val credentials = databaseManager.getServerCredentials(realm)
				val token = databaseManager.getOAuthTokens(realm, request.personNum)
				logoutHandler.startOAuthTask(realm, request.personNum, credentials, token)
			} else Logs.info(
				"${TAG}Could not find a realm or user for serverURL="
					+ record.serverUrl
			)
		}
		Logs.info("${TAG}Attempting to log out of the current session...")
		// Runs even when no valid session was found, so the current session is always logged out;
		// only deregistration depends on stored data.
		logoutHandler.startLogout(LogoutCompletionHandler(appContainer))
	}

	private val validSession: RegionRecord?
		get() {
			var cached: RegionRecord? = null
			try {
				cached = databaseManager.getSessionInfo()
				// Session is only really valid if it contains all related data
				val valid = !(cached.getUserName() == null
					|| cached.getServerUrl() == null || cached.getPersonNum() == null)
				if (!valid) {
					cached = null
				}
			} catch (error: Exception) {
				Logs.error(
					"${TAG}Error getting session",
					error
				)
			}
			return cached
		}

	companion object {

		private const val TAG = "LogoutProcessorService::"
		private const val JOB_ID = 2000

		/**
		 * Enqueue work request
		 * @param context Context
		 * @param work Intent
		 */
		fun enqueue(context: Context, work: Intent) {
			// The JobIntentService job ID must stay the same for every enqueue of this service class.
			enqueueWork(context, LogoutProcessorService::class.java, JOB_ID, work)
		}
	}
}
