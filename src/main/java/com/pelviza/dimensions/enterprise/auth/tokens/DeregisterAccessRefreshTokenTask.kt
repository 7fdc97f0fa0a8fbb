/*
 * Revokes a stored access/refresh token pair by posting a form to the server's token revoke
 * endpoint for the realm, at background thread priority. If the credential or token checks fail,
 * or if building or sending the request throws, it deletes the person's tokens and the realm's
 * credentials locally instead. Once the request is sent, deletion is left to
 * DeregisterTokensHttpResponseHandler, which does the same two deletions.
 */
package com.pelviza.dimensions.enterprise.auth.tokens

import android.os.Process
import com.pelviza.dimensions.enterprise.WFDimensions
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException
import com.pelviza.dimensions.enterprise.auth2.StringRequest
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean
import com.pelviza.dimensions.enterprise.punch.offline.OAuthTokenBean
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.network.ResourceFactory

import java.util.HashMap

/**
 * Runnable used to revoke an access/refresh token pair on the server.
 */
open class DeregisterAccessRefreshTokenTask(private val realm: String, private val personNum: String, private val oAuthCredentialBean: OAuthCredentialBean, private val oAuthTokenBean: OAuthTokenBean, private val sessionFactory: ResourceFactory) : Runnable {

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        // Both checks must pass; otherwise no request is built and only the local deletion runs.
        if (oAuthCredentialBean.isValid && oAuthTokenBean.isRefreshable) {
            try {
                log("Revoking the access and refresh tokens.")
                val stringRequest = buildRevokeRequest()

                val headers: MutableMap<String, String> = HashMap()
                headers["appKey"] = oAuthCredentialBean.appKey

                val params: MutableMap<String, String> = HashMap()
                // The !! here and on the refresh token throws NullPointerException when the value
                // is null, and the generic catch below turns that into local deletion.
                params["client_id"] = oAuthCredentialBean.clientId!!
                params["client_secret"] = oAuthCredentialBean.clientSecret
                params["token"] = oAuthTokenBean.refreshToken!!

                val httpResponseHandler = DeregisterTokensHttpResponseHandler(realm, personNum)

                // This also throws NullPointerException when buildRevokeRequest returned null,
                // which reaches the same catch. No deletion happens here after a send; the handler
                // gets realm and personNum so it can do it.
                stringRequest!!.postForm(httpResponseHandler, headers, params)
            } catch (e: ServerUrlException) {
                Logs.error("DeregisterAccessRefreshTokenTask::Failed to request WFD server.", e)
                deleteCredentialsAndTokens()
            } catch (e: Exception) {
                Logs.error("DeregisterAccessRefreshTokenTask::Unexpected exception: ", e)
                deleteCredentialsAndTokens()
            }
        } else {
            Logs.info("DeregisterAccessRefreshTokenTask::OAuth not allowed for current user.")
            deleteCredentialsAndTokens()
        }
    }

    private fun deleteCredentialsAndTokens() {
        Logs.info("DeregisterAccessRefreshTokenTask::Deleting Oauth credentials and tokens")
        log("Deleting Oauth tokens for realm=$realm, and personNum=$personNum")
        sessionManager.deleteOAuthTokens(realm ,personNum)
        log("Deleting Oauth credentials for realm=$realm")
        sessionManager.deleteRealmAndOAuth(realm)
    }

    /**
     * Read on each access, so every call in deleteCredentialsAndTokens fetches the singleton
     * again; open so a subclass can return another manager.
     */
    open val sessionManager: DatabaseManager
        get() = DatabaseManager.getInstance()

    @Throws(ServerUrlException::class)
    protected open fun buildRevokeRequest(): StringRequest? {
        val context = WFDimensions.getInstance()
        return sessionFactory.createWebResource(context, "/api/authentication/token/revoke", realm)
    }

    private fun log(logMsg:String) {
        Logs.debug(TAG + logMsg)
    }

    companion object {
        private const val TAG = "DeregisterAccessRefreshTokenTask::"
    }


}
