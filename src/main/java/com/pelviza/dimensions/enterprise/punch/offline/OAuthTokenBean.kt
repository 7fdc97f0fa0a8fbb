/*
 * Holds OAuth access and refresh tokens with their expiry time, and derives two status flags when
 * the object is built.
 */
package com.pelviza.dimensions.enterprise.punch.offline

/**
 * The set of access and refresh token-related pieces for OAuth.
 */
data class OAuthTokenBean @JvmOverloads constructor(val accessToken: String? = null, val expiresInSeconds: Int = 0, val refreshToken: String? = "",
                          val isOidcFlag: Boolean = false, val expirationDateInSeconds: Long = 0) {
    val isRefreshable: Boolean = accessToken?.isNotEmpty() == true && refreshToken?.isNotEmpty() == true
    /**
     * Computed once at construction, not on each read; with the default expiry of 0, a new bean
     * counts as expired.
     */
    val isExpired: Boolean = System.currentTimeMillis() > expirationDateInSeconds * 1000
}
