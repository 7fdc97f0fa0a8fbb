/*
 * Keeps cookies in an in-memory set, filled when the store is built from a JSON string under one
 * DatabaseManager key. The persistent cookies are written back after changes. OkHttp calls
 * saveFromResponse to add cookies and loadForRequest to pick the ones that match a URL, pruning
 * expired entries first. The methods that read or rewrite the shared set are synchronized on the
 * store.
 */
package com.pelviza.dimensions.enterprise.cookies

import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.logging.Logs
import okhttp3.Cookie
import okhttp3.HttpUrl

internal class PrivateCookieStore(
    private val dbMgr: DatabaseManager
) : PersistentCookieJar {

    /**
     * The element type is PrivateCookie, so entries that are equal under its equals are stored
     * once.
     */
    private val cookies = loadPersistedCookies().toMutableSet()

    private fun loadPersistedCookies() =
        PrivateCookie.deserialize(dbMgr.getValue(STORAGE_KEY))

    // Only persistent cookies are written to storage
    private fun persistCookies() {
        val serialized = PrivateCookie.serialize(
            cookies.filter {
                it.cookie.persistent
            }
        )
        dbMgr.setValue(STORAGE_KEY, serialized)
    }

    @Synchronized
    override fun removeAllCookies(completion: (Boolean) -> Unit) {
        Logs.debug("${LOG_PREFIX}Removing all cookies")
        cookies.clear()
        // Clearing the stored key as well keeps the removed cookies from returning on the next
        // load.
        dbMgr.clearValue(STORAGE_KEY)
        completion(true)
    }

    // Session cookies are dropped by reloading only the persisted ones
    @Synchronized
    override fun removeSessionCookies(completion: (Boolean) -> Unit) {
        Logs.debug("${LOG_PREFIX}Removing session cookies")
        cookies.clear()
        cookies.addAll(loadPersistedCookies())
        completion(true)
    }

    /**
     * Nothing is buffered, because changes are written to storage as they happen.
     */
    override fun flush() {}

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // retainAll returns true only when something was removed. For example, a cookie with
        // expiresAt 1000 is dropped when now is 2000, and only then is storage rewritten.
        val expiredRemoved = cookies.retainAll {
            it.cookie.expiresAt > now
        }
        if (expiredRemoved) {
            persistCookies()
        }
        val result = cookies.map {
            it.cookie
        }.filter {
            it.matches(url)
        }
        result.forEach {
            Logs.debug("${LOG_PREFIX}Adding cookie to HTTP request:\n   name=${it.name}")
        }
        return result
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A cookie with the name, domain and path of a stored one replaces it, whatever its value
        // or expiry; an expired one is dropped at the next load.
        this.cookies.removeAll { old ->
            cookies.any { it.name == old.cookie.name && it.domain == old.cookie.domain && it.path == old.cookie.path }
        }
        this.cookies.addAll(
            cookies.map { cookie ->
                PrivateCookie(cookie)
            }
        )
        // Session cookies join the set, but persistCookies filters them out, so they last only as
        // long as this instance.
        persistCookies()
        val urlString = url.toString()
        cookies.forEach { cookie ->
            Logs.info("${LOG_PREFIX}Adding to cookie jar(url=$urlString,cookie=${cookie.name}")
        }
    }

    companion object PrivateCookieStoreDefaults {
        private const val LOG_PREFIX = "PrivateCookieStore::"
        private const val STORAGE_KEY = "PRIVATE_COOKIES"
    }
}
