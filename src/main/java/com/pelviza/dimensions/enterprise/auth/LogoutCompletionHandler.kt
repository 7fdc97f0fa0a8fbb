package com.pelviza.dimensions.enterprise.auth

import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.network.ResourceFactory

/**
 * This completion handler is strictly for a logout call against the server.
 * On logout success, the session is cleared and the secure header is reset.
 * On logout failure, it only logs the failure.
 */
open class LogoutCompletionHandler(private val sessionFactory: ResourceFactory) : AuthListener {

    override fun onSuccess(postOAuthActionHandler: AuthCompletion) {
        log("Logout succeeded, performing post logout actions...")
        // Session state is cleared and the secure header reset before onComplete, so the follow-up
        // action always sees a logged-out state.
        getSessionManager().clearSession()
        getSessionManager().clearValue("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER")
        sessionFactory.createSecureHeader().clearStore()
        postOAuthActionHandler.onComplete()
    }

    /**
     * Failure leaves the session and secure header untouched and never calls onComplete.
     */
    override fun onFailure() {
        log("Logout failed...")
    }

    open fun getSessionManager(): DatabaseManager {return DatabaseManager.getInstance()}

    open fun log(logMessage: String) {
        Logs.info(TAG + logMessage)
    }

    companion object {
        private const val TAG = "LogoutCompletionHandler::"
    }

}
