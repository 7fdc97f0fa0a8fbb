/*
 * Wraps an OkHttp cookie so that collections treat cookies with the same identifying fields as
 * one, and converts lists of these wrappers to and from a JSON string with Gson. The store classes
 * keep PrivateCookie values in sets, so equals and hashCode decide which cookies count as
 * duplicates. deserialize and serialize let such a list be kept as a single string value.
 */
package com.pelviza.dimensions.enterprise.cookies

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.pelviza.dimensions.enterprise.logging.Logs
import okhttp3.Cookie

internal class PrivateCookie(val cookie: Cookie) {

    companion object {

        private const val LOG_PREFIX = "PrivateCookie::"

        private val gson = GsonBuilder().create()

        /**
         * Captures the generic List<Cookie> type so Gson knows the element type when parsing,
         * which a plain List class would lose to erasure.
         */
        private val cookieListType = object : TypeToken<List<Cookie>>() {}.type

        fun deserialize(string: String): List<PrivateCookie> {
            try {
                val cookies = gson.fromJson<List<Cookie>>(string, cookieListType)
                return cookies.map { cookie ->  PrivateCookie(cookie) }
            } catch (e: Exception) {
                Logs.error("${LOG_PREFIX}GSON fromJson failed", e)
            }
            return emptyList()
        }

        fun serialize(privateCookies: List<PrivateCookie>): String {
            try {
                val cookies = privateCookies.map { cookie -> cookie.cookie }
                return gson.toJson(cookies)
            } catch (e: Exception) {
                Logs.error("${LOG_PREFIX}GSON toJson failed", e)
            }
            // Reached only after toJson throws, so the caller receives an empty string in place of
            // JSON.
            return ""
        }
    }

    override fun hashCode(): Int {
        // Uses the same six fields that equals compares, so equal cookies always hash alike.
        // expiresAt is left out for the same reason.
        var result = 17
        result = 31 * result + cookie.name.hashCode()
        result = 31 * result + cookie.value.hashCode()
        result = 31 * result + cookie.domain.hashCode()
        result = 31 * result + cookie.path.hashCode()
        result = 31 * result + cookie.secure.hashCode()
        result = 31 * result + cookie.hostOnly.hashCode()
        return result
    }

    // Two cookies are equal when their identifying attributes match; expiry is not compared
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        other as PrivateCookie
        if (cookie.name != other.cookie.name) {
            return false
        }
        if (cookie.value != other.cookie.value) {
            return false
        }
        if (cookie.domain != other.cookie.domain) {
            return false
        }
        if (cookie.path != other.cookie.path) {
            return false
        }
        if (cookie.secure != other.cookie.secure) {
            return false
        }
        if (cookie.hostOnly != other.cookie.hostOnly) {
            return false
        }
        return true
    }
}
