/*
 * Derives an AES key from a pass code and a 32-byte salt with PBKDF2-HMAC-SHA1 (1000 iterations,
 * 128-bit key), then encrypts and decrypts strings as Base64 text. The pass-code-only constructor
 * generates a fresh salt and saves the pass code and the Base64 salt through the DatabaseManager.
 * The no-argument constructor later reads them back to rebuild the same key, and the two-argument
 * constructor takes the salt directly. Every constructor sets the salt inside deriveKey, so
 * getSalt and saveKeyMaterial depend on deriveKey having run. reset clears only the stored
 * material, and the key held in memory remains usable.
 */
package com.pelviza.dimensions.enterprise.logging;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.pelviza.dimensions.enterprise.database.DatabaseManager;

import org.apache.commons.codec.binary.Base64;

/**
 * For log tracing: encrypts with an AES secret key derived from a pass code and a salt.
 */
public class SecureCipher {
    /**
     * Name of character set for {@link String} encoding
     */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * How many iterations to use for key derivation
     */
    private static final int ITERATIONS = 1000;

    /**
     * Cipher algorithm to use.
     */
    private static final String ALGORITHM = "AES";

    /**
     * Random algorithm to use.
     */
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";

    /**
     * Key factory to use
     */
    private static final String KEY_FACTORY_ALGORITHM = "PBKDF2WithHmacSHA1";

    /**
     * Length of key in bits
     */
    private static final int KEY_LENGTH = 128;

    /**
     * Length of salt in bytes
     */
    private static final int SALT_LENGTH = 32;

    /**
     * Exception message for missing saved key material
     */
    protected static final String MISSING_CREDENTIALS_MESSAGE = "Failed to retrieve salt and pass code from the local database.";
    /**
     * Salt used for generating the secret key.
     */
    private byte[] salt;
    /**
     * Secret key used to encrypt/decrypt
     */
    private SecretKey key;

    /**
     * Constructor using the pass code and salt saved in the local database
     *
     * @throws Exception if the saved pass code or salt is missing or the key cannot be derived
     */
    public SecureCipher() throws Exception {
        // Reads what saveKeyMaterial stored. If either the pass code or the salt is empty,
        // construction stops with a RuntimeException before any key derivation.
        final String passCode = getSettings().getLogTracingPassCode();
        final String savedSalt = getSettings().getLogTracingSalt();
        if (passCode.isEmpty() || savedSalt.isEmpty()) {
            throw new RuntimeException(MISSING_CREDENTIALS_MESSAGE);
        }
        // Decoding the saved Base64 salt yields the bytes used when the key was first made, so the
        // same pass code reproduces the same key.
        this.key = deriveKey(passCode, SecureCipher.decodeBase64(savedSalt));
    }

    /**
     * Decodes an {@link String} into a {@code byte} array
     *
     * @param text {@link String} to decode.
     * @return decoded value of {@code text}.
     * @throws Exception if text cannot be decoded.
     */
    public static byte[] decodeBase64(final String text) throws Exception {
        // The text is turned into UTF-8 bytes first, and Commons Codec then decodes those Base64
        // bytes.
        return Base64.decodeBase64(text.getBytes(CHARSET_NAME));
    }

    /**
     * For a passcode and salt, use pbkdf2 algorithm to derive a 128 bit key.
     *
     * @param passCode the pass code
     * @param salt     the salt to use, passed if decrypting, may be null if encrypting
     * @return the derived secret key
     * @throws Exception if cannot derive key
     */
    private SecretKey deriveKey(final String passCode, final byte[] salt) throws Exception {
        // A null salt selects the path for a new session, which uses 32 fresh random bytes. A
        // supplied salt is cloned, so later changes to the caller's array don't alter the stored
        // salt.
        if (salt == null) {
            this.salt = generateRandomBytes(SALT_LENGTH, RANDOM_ALGORITHM);
        } else {
            this.salt = salt.clone();
        }
        final char[] passPhrase = passCode.toCharArray();

        // KEY_LENGTH asks PBKDF2 for 128 bits (16 bytes), which is the size of an AES-128 key.
        final PBEKeySpec keySpec = new PBEKeySpec(passPhrase, this.salt, ITERATIONS, KEY_LENGTH);
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        final SecretKey derivedKey = keyFactory.generateSecret(keySpec);
        // The factory's key is rewrapped as an AES SecretKeySpec so that Cipher.init accepts it
        // for the AES transformation.
        return new SecretKeySpec(derivedKey.getEncoded(), ALGORITHM);
    }

