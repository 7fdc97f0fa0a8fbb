package com.pelviza.dimensions.enterprise.deviceauthentication

import android.content.Context
import android.os.CancellationSignal
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.AuthenticationCallback
import androidx.biometric.BiometricPrompt.AuthenticationResult
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.fragment.app.FragmentActivity
import com.adp.dimensions.enterprise.R
import com.pelviza.dimensions.enterprise.logging.Logs
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal open class BiometricAuthenticator(
    val activity: FragmentActivity,
    val authListener: AuthenticationOptions.AuthCallback,
    private val biometricManager: BiometricManager = BiometricManager.from(activity),
) : AuthenticationOptions.BiometricChecker {
    var authCallback: AuthenticationCallback? = null

    /** logMessage handles logs for authenticators
     * @param s - the log message
     */
    private fun logMessage(s: String) {
        Logs.info("BioAuthenticator:: $s")
    }

    /**
     * Whether or not biometrics are enrolled on the device.
     */
    override fun isEnrolled(): Boolean {
            val canAuthenticate = authenticatorStatus
            // This is true for every status except BIOMETRIC_ERROR_NONE_ENROLLED, including
            // hardware errors.
            return (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
                    || canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        }

    /**
     * Whether or not biometric authentication is available on the device.
     */
    override fun isAvailable(): Boolean = isDeviceAvailable(biometricManager)


    override fun authenticate(title: String) {
        // A new single-thread executor is made per prompt, so the callbacks below run on that
        // thread rather than the main thread.
        val executor = Executors.newSingleThreadExecutor()
        val promptInfoBuilder =
            getPromptInfoBuilder(activity).setTitle(title).setSubtitle("")
        val promptInfo = configureAuthenticators(promptInfoBuilder).build()

        // Create callback to handle authentication results.
        val callback: AuthenticationCallback = object : AuthenticationCallback() {
            /** fallbackMessage provide a message for use in case we are unable to receive one
             * @param errorCode - the authentication error code received in onAuthenticationError
             *
             * @return the fallback message as a String
             */
            private fun fallbackMessage(errorCode: Int): String {
                return when (errorCode) {
                    // All three cancel codes share one message. A user cancel and a
                    // negative-button press cannot be told apart by text.
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                        // User pressed negative authentication button
                        activity.resources.getString(R.string.local_auth_error_canceled_msg)
                    }

                    BiometricPrompt.ERROR_UNABLE_TO_PROCESS -> {
                        activity.resources.getString(R.string.local_auth_error_unable_to_process_msg)
                    }

                    BiometricPrompt.ERROR_HW_UNAVAILABLE -> {
                        activity.resources.getString(R.string.local_auth_error_hw_unavailable_msg)
                    }

                    BiometricPrompt.ERROR_LOCKOUT -> {
                        activity.resources.getString(R.string.local_auth_error_lockout_msg)
                    }

                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                        activity.resources.getString(R.string.local_auth_error_lockout_permanent_msg)
                    }

                    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> {
                        activity.resources.getString(R.string.local_auth_error_no_device_credential_msg)
                    }

                    BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                        activity.resources.getString(R.string.local_auth_error_no_biometrics_msg)
                    }

                    BiometricPrompt.ERROR_HW_NOT_PRESENT -> {
                        activity.resources.getString(R.string.local_auth_error_hw_not_present_msg)
                    }

                    BiometricPrompt.ERROR_TIMEOUT -> {
                        activity.resources.getString(R.string.local_auth_error_timeout_msg)
                    }

                    else -> {
                        activity.resources.getString(R.string.local_auth_error_general_msg)
                    }
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                logMessage("Auth error occurred: msg=$errString, code=$errorCode")
                // the negative button is reported with the canceled message
                var errMsg =
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) activity.resources.getString(
                        R.string.local_auth_error_canceled_msg
                    ) else errString.toString()
                // If no string provided, the device is not providing information about the error
                // so in this case we will generate a message based on the error we received
                if (errMsg.isEmpty()) {
                    // Some devices report an empty errString; the code is then mapped to a local
                    // message, with unknown codes getting the general one.
                    errMsg = fallbackMessage(errorCode)
                    logMessage("Empty error message, using fallback message: msg=$errMsg")
                }
                authListener.onError(errMsg)
            }

            override fun onAuthenticationFailed() {
                logMessage("Auth failed.")
                // This is a rejected attempt, for example an unrecognized finger, and the prompt
                // stays open, so it maps to onFailed rather than onError.
                authListener.onFailed()
            }

            override fun onAuthenticationSucceeded(result: AuthenticationResult) {
                logMessage("Auth succeeded.")
                authListener.onSuccess()
            }

        }
        // cache callback and show the prompt
        authCallback = callback
        createBiometricPrompt(activity, executor, callback)
            .authenticate(promptInfo)
    }

    /**
     * getAuthenticatorStatus is responsible for determining if biometric authentication
     * is possible on the current device.
     *
     * @return the status of the authenticator as provided by androidX lib
     */
    protected open val authenticatorStatus: Int
        get() = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)


    /**
     * configureAuthenticators for biometrics, we must not include device credential
     * @return the builder instance
     */
    open fun configureAuthenticators(
        builder: PromptInfo.Builder,
        auths: Int = BiometricManager.Authenticators.BIOMETRIC_WEAK
    ): PromptInfo.Builder {
        // BiometricPrompt requires negative text when the device credential is not allowed, and
        // build() throws without it. The subclass omits it because the two cannot be combined.
        val negativeButtonText = activity.resources.getString(R.string.dialog_negative)
        return builder.setAllowedAuthenticators(auths)
            .setConfirmationRequired(false).setNegativeButtonText(negativeButtonText)
    }

    /**
     * createBiometricPrompt is protected open so it can be overridden
     */
    protected open fun createBiometricPrompt(activity: FragmentActivity, executor: ExecutorService, authenticationCallback: AuthenticationCallback): BiometricPrompt {
        return BiometricPrompt(activity, executor, authenticationCallback)
    }

    /**
     * getPromptInfoBuilder is protected open so it can be overridden
     */
    protected open fun getPromptInfoBuilder(context: Context): PromptInfo.Builder {
        return PromptInfo.Builder()
    }

    /**
     * createCancellationSignal is protected open so it can be overridden
     */
    protected open fun createCancellationSignal(): CancellationSignal {
        return CancellationSignal()
    }

    /** Defines whether the device has available hardware for use in secure authentication.
     *
     * @param manager - the biometric manager
     * @return true unless the authenticator hardware is unavailable or not present
     */
    protected open fun isDeviceAvailable(manager: BiometricManager?): Boolean {
        val canAuthenticate = authenticatorStatus
        // This is true unless the status is HW_UNAVAILABLE or NO_HARDWARE. A device with no
        // enrolled biometrics still counts as available.
        return (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
                || canAuthenticate != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                && canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE)
    }
}
