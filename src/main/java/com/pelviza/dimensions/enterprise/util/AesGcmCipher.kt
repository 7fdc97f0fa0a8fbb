/*
 * Encrypts and decrypts text with AES in GCM mode, carries ciphertext as Base64, and builds
 * fixed-length byte arrays from a repeated string. Every encrypt or decrypt call goes through
 * createCipher, which checks the key and IV lengths and then builds a fresh Cipher, so calls share
 * no cipher state. Callers use repeatToBytes to turn short strings into the 32-byte keys and
 * 12-byte IVs that createCipher requires.
 */
package com.pelviza.dimensions.enterprise.util

import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.apache.commons.codec.binary.Base64

class AesGcmCipher {
    private fun base64Decode(encodedMessage : String) : ByteArray {
        return Base64.decodeBase64(encodedMessage.toByteArray(StandardCharsets.UTF_8))
    }

    private fun base64Encode(message : ByteArray) : ByteArray {
        return Base64.encodeBase64(message)
    }

    /**
     * A new Cipher is built on every call. The 32-byte key selects AES-256, and 128 is the
     * authentication tag length in bits, so encrypted output is 16 bytes longer than its input.
     */
    private fun createCipher(mode : Int, keyValue: ByteArray, ivValue: ByteArray) : Cipher {
        if (keyValue.size != 32) throw IllegalArgumentException(MSG_INVALID_KEY_LENGTH)
        if (ivValue.size != 12) throw IllegalArgumentException(MSG_INVALID_IV_LENGTH)
        val secretKey = SecretKeySpec(keyValue, "AES")
        val iv = GCMParameterSpec(128, ivValue)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, secretKey, iv)
        return c
    }

    /**
     * The Base64 text is decoded first, and then doFinal checks the tag. A wrong key or IV, or
     * altered text, makes doFinal throw instead of returning bytes.
     */
    fun decryptBytes(encodedMessage : String, keyValue: ByteArray, ivValue: ByteArray) : ByteArray {
        return createCipher(Cipher.DECRYPT_MODE, keyValue, ivValue).doFinal(base64Decode(encodedMessage))
    }

    fun decryptToString(encodedMessage : String, keyValue: ByteArray, ivValue: ByteArray) : String {
        return decryptBytes(encodedMessage = encodedMessage, keyValue = keyValue, ivValue = ivValue)
            .toString(Charsets.UTF_8)
    }

    /**
     * Returns the Base64 form of the ciphertext plus its tag as ASCII bytes, which is why
     * encryptToString can read them back as UTF-8.
     */
    fun encryptBytes(message: String, keyValue: ByteArray, ivValue: ByteArray) : ByteArray {
        val c = createCipher(Cipher.ENCRYPT_MODE, keyValue, ivValue)
        return base64Encode(c.doFinal(message.toByteArray(StandardCharsets.UTF_8)))
    }

    fun encryptToString(message: String, keyValue: ByteArray, ivValue: ByteArray) : String {
        return encryptBytes(message = message, keyValue = keyValue, ivValue = ivValue)
            .toString(Charsets.UTF_8)
    }

    /** Extends [initialValue] by repetition and returns its first [byteSize] UTF-8 bytes. */
    fun repeatToBytes(initialValue: String, byteSize: Int) : ByteArray {
        if (initialValue.isEmpty()) {
            throw IllegalArgumentException(MSG_EMPTY_INITIAL_VALUE)
        }
        if (byteSize <= 0) {
            throw IllegalArgumentException(MSG_INVALID_BYTE_SIZE)
        }
        // The builder starts with one copy of initialValue and gains reps more, so it holds more
        // than byteSize characters and the copy below never runs short. For example, "1700000000"
        // with byteSize 32 gives reps 3, a 40-character builder and the result
        // "17000000001700000000170000000017".
        val sb = StringBuilder(initialValue)
        // When initialValue is already at least byteSize long, nothing is repeated and only its
        // leading byteSize UTF-8 bytes are kept.
        if (initialValue.length < byteSize) {
            val remainderLen = byteSize % initialValue.length
            val reps = byteSize / initialValue.length
            if (reps > 0) {
                repeat(reps) { sb.append(initialValue) }
            }
            if (remainderLen > 0) {
                repeat(remainderLen) { offset ->
                    sb.append(initialValue.indexOf(offset.toChar()))
                }
            }
        }
        val result = ByteArray(byteSize)
        System.arraycopy(sb.toString().toByteArray(StandardCharsets.UTF_8), 0, result, 0, byteSize)
        return result
    }

    companion object {
        const val MSG_EMPTY_INITIAL_VALUE = "initialValue cannot be a String of length 0"
        const val MSG_INVALID_BYTE_SIZE = "byteSize cannot be less than or equal to 0"
        const val MSG_INVALID_KEY_LENGTH = "The key must be 32 bytes in length"
        const val MSG_INVALID_IV_LENGTH = "The IV must be 12 bytes in length"
    }
}
