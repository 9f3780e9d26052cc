/*
 * Converts text to and from encrypted string form in two ways: through NativeDns.cryptDnsPayload
 * with CodecUtils encoding, and through AesUtils with a key derived from keyStr and ivStr, carried
 * as URL-encoded Base64. Each method returns an empty string for empty input or on any exception,
 * so an empty result cannot tell a failure apart from empty input.
 */
package com.jalnovel.oversea.httpdns;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public final class AesCipherUtils {
    /**
     * Decodes cipherText with CodecUtils, runs the native routine in mode 0 and reads the bytes as
     * UTF-8; a null native result also gives "".
     */
    public static String decryptText(String cipherText,String key) {
        if (!TextUtils.isEmpty(cipherText) && !TextUtils.isEmpty(key)) {
            try {
                byte[] encrypted= CodecUtils.decodeToBytes(cipherText);
                byte[] decrypted=NativeDns.cryptDnsPayload(encrypted,key,0x0);
                if (decrypted==null){
                    return "";
                }else {
                     return new String(decrypted, Charset.forName("UTF-8"));
                }
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    @SuppressLint("TrulyRandom")
    public static String encryptText(String plainText,String key) {
        if (!TextUtils.isEmpty(plainText) && !TextUtils.isEmpty(key)) {
           try{
               // Mirrors decryptText: the UTF-8 bytes go through the native routine in mode 1,
               // then through CodecUtils encoding.
               byte[] encoded=NativeDns.cryptDnsPayload(plainText.getBytes("utf-8"),key,0x1);
               return  CodecUtils.encodeToString(encoded);
           }catch (Exception e){
               return "";
           }
        }else {
            return "";
        }
    }

    /**
     * Only payload and ivStr are checked for emptiness; a null keyStr fails inside the try, which
     * logs the error and returns "".
     */
    public static String decryptWithAes(String payload,String keyStr,String ivStr) {
        if (!TextUtils.isEmpty(payload) && !TextUtils.isEmpty(ivStr)) {
            try {
                byte[] aesKey = CodecUtils.hash(keyStr.getBytes());
                // The working key string is the Base64 of AesUtils.encrypt applied to the keyStr
                // hash and ivStr, trimmed of the newline that Base64.DEFAULT appends;
                // encryptWithAes derives it the same way, so both sides use the same key string.
                String keyEncrypted =Base64.encodeToString(AesUtils.encrypt(aesKey,ivStr),Base64.DEFAULT).trim();
                // Undoes the outer layers of encryptWithAes in reverse order: URL decoding first,
                // then Base64.
                String ivDecoded = URLDecoder.decode(payload, "UTF-8");
                byte[] payloadBytes = Base64.decode(ivDecoded, Base64.DEFAULT);
                byte[] decrypted = AesUtils.decrypt(payloadBytes,keyEncrypted);
                return new String(decrypted);
            } catch (Exception e) {
                DnsLog.e("decryptWithAes error:"+e);
                return "";
            }
        } else {
            return "";
        }
    }

    public static String encryptWithAes( String payload,String keyStr,String ivStr) {
        if (!TextUtils.isEmpty(payload) && !TextUtils.isEmpty(ivStr)) {
            try {
                byte[] aesKey = CodecUtils.hash(keyStr.getBytes());
                String keyEncrypted = Base64.encodeToString(AesUtils.encrypt(aesKey,ivStr), Base64.DEFAULT).trim();
                byte[] payloadBytes = AesUtils.encrypt(payload,keyEncrypted);
                String ivEncoded = Base64.encodeToString(payloadBytes, Base64.DEFAULT).trim();
                // URL encoding keeps the Base64 characters +, / and = intact when the text travels
                // in a URL or form.
                return URLEncoder.encode(ivEncoded, "UTF-8");
            } catch (Exception e) {
                DnsLog.e("encryptWithAes error:"+e);
                return "";
            }
        }  else {
            return "";
        }
    }
}
