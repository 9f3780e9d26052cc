/*
 * Groups RSA and AES helpers with Base64 and MD5. RSA work goes through rsaTemplate, which builds
 * a public key from X.509 bytes or a private key from PKCS#8 bytes and processes the data block by
 * block. The public-key Base64 variants split long input into 245-byte chunks, encrypt and
 * Base64-encode each chunk separately, and join the pieces with the #PART# marker. The AES methods
 * take key and IV as UTF-8 strings and let every exception reach the caller, while RSA failures
 * come back as null.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

    private static final String RSA = "RSA";
    private static final int DEFAULT_KEY_SIZE = 2048;
    private static final String ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    /**
     * 245 bytes: a 2048-bit modulus is 256 bytes, minus the 11 bytes that PKCS#1 v1.5 padding
     * needs in each block.
     */
    private static final int DEFAULT_BUFFERSIZE = (DEFAULT_KEY_SIZE / 8) - 11;
    /**
     * '#' is outside the Base64 alphabet, so this separator never occurs inside an encoded chunk.
     */
    private static final String DEFAULT_SPLIT = "#PART#";

    /**
     * RSA加密
     *
     * @param data     要加密的数据
     * @param key      公钥或私钥
     * @param isPublic 公钥加密还是私钥加密
     * @param padding  填充方式
     * @return 加密后的内容
     */
    public static byte[] encryptRSA(byte[] data, byte[] key, boolean isPublic, String padding) {
        // Returns null for empty data or key and for any crypto failure that rsaTemplate catches.
        return rsaTemplate(data, key, isPublic, padding, true);
    }

    /**
     * Returns Base64 without line breaks. With a 2048-bit key, each 256-byte ciphertext block
     * encodes to 344 characters.
     */
    public static byte[] encryptRSA2Base64(byte[] data, byte[] key, boolean isPublic, String padding) {
        byte[] encodedData = encryptRSA(data, key, isPublic, padding);
        encodedData = base64Encode(encodedData);
        return encodedData;
    }

    /**
     * 加密 AES
     *
     * @param data           待加密数据
     * @param key            密钥
     * @param iv             初始向量
     * @return byte[] 密文
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     */
    public static byte[] encryptAES(byte[] data, String key, String iv)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key string must encode to 16, 24 or 32 bytes and the IV to exactly 16, otherwise
        // init throws. Unlike AESUtil, nothing is caught here.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec keyspec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("utf-8"));
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(data);
    }

    /**
     * 解密 AES
     *
     * @param data           待解密数据
     * @param key            密钥
     * @param iv             初始向量
     * @return byte[] 明文
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     */
    public static byte[] decryptAES(byte[] data, String key, String iv)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Needs the same key and IV strings that encryptAES used; a mismatch usually surfaces as
        // BadPaddingException from doFinal.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec keyspec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("utf-8"));
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(data);
    }

    /**
     * RSA 分块加解密，出错时返回 null
     *
     * @param data           待处理数据
     * @param key            公钥/私钥
     * @param isPublic       是否为公钥
     * @param padding        填充方式
     * @param isEncrypt      加密还是解密
     */
    private static byte[] rsaTemplate(byte[] data, byte[] key, boolean isPublic, String padding, boolean isEncrypt){
        // Null or empty data or key returns null before any key parsing.
        if (data == null || data.length == 0) {
            return null;
        }
        if (key == null || key.length == 0) {
            return null;
        }
        try {
            Key k = null;
            // isPublic chooses the expected key encoding. Bytes in the other format raise
            // InvalidKeySpecException, which is caught below and turns into null.
            if (isPublic) {
                X509EncodedKeySpec rks = new X509EncodedKeySpec(key);
                k = KeyFactory.getInstance(RSA).generatePublic(rks);
            } else {
                PKCS8EncodedKeySpec rks = new PKCS8EncodedKeySpec(key);
                k = KeyFactory.getInstance(RSA).generatePrivate(rks);
            }
            if (k == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(padding);
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
            int inputLen = data.length;
            // 117 bytes when encrypting; one modulus length per block when decrypting
            int keyBytes = (((RSAKey) k).getModulus().bitLength() + 7) / 8;
            int MAX_ENCRYPT_BLOCK = isEncrypt ? 117 : keyBytes;
            int offSet = 0;
            byte[] cache;
            int i = 0;
            byte[] resultBytes = {};

            // Full blocks are handled first, then the tail. With 300 bytes and 117-byte blocks,
            // 300 / 117 = 2 full blocks at offsets 0 and 117, offSet ends at 234, and the last 66
            // bytes go through the tail branch.
            while (inputLen / MAX_ENCRYPT_BLOCK > i) {
                cache = new byte[MAX_ENCRYPT_BLOCK];
                System.arraycopy(data, offSet, cache, 0, MAX_ENCRYPT_BLOCK);
                // Each block gets its own doFinal, which resets the cipher for the next block, and
                // the outputs are concatenated in order.
                resultBytes = joins(resultBytes, cipher.doFinal(cache));
                i++;
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            // Skipped when the input is an exact multiple of the block size, so no empty block is
            // processed.
            if (offSet != inputLen) {
                cache = new byte[inputLen - offSet];
                System.arraycopy(data, offSet, cache, 0, inputLen - offSet);
                resultBytes = joins(resultBytes, cipher.doFinal(cache));
            }
            return resultBytes;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] base64Encode(byte[] input) {
        return Base64.encode(input, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(byte[] input) {
        return Base64.decode(input, Base64.NO_WRAP);
    }

    /**
     * Decodes the whole input as one Base64 string, then decrypts the result block by block.
     */
    public static byte[] decryptBase64RSA(byte[] input, byte[] key, boolean isPublic, String padding) {
        input = base64Decode(input);
        return decryptRSA(input, key, isPublic, padding);
    }

    public static byte[] decryptRSA(byte[] data, byte[] key, boolean isPublic, String padding) {
        return rsaTemplate(data, key, isPublic, padding, false);
    }


    /**
     * Encrypts with the public key the same way as encryptByPublicKeyAndBase64Encode: one Base64
     * chunk for up to 245 bytes, otherwise chunks joined with #PART#.
     */
    public static String decryptByPublicKeyAndBase64Decode(byte[] encryptedStr, byte[] key) {
        int len = encryptedStr.length;
        if (len <= DEFAULT_BUFFERSIZE) {
            return new String(encryptRSA2Base64(encryptedStr, key, true, ECB_PKCS1_PADDING));
        }
        int plaintextBlockCounter = 0, ciphertextBlockCounter = 0;
        StringBuilder stringBuilder = new StringBuilder();
        byte[] eachArrays = new byte[DEFAULT_BUFFERSIZE];
        for (int i = 0; i < len; i++) {
            eachArrays[ciphertextBlockCounter++] = encryptedStr[i];
            // A block closes when 245 bytes are collected or at the last byte. With 500 bytes,
            // blocks close at i = 244 and i = 489. The third array is sized min(245, 500 - 489 -
            // 1) = 10 and closes at i = 499, which gives three chunks.
            if (ciphertextBlockCounter == DEFAULT_BUFFERSIZE || i == len - 1) {
                plaintextBlockCounter++;
                if (plaintextBlockCounter != 1) {
                    stringBuilder.append(DEFAULT_SPLIT);
                }
                byte[] encryPart = encryptRSA2Base64(eachArrays, key, true, ECB_PKCS1_PADDING);
                stringBuilder.append(new String(encryPart));
                ciphertextBlockCounter = 0;
                // The next array is sized to what is left, so the final chunk carries no trailing
                // zero bytes. After the last byte the array is set to null and is not used again.
                eachArrays = i == len - 1 ? null : new byte[Math.min(DEFAULT_BUFFERSIZE, len - i - 1)];
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 分段加密
     *
     * @param encryptedStr
     * @param key
     * @return 各段以 #PART# 分隔
     */
    public static String encryptByPublicKeyAndBase64Encode(byte[] encryptedStr, byte[] key) {
        // Input of at most 245 bytes gives a single Base64 chunk with no separator.
        int len = encryptedStr.length;
        if (len <= DEFAULT_BUFFERSIZE) {
            return new String(encryptRSA2Base64(encryptedStr, key, true, ECB_PKCS1_PADDING));
        }
        int plaintextBlockCounter = 0, ciphertextBlockCounter = 0;
        StringBuilder stringBuilder = new StringBuilder();
        byte[] eachArrays = new byte[DEFAULT_BUFFERSIZE];
        for (int i = 0; i < len; i++) {
            eachArrays[ciphertextBlockCounter++] = encryptedStr[i];
            if (ciphertextBlockCounter == DEFAULT_BUFFERSIZE || i == len - 1) {
                plaintextBlockCounter++;
                if (plaintextBlockCounter != 1) {
                    stringBuilder.append(DEFAULT_SPLIT);
                }
                byte[] encryPart = encryptRSA2Base64(eachArrays, key, true, ECB_PKCS1_PADDING);
                stringBuilder.append(new String(encryPart));
                ciphertextBlockCounter = 0;
                eachArrays = i == len - 1 ? null : new byte[Math.min(DEFAULT_BUFFERSIZE, len - i - 1)];
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 分段加密
     *
     * @param encryptedStr
     * @param key
     * @return 各段以 #PART# 分隔的字节
     */
    public static byte[] encryptByPublicKeyForSpilt(byte[] encryptedStr, byte[] key) {
        int len = encryptedStr.length;
        if (len <= DEFAULT_BUFFERSIZE) {
            return encryptRSA2Base64(encryptedStr, key, true, ECB_PKCS1_PADDING);
        }
        int plaintextBlockCounter = 0, ciphertextBlockCounter = 0;
        // The capacity is only the starting size; the list grows as chunks and separators are
        // added.
        ArrayList<Byte> arraySecretArry = new ArrayList<Byte>(DEFAULT_KEY_SIZE);
        byte[] eachArrays = new byte[DEFAULT_BUFFERSIZE];
        for (int i = 0; i < len; i++) {
            eachArrays[ciphertextBlockCounter++] = encryptedStr[i];
            if (ciphertextBlockCounter == DEFAULT_BUFFERSIZE || i == len - 1) {
                plaintextBlockCounter++;
                if (plaintextBlockCounter != 1) {
                    // The marker is ASCII, so its six bytes are the same in any common default
                    // charset.
                    for (byte item : DEFAULT_SPLIT.getBytes()) {
                        arraySecretArry.add(item);
                    }
                }
                byte[] encryPart = encryptRSA2Base64(eachArrays, key, true, ECB_PKCS1_PADDING);
                for (byte item : encryPart) {
                    arraySecretArry.add(item);
                }
                ciphertextBlockCounter = 0;
                eachArrays = i == len - 1 ? null : new byte[Math.min(DEFAULT_BUFFERSIZE, len - i - 1)];
            }
        }
        // Unboxes the collected bytes into a plain array of the same length.
        byte[] encryptArrays = new byte[arraySecretArry.size()];
        int intialIndex = 0;
        for (byte f : arraySecretArry) {
            encryptArrays[intialIndex++] = f;
        }
        return encryptArrays;
    }

    /**
     * 求 32 位十六进制 MD5，失败返回 null
     *
     * @param str
     * @return
     */
    public static String getMD5(String str) {
        // Hashes the UTF-8 bytes and returns lowercase hex. Any exception, including a null str,
        // returns null.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes("utf-8"));
            byte[] b = md5.digest();
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, which fillMD5
            // restores.
            BigInteger bigInt = new BigInteger(1, b);
            return fillMD5(bigInt.toString(16));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 左侧补 0 至 32 位
     * @param md5
     * @return
     */
    private static String fillMD5(String md5) {
        // Adds one zero per recursive call until the length is 32; a 30-character value gets two
        // zeros.
        return md5.length() == 32 ? md5 : fillMD5("0" + md5);
    }

    /**
     * Allocates and copies into a new array on every call, so each join in rsaTemplate copies all
     * earlier output again.
     */
    private static byte[] joins(byte[] prefix, byte[] suffix) {
        byte[] lastArray = new byte[prefix.length + suffix.length];
        System.arraycopy(prefix, 0, lastArray, 0, prefix.length);
        System.arraycopy(suffix, 0, lastArray, prefix.length, suffix.length);
        return lastArray;
    }

    /**
     * 分段加密
     *
     * @param encryptedStr
     * @param key
     * @return
     */
    public static String encryptByPublicKeyStr(String encryptedStr, byte[] key) {
        // The limit is applied to the character count, and each piece is turned into bytes with
        // the default charset.
        int len = encryptedStr.length();
        if (len <= DEFAULT_BUFFERSIZE) {
            return new String(encryptRSA2Base64(encryptedStr.getBytes(), key, true, ECB_PKCS1_PADDING));
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The split cannot return null here, because the string is longer than 245 characters and
        // the length is positive.
        String[] spilitArrys = splitStringByLength(encryptedStr, DEFAULT_BUFFERSIZE);
        int partIndex = 0;
        for (int i = 0; i < spilitArrys.length; i++) {
            partIndex++;
            if (partIndex != 1) {
                stringBuilder.append(DEFAULT_SPLIT);
            }
            byte[] encryPart = encryptRSA2Base64(spilitArrys[i].getBytes(), key, true, ECB_PKCS1_PADDING);
            stringBuilder.append(new String(encryPart));
        }
        return stringBuilder.toString();
    }

    public static String[] splitStringByLength(String str, int len) {
        // Null or empty input, or a non-positive length, prints a message and returns null.
        if (str == null || str.equals("")) {
            System.out.println("the string is null");
            return null;
        } else if (len <= 0) {
            System.out.println("the length < 0");
            return null;
        } else {
            // Ceiling division: 500 characters with len 245 give (500 + 244) / 245 = 3 pieces of
            // 245, 245 and 10.
            int num = (str.length() + len - 1) / len;
            String[] stringArgs = new String[num];
            for (int i = 0; i < num; i++) {
                if (i < num - 1) {
                    stringArgs[i] = str.substring(i * len, (i + 1) * len);
                } else {
                    stringArgs[i] = str.substring(i * len);
                }
            }
            return stringArgs;
        }
    }
}
