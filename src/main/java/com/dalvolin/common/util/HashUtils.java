package com.dalvolin.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for hashing data
 */
public class HashUtils {

    /**
     * Hashes the given data using the specified algorithm
     * @param algorithm The hashing algorithm to use
     * @param data The data to hash
     * @return The hashed data
     * @throws NoSuchAlgorithmException If the specified algorithm is not available
     */
    public static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        // A null data array throws from MessageDigest; an empty one gives the digest of zero
        // bytes.
        return messageDigest.digest(data);
    }

    /**
     * Hashes the given data using MD5
     * @param data The data to hash
     * @return The hashed data
     * @throws NoSuchAlgorithmException If MD5 is not available
     */
    public static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
        // Gives a 16-byte result.
        return digest("MD5", data);
    }
}
