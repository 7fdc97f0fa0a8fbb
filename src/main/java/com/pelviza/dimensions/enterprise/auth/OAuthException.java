/*
 * Checked exception for OAuth and OIDC failures, so callers must catch or declare it. The two
 * constants are ready-made messages for missing OAuth credentials or missing OIDC data.
 */
package com.pelviza.dimensions.enterprise.auth;

/**
 * Exception for dealing with OAuth-specific issues.
 *
 */
public class OAuthException extends Exception {
    public static final String MISSING_OAUTH_CREDENTIALS = "Some or all OAuth credentials are missing.";
    public static final String MISSING_OIDC_INFO = "Some or all information for OIDC authentication are missing.";

    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public OAuthException(String message) {
        super(message);
    }
}
