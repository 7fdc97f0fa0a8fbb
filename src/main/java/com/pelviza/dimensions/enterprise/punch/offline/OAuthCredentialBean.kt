package com.pelviza.dimensions.enterprise.punch.offline

/**
 * The set of client credentials used for OAuth authentication.
 */
data class OAuthCredentialBean @JvmOverloads constructor(val clientId: String? = null, val clientSecret: String = "", val appKey: String = "") {
    /**
     * Computed once at construction; false if any field is null or empty.
     */
    val isValid: Boolean = clientId?.isNotEmpty() == true && clientSecret.isNotEmpty() && appKey.isNotEmpty()
}
