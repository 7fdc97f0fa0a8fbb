/*
 * Picks the authenticator for an AuthMode: ANY allows weak biometrics or the device credential,
 * BIO allows weak biometrics only, and any other mode yields null.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication

import androidx.fragment.app.FragmentActivity

open class DeviceAuthenticationFactory {

    fun createAuthenticator(
        parentActivity: FragmentActivity,
        authListener: AuthenticationOptions.AuthCallback,
        type: AuthenticationOptions.AuthMode
    ): AuthenticationOptions.BiometricChecker? {
        // On null, DeviceAuthenticationActivity shows no prompt and sets no result, since it calls
        // authenticate through a safe call.
        return when (type) {
            AuthenticationOptions.AuthMode.ANY -> {
                DeviceCredentialAuthenticator(parentActivity, authListener)
            }

            AuthenticationOptions.AuthMode.BIO -> {
                BiometricAuthenticator(parentActivity, authListener)
            }

            else -> null
        }
    }
}
