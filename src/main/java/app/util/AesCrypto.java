/*
 * Encrypts UTF-8 text and returns it as a single line of Base64, because NO_WRAP adds no line
 * breaks; DeviceAndCollectionsTest reverses it with the same key and IV.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS5 padding. The 32-character key is the AES key, and its first 16
 * characters are the IV, so the same text always gives the same result.
 */
public class AesCrypto {
    public static String encrypt(String text, String key) throws Exception {
        // Byte length is what counts, not characters: init rejects a key that is not 16, 24 or 32
        // bytes, and fewer than 16 bytes cannot supply the IV.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(keyBytes, 0, 16));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
