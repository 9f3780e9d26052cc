package com.dalvolin.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * This class contains utility functions for parsing JSON Web Tokens (JWT).
 */
public class JwtUtils {

    /**
     * Decodes the payload of a JSON Web Token (JWT).
     *
     * @param jwt The JWT to be decoded.
     * @return The decoded payload as a string, or null if decoding fails.
     */
    public static String decodePayload(String jwt) {
        if (jwt != null) {
            // A JWT is header.payload.signature; only the second piece is decoded, and the
            // signature is not checked.
            String[] pieces = jwt.split("\\.");
            if (pieces.length > 1) {
                return decodeBase64Utf8(pieces[1]);
            }
        }
        return null;
    }

    /**
     * Decodes a base64-encoded string using UTF-8 charset.
     *
     * @param base64 The base64-encoded string to be decoded.
     * @return The decoded string, or null if decoding fails.
     */
    static String decodeBase64Utf8(String base64) {
        try {
            // URL_SAFE accepts "-" and "_" in place of "+" and "/"; bad input throws
            // IllegalArgumentException, which gives null.
            byte[] bytes = Base64.decode(base64, Base64.URL_SAFE);
            return bytesToUtf8(bytes);
        } catch (RuntimeException t) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String bytesToUtf8(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "UTF-8");
    }
}
