package com.rallaria.pandora.srp.util;

import java.security.MessageDigest;

public class SecurityUtil {
    /** MD5 of the bytes as 32 lowercase hex digits, or "" when MD5 is unavailable. */
    public static String encrypt(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
