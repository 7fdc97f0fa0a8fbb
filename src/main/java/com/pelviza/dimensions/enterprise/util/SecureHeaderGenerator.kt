/*
 * Builds an encrypted device header from the AUTHN_TOKEN cookie for a server and keeps the result
 * in a SessionStore. generateSecureHeader reads the cookie through getCookieToken and decodes the
 * JWT payload to get its iat and exp claims. AesGcmCipher.repeatToBytes turns those claims into an
 * AES key and IV, which encrypt a fixed text describing the device. The store is written on
 * success and cleared on every failure path, so readStoredValue returns either the latest header
 * or what the store holds after a clear.
 */
package com.pelviza.dimensions.enterprise.util

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.NoSuchElementException

import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar
import com.pelviza.dimensions.enterprise.logging.Logger
import com.pelviza.dimensions.enterprise.punch.session.SessionStore

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.apache.commons.codec.binary.Base64
import org.json.JSONException
import org.json.JSONObject

open class SecureHeaderGenerator(private val dataStore : SessionStore, private val cookieStore: PersistentCookieJar, private val logger : Logger, private val logTag : String){
    private val cipher = AesGcmCipher()

    companion object {
        const val LOG_PREFIX = "SecureHeader::"
    }

    open fun decodeBase64(encodedMessage : String) : ByteArray? {
        return Base64.decodeBase64(encodedMessage.toByteArray(StandardCharsets.UTF_8))
    }

    open fun clearStore() {
        dataStore.clear()
    }

    /**
     * Looks up the cookies the jar would send to serverUrl and takes the first one named
     * AUTHN_TOKEN, ignoring case. Returns "" when no such cookie exists, and also when serverUrl
     * is not a valid HTTP URL, since toHttpUrl throws IllegalArgumentException.
     */
    @Throws(IOException::class)
    protected open fun getCookieToken(serverUrl: String) : String {
        var result = ""
        try {
            val cookies = cookieStore.loadForRequest((serverUrl.toHttpUrl()))
            logger.debug(logTag, "${LOG_PREFIX}Number of cookies for $serverUrl: ${cookies.size}")
            result = cookies.first{ it.name.equals("AUTHN_TOKEN", true) }.value
        } catch (e : NoSuchElementException) {
            logger.debug(logTag, "${LOG_PREFIX}AUTHN_TOKEN not found, returning empty string")
        } catch (e : IllegalArgumentException) {
            logger.errorWithThrowable(logTag, "${LOG_PREFIX}Can't parse url", e)
        }
        return result
    }

    /**
     * Returns the Base64 header. It returns "" after clearing the store when serverUrl or
     * appInstanceGuid is empty, when the token is missing or malformed, or when encryption fails.
     */
    open fun generateSecureHeader(serverUrl: String,
                                  appInstanceGuid: String?,
                                  isOrganizationalDevice: Boolean) : String {
        val st = System.currentTimeMillis()
        if (serverUrl.isNotEmpty() && !appInstanceGuid.isNullOrEmpty()) {
            try {
                val jwtParts = getCookieToken(serverUrl)
                    .split(".")
                logger.debug(logTag,
                    "${LOG_PREFIX}There are ${jwtParts.size} parts to decode.")
                // Only the header and payload segments are decoded, and the signature segment is
                // not examined here. An empty token splits into one part, so it skips this block
                // and falls through to the generic failure at the end.
                if (jwtParts.size >= 2) {
                    val headerStr = decodeBase64(jwtParts[0])?.toString(StandardCharsets.UTF_8)
                    logger.debug(logTag,
                        "${LOG_PREFIX}JWT header: ${logger.maskSensitive(headerStr)}")
                    val payloadStr = decodeBase64(jwtParts[1])?.toString(StandardCharsets.UTF_8)
                    logger.debug(logTag,
                        "${LOG_PREFIX}JWT payload: ${logger.maskSensitive(payloadStr)}")
                    val payloadObj = payloadStr?.let { JSONObject(it) }
                    // getLong throws JSONException when the claim is absent or not numeric, so iat
                    // and exp are null only when the payload could not be decoded.
                    val iat = payloadObj?.getLong("iat")
                    logger.info(logTag,
                        "${LOG_PREFIX}IAT value: ${logger.maskSensitive(iat.toString())}")
                    val exp = payloadObj?.getLong("exp")
                    logger.info(logTag,
                        "${LOG_PREFIX}EXP value: ${logger.maskSensitive(exp.toString())}")
                    if (iat != null && exp != null) {
                        // An example header is
                        // "AppInstanceGuid:abc::IsOrganizationalDevice:true::DeviceOS:android".
                        // With iat 1700000000 the key is "17000000001700000000170000000017", and
                        // with exp 1700003600 the IV is "170000360017".
                        val baseHeader = StringBuilder()
                            .append("AppInstanceGuid:$appInstanceGuid")
                            .append("::IsOrganizationalDevice:$isOrganizationalDevice")
                            .append("::DeviceOS:android")
                            .toString()
                        logger.debug(logTag,
                            "${LOG_PREFIX}Base header: ${logger.maskSensitive(baseHeader)}")
                        // Key and IV are derived from the token's iat and exp claims
                        val result : String = cipher.encryptToString(
                            message = baseHeader,
                            keyValue = cipher.repeatToBytes(initialValue = iat.toString(), byteSize = 32),
                            ivValue = cipher.repeatToBytes(initialValue = exp.toString(), byteSize = 12))
                        logger.debug(logTag, "${LOG_PREFIX}Encrypted header: ${logger.maskSensitive(result)}")
                        // Saved so that readStoredValue can return it later without building it
                        // again.
                        dataStore.setToken(result)
                        val et = System.currentTimeMillis()
                        logger.debug(logTag,
                            "${LOG_PREFIX}Getting the header and IAT value took ${et - st} milliseconds")
                        return result
                    }
                    logger.info(logTag, "${LOG_PREFIX}Unable to retrieve iat or exp values")
                    dataStore.clear()
                    return ""
                }
            } catch (e : JSONException) {
                logger.errorWithThrowable(
                    logTag, "${LOG_PREFIX}Exception parsing iat and/or exp value", e)
                dataStore.clear()
                return ""
            } catch (e : IllegalArgumentException) {
                logger.errorWithThrowable(
                    logTag,
                    "${LOG_PREFIX}Exception with server URL parsing, " +
                            "normalizing the byte array size, or encryption key or IV size", e)
                dataStore.clear()
                return ""
            } catch (e : Exception) {
                logger.errorWithThrowable(logTag,
                    "${LOG_PREFIX}General exception making the secure header", e)
                dataStore.clear()
                return ""
            }
        }
        // Reached when serverUrl or appInstanceGuid is empty, or when the token has fewer than two
        // parts.
        logger.info(logTag, "${LOG_PREFIX}Unable to generate secure header")
        dataStore.clear()
        return ""
    }

    open fun readStoredValue() : String {
        return dataStore.getToken()
    }
}
