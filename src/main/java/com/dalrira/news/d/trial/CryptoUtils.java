package com.dalrira.news.d.trial;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Empty or null input gives "" rather than a hash.
     */
    public static String md5(String text) {
        if (TextUtils.isEmpty(text))
            return "";

        return md5WithSalt(text, "");
    }

    /**
     * Adds `times` rounds on top of the first, so times 2 means three MD5 passes. Each round
     * hashes the 32-character hex string, not raw bytes.
     */
    public static String hashRepeatedly(String text, int times) {
        if (TextUtils.isEmpty(text))
            return "";

        String hash = md5(text);
        for (int i = 0; i < times; i++) {
            hash = md5(hash);
        }

        return hash;
    }

    public static String md5WithSalt(String text, String salt) {
        if (TextUtils.isEmpty(text))
            return "";
        String hashValue = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Uses the platform default charset.
            byte[] byteArray = digest.digest((text+salt).getBytes());
            for (byte b : byteArray) {
                // Pads each byte to two hex digits, so the output is 32 characters. If MD5 is
                // unavailable, "" is returned.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1)
                    hex = '0' + hex;
                hashValue += hex;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashValue;
    }

    // mode 1 encrypts, any other value decrypts
    public static String aesTransform(String text, String key, int mode) {
        String result = null;
        // The key string's bytes serve as both the AES key and the IV. A 32-character hash gives a
        // 256-bit key, and the IV takes its first 16 bytes. AES accepts only 16, 24 or 32 key
        // bytes.
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(key.getBytes(), 0, 16);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == 1) {
                byte[] byteContent = text.getBytes("utf-8");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                byte[] encryptBytes = cipher.doFinal(byteContent);
                result = Base64.encodeToString(encryptBytes, 0);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                byte[] encryptBytes = Base64.decode(text, 0);
                byte[] decryptBytes = cipher.doFinal(encryptBytes);
                result = new String(decryptBytes);
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException
                | InvalidKeyException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException e) {
            // Any listed crypto failure, including a wrong key or corrupt padding, yields null.
            e.printStackTrace();
        }

        return result;
    }
}
