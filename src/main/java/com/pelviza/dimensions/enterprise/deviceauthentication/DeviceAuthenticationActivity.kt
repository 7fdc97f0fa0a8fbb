package com.pelviza.dimensions.enterprise.deviceauthentication

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.adp.dimensions.enterprise.R
import com.pelviza.dimensions.enterprise.logging.Logs

/**
 * DeviceAuthenticationActivity is a base activity screen which is displayed when a user
 * triggers Local Authentication on their device. It is responsible for triggering an
 * instance of a Concrete Local Authenticator which will display the user authentication
 * fragment. The Concrete Local Authenticator will notify the activity with authentication
 * results via its callback, which is handled by the AuthenticationOptions.AuthCallback methods
 * implemented by DeviceAuthenticationActivity. The activity sets a result of RESULT_OK only
 * when authentication succeeded. The Authentication result type and message are set as
 * extras in the return intent.
 */
open class DeviceAuthenticationActivity : FragmentActivity(), AuthenticationOptions.AuthCallback {
    private var authType: AuthenticationOptions.AuthMode? = null

    private var deviceMessage: String? = null

    companion object {

        const val RESULT_MSG_KEY = "result.msg.key"
        const val AUTH_TITLE_KEY = "AUTH_TITLE"
    }

    /**
     * onNotConfigured is invoked when the authentication option is not configured on the device.
     */
    override fun onNotConfigured() {
        Logs.info("Authentication option is not configured.")
        val resultIntent = Intent()
        resultIntent.putExtra(
            "LocalAuthFailureType",
            AuthenticationOptions.AuthResult.AUTH_NOT_CONFIGURED
        )
        // Only this path adds the mode to the result. setActivityResult writes
        // "LocalAuthFailureType" again with the same value.
        resultIntent.putExtra("LocalAuthenticationType", authType)
        setActivityResult(AuthenticationOptions.AuthResult.AUTH_NOT_CONFIGURED, resultIntent)
        finish()
    }

    override fun onError(deviceMessage: String) {
        // Store the message before setting the result: setActivityResult reads deviceMessage only
        // for AUTH_GENERIC_ERROR.
        this.deviceMessage = deviceMessage
        Logs.info("Authentication resulted in generic error.")
        setActivityResult(AuthenticationOptions.AuthResult.AUTH_GENERIC_ERROR)
        finish()
    }

    override fun onFailed() {
        // This does not call finish(), so the prompt can take another attempt. The AUTH_FAILED
        // result set here is replaced by whatever outcome comes next.
        Logs.info("Authentication failed.")
        setActivityResult(AuthenticationOptions.AuthResult.AUTH_FAILED)
    }

    override fun onSuccess() {
        // This callback reports a successful authentication, and it is the only path that produces
        // RESULT_OK.
        Logs.info("Authentication succeeded.")
        setActivityResult(AuthenticationOptions.AuthResult.AUTH_SUCCEEDED)
        finish()
    }

    override fun onCancel() {
        Logs.info("Authentication UI cancelled.")
        setActivityResult(AuthenticationOptions.AuthResult.AUTH_CANCELLED)
        finish()
    }

    open fun onAuthIdle() {
    }

    /**
     * superOnCreate calls the superclass onCreate.
     */
    protected open fun superOnCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    /**
     * onCreate is responsible for retrieving the desired AuthenticationOptions.AuthMode from
     * caller intent, and creating an instance of ConcreteLocalAuthenticator to proceed
     * with a local authentication attempt.
     */
    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // lock the orientation to portrait before calling super.onCreate
        try {
            // Setting the orientation can throw IllegalStateException for some activity setups.
            // The activity falls back to unspecified so it can still start.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: IllegalStateException) {
            Logs.error("Caught IllegalStateException in OnCreate for DeviceAuthenticationActivity $e")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // super.onCreate is reached through this open hook, which is why MissingSuperCall is
        // suppressed. It must run before setContentView.
        superOnCreate(savedInstanceState)

        // get the authentication mode to decide which authenticator to create
        this.setContentView(R.layout.device_authentication)
        // The mode must arrive as a Serializable extra under "LocalAuthenticationType"; a missing
        // extra or a null value leaves authType null.
        this.authType = this.intent.getSerializableExtra("LocalAuthenticationType") as AuthenticationOptions.AuthMode?
        if (this.authType == null) {
            Logs.info("Activity intent is missing IDeviceAuthentication.AuthenticationType. Cannot proceed.")
            // An empty device message still ends up as the result message: it is stored, and the
            // generic-error branch copies any non-null deviceMessage, so the caller receives ""
            // under RESULT_MSG_KEY.
            onError("")
            return
        }

        // create a concrete authenticator and set the prompt title
        val factory = DeviceAuthenticationFactory()
        // authType was checked for null just above, so the assertion cannot throw here. A null
        // authenticator means no prompt is shown.
        val authenticator = createAuthenticator(factory, this, this, authType!!)
        authenticator?.authenticate(intent.getStringExtra(AUTH_TITLE_KEY))
    }

    /**
     * createAuthenticator is responsible for retrieving the desired concrete authenticator
     * from its DeviceAuthenticationFactory.
     *
     * @param type - the AuthenticationType relayed in the starter intent which indicates
     * which authenticator is appropriate for the selected authentication type
     * @return the authenticator instance, or null if none fits the type
     */
    protected open fun createAuthenticator(
        daFactory: DeviceAuthenticationFactory,
        act: FragmentActivity,
        authListener: AuthenticationOptions.AuthCallback,
        type: AuthenticationOptions.AuthMode
    ): AuthenticationOptions.BiometricChecker? {
        return daFactory.createAuthenticator(act, authListener, type)
    }

    /**
     * Return the authentication results to the caller
     *
     * @param authFailureType
     * @param resultIntent
     */
    @JvmOverloads
    protected fun setActivityResult(
        authFailureType: AuthenticationOptions.AuthResult,
        resultIntent: Intent? = null
    ) {
        val resultIntent = resultIntent ?: Intent()

        // Every outcome except AUTH_SUCCEEDED returns as
        // cancelled. Callers must read "LocalAuthFailureType" to tell them apart.
        var resultCode = Activity.RESULT_CANCELED
        var msg: String? = null // messages are provided by the authenticator if not set here
        when (authFailureType) {
            AuthenticationOptions.AuthResult.AUTH_SUCCEEDED -> {
                resultCode = Activity.RESULT_OK
                msg = resources.getString(R.string.local_auth_success_msg)
            }

            AuthenticationOptions.AuthResult.AUTH_FAILED -> msg =
                resources.getString(R.string.local_auth_failed_msg)

            AuthenticationOptions.AuthResult.AUTH_NOT_CONFIGURED ->
                msg =
                resources.getString(R.string.localAuth_not_enforced)

            AuthenticationOptions.AuthResult.AUTH_CANCELLED ->
                msg =
                resources.getString(R.string.local_auth_cancelled_msg)

            // If deviceMessage is null, msg stays null and the extra is written as null.
            AuthenticationOptions.AuthResult.AUTH_GENERIC_ERROR ->
                deviceMessage?.let {
                    msg = it
                }
        }
        resultIntent.putExtra(RESULT_MSG_KEY, msg)
        resultIntent.putExtra("LocalAuthFailureType", authFailureType)
        applyResult(resultCode, resultIntent)
    }

    /**
     * Apply the result to this activity
     *
     * @param resultCode
     * @param intent
     */
    protected open fun applyResult(resultCode: Int, intent: Intent) {
        // This is open so the result can be captured without calling setResult.
        setResult(resultCode, intent)
    }
}
