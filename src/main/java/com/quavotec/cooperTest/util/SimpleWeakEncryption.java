package com.quavotec.cooperTest.util;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Weak but simple encryption of short texts. The key is the SHA-256 digest of the password and the
 * optional salt, the cipher is AES-GCM, and the stored text is the Base64 of the random IV followed
 * by the cipher text. Decrypting text it did not make, or with another password or salt, throws.
 */
public class SimpleWeakEncryption {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 12;

    private SimpleWeakEncryption() {
    }

    public static class Base36 {
        private Base36() {
        }

        /**
         * The bytes are read as one positive big-endian number.
         */
        public static String toBase36(byte[] data) {
            return new BigInteger(1, data).toString(36);
        }
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] sha256(String text) {
        return sha256(text.getBytes(UTF8));
    }

    public static String encrypt(char[] password, byte[] salt, String text) {
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        final byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, password, salt, iv, text.getBytes(UTF8));

        final byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(char[] password, byte[] salt, String text) {
        final byte[] data = Base64.decode(text, Base64.NO_WRAP);
        final byte[] iv = Arrays.copyOf(data, IV_LENGTH);
        return new String(crypt(Cipher.DECRYPT_MODE, password, salt, iv,
                Arrays.copyOfRange(data, IV_LENGTH, data.length)), UTF8);
    }

    private static byte[] crypt(int mode, char[] password, byte[] salt, byte[] iv, byte[] data) {
        final byte[] pwd = new String(password).getBytes(UTF8);
        final byte[] keyMaterial = Arrays.copyOf(pwd, pwd.length + (salt == null ? 0 : salt.length));
        if (salt != null) {
            System.arraycopy(salt, 0, keyMaterial, pwd.length, salt.length);
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(sha256(keyMaterial), 16), "AES"),
                    new GCMParameterSpec(128, iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
