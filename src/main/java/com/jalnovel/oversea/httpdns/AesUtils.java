/*
 * Encrypts and decrypts byte data with AES in ECB mode with PKCS7 padding, using a 16-byte key
 * made by folding the UTF-8 bytes of a string key. Both directions derive the key through foldKey,
 * so the same string decrypts what it encrypted. Every failure, including a null key, yields an
 * empty array instead of an exception.
 */
package com.jalnovel.oversea.httpdns;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    public static byte[] encrypt(String data, String key) {
        try {
            // Any exception from encoding or encrypting is caught and turned into an empty array.
            return encrypt(data.getBytes("UTF-8"), key);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static byte[] encrypt(byte[] data, String key) {
        if (key == null) {
            return new byte[0];
        }

        try {
            byte[] kBuf = key.getBytes("UTF-8");
            // A key string shorter than 16 UTF-8 bytes makes foldKey throw, and the catch below
            // turns that into an empty result.
            byte[] foldedKey = foldKey(kBuf);
            SecretKeySpec secretKeySpec = new SecretKeySpec(foldedKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] tempData = cipher.doFinal(data);
            if (tempData == null) {
                return new byte[0];
            } else {
                return tempData;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static byte[] decrypt(byte[] src, String key) {
        if (key == null) {
            return new byte[0];
        }
        try {
            byte[] kBuf = key.getBytes("UTF-8");
            byte[] foldedKey = foldKey(kBuf);
            SecretKeySpec secretKeySpec = new SecretKeySpec(foldedKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // Padding or block-size errors throw here and end in the empty-array return below.
            byte[] tempData = cipher.doFinal(src);
            if (tempData == null) {
                return new byte[0];
            } else {
                return tempData;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    // XORs the bytes after the first 16 into a 16-byte AES key
    public static byte[] foldKey(byte[] key) {
        byte[] newKey = new byte[16];
        // Later bytes are XORed in position by position: for a 20-byte key, bytes 16..19 are XORed
        // into positions 0..3, and positions 4..15 keep the original bytes.
        System.arraycopy(key, 0, newKey, 0, 16);

        for (int i = 16; i < key.length - 1; ) {
            for (int j = 0; j < 16 && i < key.length; j++, i++) {
                newKey[j] ^= key[i];
            }
        }
        return newKey;
    }
}
