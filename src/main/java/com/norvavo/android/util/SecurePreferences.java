package com.norvavo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences wrapper that stores values AES-encrypted with a key derived (SHA-256) from
 * the given secret. Each value gets a random IV, stored in front of the cipher text. When keys
 * are encrypted, they are stored as their HMAC-SHA256 under the same key, so they stay
 * searchable.
 */
public class SecurePreferences {
    private static final String TAG = SecurePreferences.class.getSimpleName();
    /**
     * CBC with padding: a 3-byte value pads to one 16-byte block, a 16-byte value to two.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Same as the AES block size, which CBC requires for the IV.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param context       context used to open the preferences
     * @param preferenceName name of the underlying SharedPreferences file
     * @param secureKey     secret the encryption key is derived from
     * @param encryptKeys   true to store keys hashed as well as values encrypted
     */
    public SecurePreferences(Context context, String preferenceName, String secureKey,
            boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // 32 bytes from SHA-256, so AES-256. A different secret makes all stored values
            // undecryptable, and with encryptKeys also unreachable under new names.
            byte[] keyBytes = digest.digest(secureKey.getBytes(StandardCharsets.UTF_8));
            this.secretKey = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot derive preferences key", e);
        }
    }

    public void put(String key, String value) {
        // commit() writes before returning, on the calling thread.
        preferences.edit().putString(toStorageKey(key), encrypt(value)).commit();
    }

    /**
     * Returns the decrypted value, or null when the key is absent or the value cannot be
     * decrypted.
     */
    public String getString(String key) {
        String stored = preferences.getString(toStorageKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            return decrypt(stored);
        } catch (GeneralSecurityException e) {
            LibLog.w(TAG, "Cannot decrypt stored value", e);
            return null;
        } catch (IllegalArgumentException e) {
            // Thrown by Base64.decode for a stored value that is not valid Base64.
            LibLog.w(TAG, "Cannot decode stored value", e);
            return null;
        }
    }

    public void removeValue(String key) {
        preferences.edit().remove(toStorageKey(key)).commit();
    }

    private String toStorageKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        try {
            // A new Mac and Cipher per call, because these objects are not thread-safe.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            byte[] hash = mac.doFinal(key.getBytes(StandardCharsets.UTF_8));
            // Deterministic, so the same key always maps to the same stored name; 32 bytes give 44
            // URL-safe characters including one '='.
            return Base64.encodeToString(hash, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot hash preferences key", e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per value, so equal values are stored differently.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            java.lang.System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            java.lang.System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            // Stored as Base64 of IV plus cipher text: "abc" gives 16 + 16 = 32 bytes, 44
            // characters.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt preferences value", e);
        }
    }

    private String decrypt(String stored) throws GeneralSecurityException {
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        // Needs the IV plus at least one block.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Stored value too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, IV_LENGTH));
        // A wrong key or altered data usually fails here with a padding error, which getString
        // turns into null.
        byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
