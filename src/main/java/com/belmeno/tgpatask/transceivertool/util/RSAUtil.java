/*
 * Converts text to and from RSA ciphertext carried as Base64, with keys passed as Base64 strings.
 * encrypt parses a public key through getPublicKey, and decrypt parses a private key through
 * getPrivateKey. Each call builds its own Cipher, so no state is shared between calls.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAUtil {
    public static final String CHAR_ENCODING = "UTF-8";
    /**
     * PKCS#1 v1.5 padding limits plaintext to the key's byte length minus 11, so a 2048-bit key
     * (256 bytes) takes at most 245 bytes per call; larger input fails in doFinal.
     */
    public static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";

    public static String decrypt(String str, String privateKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey key = getPrivateKey(privateKey);
        Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The input must be Base64 of one whole ciphertext block, and the decrypted bytes become a
        // String in the platform default charset.
        byte[] inputByte = cipher.doFinal(Base64.decode(str.getBytes(), Base64.NO_WRAP));
        return new String(inputByte);
    }

    public static String encrypt(String str, String publicKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey key = getPublicKey(publicKey);
        Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The plaintext bytes come from the platform default charset, while the Base64 output is
        // read as UTF-8, which holds because Base64 text is plain ASCII.
        byte[] output = cipher.doFinal(str.getBytes());
        return new String(Base64.encode(output, Base64.NO_WRAP), CHAR_ENCODING);
    }

    public static PrivateKey getPrivateKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects Base64 of a PKCS#8 DER private key; any other encoding raises
        // InvalidKeySpecException.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(key.getBytes(), Base64.NO_WRAP));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    public static PublicKey getPublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects Base64 of an X.509 SubjectPublicKeyInfo DER public key.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey.getBytes(), Base64.NO_WRAP));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }
}