    /**
     * Generates random bytes using the passed {@code algorithm}.
     *
     * @param byteCount how many bytes to generate.
     * @param algorithm random algorithm to use.
     * @return a random {@code byte} array matching the passed {@code byteCount}.
     * @throws NoSuchAlgorithmException if the requested algorithm isn't found.
     */
    private byte[] generateRandomBytes(final int byteCount, final String algorithm) throws NoSuchAlgorithmException {
        final SecureRandom preRandom = new SecureRandom();
        // The bytes come from an instance of the named algorithm. SecureRandom.getInstance throws
        // NoSuchAlgorithmException if no provider offers that algorithm.
        final SecureRandom random = SecureRandom.getInstance(algorithm);

        final byte[] randomBytes = new byte[byteCount];
        random.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Encodes a {@code byte} array into {@link String}.
     *
     * @param value to encode
     * @return {@link String} containing base 64 encoding of {@code value}.
     */
    public static String encodeBase64(final byte[] value) {
        return new String(Base64.encodeBase64(value));
    }

    /**
     * Resets the salt and pass code
     */
    public void reset() {
        // Only the stored pass code and salt are cleared. This object's key and salt stay in
        // memory, so encrypt and decrypt still work on this instance.
        getSettings().clearLogTracingPassCode();
        getSettings().clearLogTracingSalt();
    }

    /**
     * Decrypts a base string and returns the un-encrypted string.
     *
     * @param encryptedMessage message to decrypt
     * @return un-encrypted string
     * @throws Exception if decrypting fails
     */
    public String decrypt(final String encryptedMessage) throws Exception {
        // The bare "AES" transformation uses the provider's default mode and padding. encrypt
        // makes the same call, so the two stay compatible.
        final Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, this.key);
        // Expects the Base64 text that encrypt produces: it is decoded to bytes and then
        // decrypted.
        final byte[] plainText = cipher.doFinal(Base64.decodeBase64(encryptedMessage.getBytes(CHARSET_NAME)));
        return new String(plainText);
    }

    /**
     * Encrypts a string and returns a base 64 encrypted string.
     *
     * @param plainText plain text to encode
     * @return encrypted string in base 64
     * @throws Exception if encryption fails
     */
    public String encrypt(final String plainText) throws Exception {
        final Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, this.key);
        // The plain text is UTF-8 encoded before encryption, and the cipher bytes are returned as
        // Base64 so each result can be written as a single text line.
        final byte[] encryptedText = cipher.doFinal(plainText.getBytes(CHARSET_NAME));
        return new String(Base64.encodeBase64(encryptedText));
    }

    /**
     * Resolves a preferences service.
     *
     * @return an {@link DatabaseManager}.
     */
    protected DatabaseManager getSettings() {
        return DatabaseManager.getInstance();
    }

    /**
     * Gets the salt {@code byte} array.
     *
     * @return salt
     */
    public byte[] getSalt() {
        // Returns the internal array itself, not a copy.
        return this.salt;
    }

    /**
     * Saves the pass code and the base 64 encoded salt to the local database.
     *
     * @param passCode pass code to save
     */
    protected void saveKeyMaterial(final String passCode) {
        // The salt is stored as Base64 so that the no-argument constructor can turn it back into
        // bytes with decodeBase64.
        getSettings().setLogTracingPassCode(passCode);
        getSettings().setLogTracingSalt(SecureCipher.encodeBase64(this.salt));
    }

    /**
     * Use the given pass phrase with a newly generated salt and save both
     *
     * @param passCode the pass code
     * @throws Exception on failure to obtain key
     */
    public SecureCipher(final String passCode) throws Exception {
        // deriveKey must run first, because it creates the salt that saveKeyMaterial then
        // persists.
        this.key = deriveKey(passCode, null);
        saveKeyMaterial(passCode);
    }

    /**
     * Use the given pass phrase and salt
     *
     * @param passCode the pass code
     * @param salt     the salt to use during key derivation
     * @throws Exception on failure to obtain key
     */
    public SecureCipher(final String passCode, final byte[] salt) throws Exception {
        // Nothing is saved here, so keeping this pass code and salt is up to the caller.
        this.key = deriveKey(passCode, salt);
    }
}
