package com.pelviza.dimensions.enterprise.deviceauthentication

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.fragment.app.FragmentActivity

/**
 * DeviceCredentialAuthenticator is a concrete implementation of AuthenticationOptions.BiometricChecker
 * which displays the native Android AuthenticationOptions.AuthMode.ANY (PIN/Pattern/Password)
 * authentication dialog. This authenticator subclasses BiometricAuthenticator in order to override
 * configureAuthenticators, adding the device credential to the allowed authenticators and leaving
 * out the negative button. The listener is notified of authentication results via the callback
 * set up by BiometricAuthenticator.
 */
internal open class DeviceCredentialAuthenticator(activity: FragmentActivity, authListener: AuthenticationOptions.AuthCallback) : BiometricAuthenticator(activity, authListener) {

    /**
     * Create a PromptInfo for DeviceCredentials, we must include device credential
     * @return the builder instance
     */
    override fun configureAuthenticators(builder: PromptInfo.Builder, auths: Int): PromptInfo.Builder {
        // The flags are distinct bits, so + acts as OR: BIOMETRIC_WEAK 0x00FF + DEVICE_CREDENTIAL
        // 0x8000 = 0x80FF. auths must not already contain DEVICE_CREDENTIAL, or the sum carries
        // into another bit. No negative button is set, because BiometricPrompt rejects one when
        // the device credential is allowed.
        return builder.setAllowedAuthenticators(auths + BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .setConfirmationRequired(false)
    }

}
