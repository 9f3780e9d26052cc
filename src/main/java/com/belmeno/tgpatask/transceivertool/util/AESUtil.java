/*
 * Wraps AES in CBC mode with PKCS5 padding for byte arrays and strings, and adds a random
 * alphanumeric string generator. The byte-level encrypt and decrypt do all the cipher work. The
 * four String methods only convert between text, UTF-8 and Base64 around them, and take the key
 * either as UTF-8 text or as Base64. Failures come back as an empty result rather than an
 * exception, except Base64 decoding errors, which are not caught.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
	public static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
	public static final String CHAR_ENCODING = "UTF-8";

	public static SecureRandom random = new SecureRandom();

	/**
	 * Returns the ciphertext, or an empty array when the content or key is null or empty, the key
	 * is not 32 bytes, or the cipher throws. PKCS5 padding rounds up to whole 16-byte blocks, so a
	 * 17-byte input gives 32 bytes of output.
	 */
	public static byte[] encrypt(byte[] contentBytes, final byte[] keyBytes) {
		if (contentBytes == null || contentBytes.length == 0) {
			return new byte[0];
		}
		if (keyBytes == null || keyBytes.length == 0) {
			return new byte[0];
		}
		// Only a 32-byte key gets past this check, so AES always runs with a 256-bit key here; a
		// 16-byte key is rejected before the cipher sees it.
		if (keyBytes.length != 32) {
			return new byte[0];
		}
		try {
			byte[] enCodeFormat = keyBytes;
			SecretKeySpec secretKeySpec = new SecretKeySpec(enCodeFormat, "AES");
			byte[] initParam = enCodeFormat;
			Cipher cipher = Cipher.getInstance(AES_ALGORITHM);

			// the IV is the first 16 bytes of the key
			IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOfRange(initParam, 0, 16));
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			byte[] encryptedText = cipher.doFinal(contentBytes);
			return encryptedText;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	/**
	 * Reverses encrypt. It expects raw ciphertext bytes, not Base64 text, and the same 32-byte
	 * key, whose first 16 bytes again form the IV. A wrong key or damaged input usually fails the
	 * padding check in doFinal, which is caught and becomes an empty array.
	 */
	public static byte[] decrypt(byte[] base64Bytes, final byte[] keyBytes) {
		if (base64Bytes == null || base64Bytes.length == 0) {
			return new byte[0];
		}
		if (keyBytes == null || keyBytes.length == 0) {
			return new byte[0];
		}
		if (keyBytes.length != 32) {
			return new byte[0];
		}
		try {
			byte[] enCodeFormat = keyBytes;
			SecretKeySpec secretKeySpec = new SecretKeySpec(enCodeFormat, "AES");
			byte[] initParam = enCodeFormat;
			SecretKeySpec key = new SecretKeySpec(secretKeySpec.getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOfRange(initParam, 0, 16));
			cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
			byte[] result = cipher.doFinal(base64Bytes);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	/**
	 * The key text is converted to UTF-8, so it must encode to exactly 32 bytes, for example 32
	 * ASCII characters. Otherwise encrypt returns an empty array, which encodes to an empty
	 * string.
	 */
	public static String encryptToBase64(String content, String key) {
		try {
			byte[] contentBytes = content.getBytes(CHAR_ENCODING);
			byte[] keyBytes = key.getBytes(CHAR_ENCODING);
			byte[] encryptBytes = AESUtil.encrypt(contentBytes, keyBytes);
			byte[] base64Bytes = Base64.encode(encryptBytes, Base64.NO_WRAP);
			return new String(base64Bytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The key arrives as Base64; 32 key bytes are 44 padded Base64 characters. Malformed Base64
	 * makes Base64.decode throw IllegalArgumentException, which only UnsupportedEncodingException
	 * handling does not cover.
	 */
	public static String encryptWithKeyBase64(String content, String keyBase64) {
		try {
			byte[] contentBytes = content.getBytes(CHAR_ENCODING);
			byte[] keyBytes = Base64.decode(keyBase64.getBytes(), Base64.NO_WRAP);
			byte[] encryptBytes = AESUtil.encrypt(contentBytes, keyBytes);
			byte[] base64Bytes = Base64.encode(encryptBytes, Base64.NO_WRAP);
			return new String(base64Bytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Decodes first, then decrypts. Any decryption failure yields an empty array, which becomes an
	 * empty string.
	 */
	public static String decryptFromBase64(String base64String, String key) {
		try {
			byte[] original = base64String.getBytes();
			byte[] base64Bytes = Base64.decode(original, Base64.NO_WRAP);
			byte[] keyBytes = key.getBytes(CHAR_ENCODING);

			byte[] encryptBytes = AESUtil.decrypt(base64Bytes, keyBytes);

			String result = new String(encryptBytes, CHAR_ENCODING);
			return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 解密时，密钥以 Base64 形式传入，先解码后使用。
	 *
	 * @param base64Str
	 * @param keyBase64
	 * @return
	 */
	public static String decryptWithKeyBase64(String base64Str, String keyBase64) {
		try {
			byte[] original = base64Str.getBytes();
			byte[] base64Bytes = Base64.decode(original, Base64.NO_WRAP);
			byte[] keyBytes = Base64.decode(keyBase64.getBytes(), Base64.NO_WRAP);

			byte[] encryptBytes = AESUtil.decrypt(base64Bytes, keyBytes);
			String result = new String(encryptBytes, CHAR_ENCODING);
			return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Each position is a digit half the time, otherwise a letter that is upper or lower case with
	 * equal odds. So any single digit (1 in 20) is about five times as likely as any single letter
	 * (1 in 104). A len of zero or less returns an empty string.
	 */
	public static String getRandom(int len) {
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (random.nextInt(2) % 2 == 0) {
				int charInt = 'A';
				if (random.nextInt(2) % 2 == 0) {
					charInt = 'a';
				}

				r.append((char) (charInt + random.nextInt(26)));
			} else {
				r.append(Integer.toString(random.nextInt(10)));
			}
		}
		return r.toString();
	}
}
