/*
 * Maps each authentication mode to the loader that fetches string responses. Every mode builds its
 * loader from the same client, cookie jar and header generator, so callers only choose the mode.
 * NONE gives a plain text processor, and the other two modes give the retrying processor.
 */
package com.pelviza.dimensions.enterprise.auth2

import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar
import com.pelviza.dimensions.enterprise.request.processors.RequestLoader
import com.pelviza.dimensions.enterprise.request.processors.RetryRequestProcessor
import com.pelviza.dimensions.enterprise.request.processors.TextRequestProcessor
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator
import okhttp3.OkHttpClient

/**
 * Specifies what type of authentication the client will use.
 */
enum class AuthMode {
    NONE {
        override fun createRequestLoader(
            httpClient: OkHttpClient, cookieStore: PersistentCookieJar,
            secureHeader: SecureHeaderGenerator
        ): RequestLoader<String> {
            // Does no retrying; the request goes through the plain text processor.
            return TextRequestProcessor(httpClient, cookieStore, secureHeader)
        }
    }, BACKOFF {
        override fun createRequestLoader(
            httpClient: OkHttpClient, cookieStore: PersistentCookieJar,
            secureHeader: SecureHeaderGenerator
        ): RequestLoader<String> {
            // Builds the same retrying processor as HEADER, but passes false as its final flag.
            return  RetryRequestProcessor(httpClient, cookieStore, secureHeader, false)
        }
    }, HEADER {
        override fun createRequestLoader(
            httpClient: OkHttpClient, cookieStore: PersistentCookieJar,
            secureHeader: SecureHeaderGenerator
        ): RequestLoader<String> {
            // Passes true as the final flag, which is the only difference from BACKOFF.
            return RetryRequestProcessor(httpClient, cookieStore, secureHeader, true)
        }
    };

    /**
     * Creates a new interceptor that uses the given OkHttp client instance.
     *
     * @param httpClient The OkHttp client.
     * @return An interceptor that uses the OkHttp client.
     */
    abstract fun createRequestLoader(
        httpClient: OkHttpClient, cookieStore: PersistentCookieJar,
        secureHeader: SecureHeaderGenerator
    ): RequestLoader<String>
}
