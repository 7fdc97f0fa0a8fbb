package com.pelviza.dimensions.enterprise.punch.offline

/**
 * The set of access and refresh token-related pieces for OAuth.
 */
data class OAuthTokenBean @JvmOverloads constructor(val accessToken: String? = null, val expiresInSeconds: Int = 0, val refreshToken: String? = "",
                          val oidcFlag: Boolean = false, val expirationDateInSeconds: Long = 0) {
    val refreshable: Boolean = accessToken?.isNotEmpty() == true && refreshToken?.isNotEmpty() == true
    /**
     * Fixed at construction time; seconds scaled to milliseconds, so the default 0 reads as
     * expired.
     */
    val expired: Boolean = System.currentTimeMillis() > expirationDateInSeconds * 1000
}
