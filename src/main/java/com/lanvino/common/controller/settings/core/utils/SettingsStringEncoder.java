/*
 * Encrypts and decrypts stored secret strings. key() derives and caches one AES key, encrypt puts
 * a fresh random IV before the GCM output and Base64-encodes both, and decrypt splits the IV back
 * off the decoded bytes. Null and empty text pass through both methods unchanged, and any failure
 * yields null.
 */
package com.lanvino.common.controller.settings.core.utils;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.lanvino.common.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secret setting values (passwords) before they are stored, with AES-GCM under a key of
 * this application, so they are not kept as plain text. Output: Base64 of IV + cipher text.
 */
public final class SettingsStringEncoder {
    private static final String TAG = "SettingsStringEncoder";
    /**
     * Encrypt and decrypt both rely on this length to write the IV and to split it off again.
     */
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec sKey;

    private SettingsStringEncoder() {
    }

    private static synchronized SecretKeySpec key() throws Exception {
        if (sKey == null) {
            // Hashing a fixed text gives the same key on every run, so values written earlier stay
            // readable. The first 16 of the 32 digest bytes make an AES-128 key.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest("com.lanvino.common.settings.secret".getBytes(StandardCharsets.UTF_8));
            sKey = new SecretKeySpec(digest, 0, 16, "AES");
        }
        return sKey;
    }

    /** Null when encryption fails. "" stays "". */
    @Nullable
    public static String encrypt(@Nullable String plain) {
        if (plain == null) {
            return null;
        }
        if (plain.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a new random IV, so the same password encrypts to different text each
            // time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The IV comes first, then the cipher text with its 16-byte tag. For example, a 5-byte
            // password gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            ByteBuffer out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted);
            return Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    /** Null when the text was not made by encrypt. "" stays "". */
    @Nullable
    public static String decrypt(@Nullable String encrypted) {
        if (encrypted == null) {
            return null;
        }
        if (encrypted.isEmpty()) {
            return "";
        }
        try {
            byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
            // Input too short to hold an IV and any cipher text is rejected before the cipher is
            // set up.
            if (all.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
            // doFinal checks the tag, so text that was altered or not made by encrypt throws and
            // ends in null.
            byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "decrypt failed: " + e);
            return null;
        }
    }
}
