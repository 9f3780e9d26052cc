package com.belmeno.tgpatask.transceivertool.util;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class CosSigUtil {

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /** 32 lower-case hex digits, or "" if MD5 is unavailable. */
    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
