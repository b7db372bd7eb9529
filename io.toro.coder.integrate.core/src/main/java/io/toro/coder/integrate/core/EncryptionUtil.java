/*
 * Encrypts and decrypts strings with AES-GCM: encrypt draws a fresh IV for each call, prepends it
 * to the cipher text and tag and Base64-encodes the lot; decrypt splits the same layout back
 * apart. Both derive the same key on each call, so stored values survive restarts.
 */
package io.toro.coder.integrate.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the user passwords kept in the preferences with AES-GCM; each value is Base64 of a random
 * IV followed by the cipher text.
 */
public final class EncryptionUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt takes exactly this many leading bytes as the IV, so both methods must agree on it.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The tag makes the output 16 bytes longer than the input: a 5-byte password becomes 12 + 5 +
     * 16 = 33 bytes, 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionUtil() {
    }

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String text) throws Exception {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        // Decrypts everything after the IV; GCM checks the tag here and throws if the value was
        // altered or the key differs.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws Exception {
        // The key is the 32-byte SHA-256 digest of IntegrateCoreConstants.ID_PLUGIN, so it is an
        // AES-256 key.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(IntegrateCoreConstants.ID_PLUGIN.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
