/*
 * Groups the shared types for local device authentication: mode and result enums, two key strings,
 * a callback with one method per outcome, and a checker that starts a titled prompt and reports
 * whether biometrics are available and enrolled.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication;

public interface AuthenticationOptions {

    enum AuthMode {
        NONE,
        BIO,
        ANY
    }

    enum AuthResult {
        AUTH_SUCCEEDED,
        AUTH_FAILED,
        AUTH_GENERIC_ERROR,
        AUTH_NOT_CONFIGURED,
        AUTH_CANCELLED
    }

    /**
     * Fields of an interface are implicitly public, static and final.
     */
    final String LOCAL_AUTHENTICATION_TYPE = "LocalAuthenticationType";
    final String LOCAL_AUTH_FAILURE_TYPE = "LocalAuthFailureType";

    /**
     * Each outcome gets its own method. Only onError carries detail, as a message.
     */
    interface AuthCallback {
        void onNotConfigured();

        void onCancel();

        void onSuccess();

        void onFailed();

        void onError(String message);
    }

    interface BiometricChecker {
        void authenticate(String title);

        boolean isAvailable();

        boolean isEnrolled();
    }
}
