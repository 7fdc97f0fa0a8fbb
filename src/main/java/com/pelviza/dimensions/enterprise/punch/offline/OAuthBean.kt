package com.pelviza.dimensions.enterprise.punch.offline

/**
 * Encapsulating bean for the OAuth credentials and tokens.
 */
data class OAuthBean @JvmOverloads constructor(val credentials: OAuthCredentialBean = OAuthCredentialBean(), val tokens: OAuthTokenBean = OAuthTokenBean())
