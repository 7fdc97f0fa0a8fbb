/*
 * Adapts the Android WebView CookieManager to the same cookie-jar interface, so OkHttp requests
 * and WebKit content share one cookie store. Saving passes each cookie's string form to setCookie
 * for the response URL. Loading asks the manager for that URL's cookie header and turns it back
 * into OkHttp cookies.
 */
package com.pelviza.dimensions.enterprise.cookies

import android.webkit.CookieManager
import com.pelviza.dimensions.enterprise.logging.Logs
import okhttp3.Cookie
import okhttp3.HttpUrl
import java.io.IOException

internal class WebKitCookieStore constructor(
    private val cookieManager: CookieManager
) : PersistentCookieJar {

    override fun removeAllCookies(completion: (Boolean) -> Unit) {
        Logs.debug("${LOG_PREFIX}Removing all cookies")
        // The callback's Boolean may be null, and that is reported to the caller as false.
        cookieManager.removeAllCookies { result -> completion(result ?: false) }
    }

    override fun removeSessionCookies(completion: (Boolean) -> Unit) {
        Logs.debug("${LOG_PREFIX}Removing session cookies")
        cookieManager.removeSessionCookies { removed -> completion(removed ?: false) }
    }

    override fun flush() {
        cookieManager.flush()
    }

    @Throws(IOException::class)
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // getCookie returns null when the manager holds no cookie for the URL, and that case
        // becomes an empty list.
        val cookies = cookieManager.getCookie(url.toString()).let { cookie ->
            if (cookie == null) {
                emptyList()
            } else {
                parseCookies(cookie, url)
            }
        }
        cookies.forEach {
            Logs.debug("${LOG_PREFIX}Adding cookie to HTTP request:\n   name=${it.name}")
        }
        return cookies
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val urlString = url.toString()
        cookies.forEach {
            val cookieString = it.toString()
            cookieManager.setCookie(urlString, cookieString)
            Logs.info("${LOG_PREFIX}Adding to cookie jar(url=$urlString,cookie=${it.name}")
        }
    }

    companion object {
        private const val LOG_PREFIX = "WebKitCookieStore::"
        private const val COOKIE_SEPARATOR = ";"

        // Splits a WebKit cookie header and keeps the entries OkHttp can parse
        @Throws(IOException::class)
        private fun parseCookies(cookieHeader: String, url: HttpUrl) =
            cookieHeader.split(COOKIE_SEPARATOR).mapNotNull { cookie ->
                Cookie.parse(url, cookie)
            }
    }
}
