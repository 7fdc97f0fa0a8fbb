/*
 * Finishes a token revoke request. Whether the server answers with success or failure, it logs the
 * id, code and response, then deletes the person's OAuth tokens and the realm's credentials from
 * the local database. Finish and cancel callbacks do nothing, so cleanup runs only from onSuccess
 * or onFailure.
 */
package com.pelviza.dimensions.enterprise.auth.tokens

import android.content.Context

import com.pelviza.dimensions.enterprise.auth2.HttpCallback
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.logging.Logs

/**
 * Class used to handle the response of the token revoke request.
 */
open class DeregisterTokensHttpResponseHandler : HttpCallback<String?> {

    private var realm: String
    private var personNum: String

    constructor(realm: String, personNum: String) {
        this.realm = realm
        this.personNum = personNum
    }

    override fun onSuccess(id: Long, response: String?, code: Int, context: Context?, tag: String?) {
        Logs.info("${TAG}Request was successful: {id:$id, code:$code, response:$response}")

        deleteCredentialsAndTokens()
    }

    /**
     * Failure also clears local data, so a rejected revoke still leaves no tokens or credentials
     * stored.
     */
    override fun onFailure(id: Long, response: String?, code: Int, context: Context?, tag: String?) {
        Logs.error("${TAG}Request failed: {id:$id, code:$code, response:$response}")

        deleteCredentialsAndTokens()
    }

    /**
     * The finishing calls are ignored; only the final outcome triggers cleanup.
     */
    override fun onFinish(id: Long, response: String?, code: Int, context: Context?, tag: String?) {}

    override fun onCancel(id: Long, response: String?, code: Int, context: Context?, tag: String?) {}

    /**
     * These are the same two deletions, in the same order, that DeregisterAccessRefreshTokenTask
     * performs when it cannot send the request.
     */
    private fun deleteCredentialsAndTokens() {
        Logs.info("${TAG}Deleting Oauth credentials and tokens")
        log("Deleting Oauth tokens for realm=$realm, and personNum=$personNum")
        sessionManager.deleteOAuthTokens(realm, personNum)
        log("Deleting Oauth credentials for realm=$realm")
        sessionManager.deleteRealmAndOAuth(realm)
    }


    /**
     * Fetched again on each access; open so a subclass can return another manager.
     */
    open val sessionManager: DatabaseManager
        get() = DatabaseManager.getInstance()

    private fun log(message:String) {
        Logs.debug(TAG + message)
    }

    companion object {
        private const val TAG = "DeregisterTokensHTTPResponseHandler::"
    }


}
