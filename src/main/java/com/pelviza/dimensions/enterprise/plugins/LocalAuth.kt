/*
 * Runs device authentication for the web layer. execute picks a title and an AuthMode from the
 * action, startAuth launches DeviceAuthenticationActivity from a Cordova pool thread, and
 * onActivityResult turns the activity's result code into a success or error callback. The callback
 * context is kept in a single field between those steps, so only the most recent caller is
 * answered. Results are JSON objects whose key names come from the mutable companion fields.
 */
package com.pelviza.dimensions.enterprise.plugins

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.adp.dimensions.enterprise.R
import com.pelviza.dimensions.enterprise.deviceauthentication.AuthenticationOptions.AuthMode
import com.pelviza.dimensions.enterprise.deviceauthentication.DeviceAuthenticationActivity
import com.pelviza.dimensions.enterprise.logging.Logs
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This plugin class provides device authentication by launching
 * DeviceAuthenticationActivity and reporting its result.
 */
open class LocalAuth : CordovaPlugin() {

    /**
     * Set on every execute and read in onActivityResult; a second call made before the first
     * result arrives replaces it.
     */
    private var callbackContext: CallbackContext? = null

    /**
     * A JSONException from put is ignored, so the returned object may lack a field.
     */
    private fun buildResult(success: Boolean, message: String): JSONObject {
        val result = JSONObject()
        try {
            result.put(statusKey, success)
            result.put(messageKey, message)
        } catch (e: JSONException) { }
        log("onActivityResult returning JSON Object $result")
        return result
    }

    private fun log(s: String) {
        Logs.info(LOG_TAG + s)
    }

    private fun launchAuthActivity(
        activity: Activity,
        authenticationType: AuthMode,
        title: String,
        auth: LocalAuth
    ) {
        val intent = Intent(activity, DeviceAuthenticationActivity::class.java)
        // These extras carry the mode, the device SDK level and the title for
        // DeviceAuthenticationActivity to read.
        intent.putExtra("LocalAuthenticationType", authenticationType)
        intent.putExtra(SDK_VERSION_KEY, Build.VERSION.SDK_INT)
        intent.putExtra("AUTH_TITLE", title)
        intent.addCategory("android.intent.category.DEFAULT")
        // Passing the plugin as the result receiver makes Cordova route the activity's result to
        // this instance's onActivityResult.
        auth.cordova.startActivityForResult(auth, intent, AUTH_REQUEST_CODE)
    }

    @Throws(JSONException::class)
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        this.callbackContext = callbackContext
        log("Plugin called with action: $action")

        // use default title from resources
        var title = cordova.activity.resources.getString(R.string.auth_required)

        // or use title specified during call
        if (args.length() > 0) {
            title = args.getString(0)
        }

        if (action == "anyAuth") {
            startAuth(title, AuthMode.ANY)
            return true
        } else if (action == "bioAuth") {
            startAuth(title, AuthMode.BIO)
            return true
        }
        // Unknown actions receive an error with status false and an empty message, and execute
        // returns false.
        callbackContext.error(buildResult(false, ""))
        return false
    }

    /**
     * Open so a subclass can change how authentication starts; the activity is captured on the
     * calling thread, and the launch runs on the thread pool.
     */
    open fun startAuth(title: String, authenticationType: AuthMode) {
        val activity = cordova.activity
        cordova.threadPool.execute { launchAuthActivity(activity, authenticationType, title, this) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        log("onActivityResult called with reqestCode=$requestCode, resultCode=$resultCode")

        // Results for other request codes are ignored and leave the callback unanswered.
        if (requestCode == AUTH_REQUEST_CODE) {
            // A missing intent or a missing extra gives an empty reason.
            val reason = intent?.getStringExtra("result.msg.key") ?: ""

            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The user successfully authenticated
                    val result = buildResult(true, reason)
                    callbackContext!!.success(result)
                }
                Activity.RESULT_CANCELED -> {
                    // The user canceled the operation
                    val result = buildResult(false, reason)
                    callbackContext!!.error(result)
                }
                else -> {
                    // Any other result is reported as a failure without a message
                    val result = buildResult(false, "")
                    callbackContext!!.error(result)
                }
            }
        }
    }

    companion object {
        private const val SDK_VERSION_KEY = "SDK_VERSION"
        private const val LOG_TAG = "LocalAuthPlugin::"

        /**
         * These key names are var and shared by all instances, so changing one alters every later
         * result.
         */
        var statusKey = "status"
        var messageKey = "msg"

        /**
         * The request code passed to startActivityForResult and matched in onActivityResult.
         */
        const val AUTH_REQUEST_CODE = 8675309
    }
}
