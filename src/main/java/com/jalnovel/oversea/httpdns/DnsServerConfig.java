/*
 * Describes one DNS server entry that is read from and written to JSON in two layouts. The plain
 * layout uses the keys ip, id and t. The secure layout uses sip, id, proto, enc, cert, v6 and a
 * token key. In the secure layout the token goes into one of four fields chosen by protocol and
 * encryption, and getToken reads back from the field chosen the same way.
 */
package com.jalnovel.oversea.httpdns;

import org.json.JSONObject;

public final class DnsServerConfig {

    public boolean ipv6 = false;
    public boolean secure = false;
    public String protocol = "http";
    public String ip = "";
    public String id = "";
    public String encryption = "des";
    public String httpDesToken = "";
    public String httpAesToken = "";
    public String httpsAesToken = "";
    public String httpsDesToken = "";
    public String cert = "pass";

    /**
     * Returns null for null input or malformed JSON, and missing keys become empty strings. The
     * token always lands in httpDesToken, while protocol and encryption keep their defaults http
     * and des, so getToken returns that token.
     */
    public static DnsServerConfig parseHttpConfig(String config) {
        if (config == null) {
            return null;
        }

        try {
            JSONObject jObj = new JSONObject(config);
            DnsServerConfig serverConfig = new DnsServerConfig();
            serverConfig.ip = jObj.optString("ip", "");
            serverConfig.id = jObj.optString("id", "");
            serverConfig.httpDesToken = jObj.optString("t", "");
            return serverConfig;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing proto or enc becomes an empty string, and then no token field is filled. The token
     * key is t for http and st for https. v6 counts as true only for the exact string "1".
     */
    public static DnsServerConfig parseSecureConfig(String config) {
        if (config == null) {
            return null;
        }

        try {
            JSONObject jObj = new JSONObject(config);
            DnsServerConfig serverConfig = new DnsServerConfig();
            serverConfig.secure = true;
            serverConfig.ip = jObj.optString("sip", "");
            serverConfig.id = jObj.optString("id", "");
            serverConfig.protocol = jObj.optString("proto", "");
            serverConfig.encryption = jObj.optString("enc", "");
            serverConfig.cert = jObj.optString("cert", "");
            serverConfig.ipv6 = "1".equals(jObj.optString("v6", "0"));

            if (serverConfig.protocol.equals("http")) {
                if (serverConfig.encryption.equals("aes")) {
                    serverConfig.httpAesToken = jObj.optString("t", "");
                }
                else if (serverConfig.encryption.equals("des")) {
                    serverConfig.httpDesToken = jObj.optString("t", "");
                }
            }
            else if (serverConfig.protocol.equals("https")) {
                if (serverConfig.encryption.equals("aes")) {
                    serverConfig.httpsAesToken = jObj.optString("st", "");
                }
                else if (serverConfig.encryption.equals("des")) {
                    serverConfig.httpsDesToken = jObj.optString("st", "");
                }
            }
            return serverConfig;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Chooses the layout from the secure flag; cert and token are written only when contain_token
     * is true. Any JSON error yields an empty string instead of an exception.
     */
    public String toJson(boolean contain_token) {
        JSONObject jObj = new JSONObject();
        try {
            if (isSecure()) {
                jObj.put("sip", ip);
                jObj.put("id", id);
                jObj.put("enc", encryption);
                jObj.put("proto", protocol);
                jObj.put("v6", "false");

                if (contain_token) {
                    jObj.put("cert", cert);
                    jObj.put(protocol.equals("http") ? "t" : "st", getToken());
                }
            }
            else {
                jObj.put("ip", ip);
                jObj.put("id", id);

                if (contain_token) {
                    jObj.put("t", httpDesToken);
                }
            }
            return jObj.toString();
        }
        catch (Exception e) {
            return "";
        }
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Selects among the four token fields by protocol first and then by encryption. Any other
     * combination, such as an empty protocol from parsing, returns an empty string.
     */
    public String getToken() {
        String token = "";
        if (protocol.equals("http")) {
            if (encryption.equals("aes")) {
                token = httpAesToken;
            }
            else if (encryption.equals("des")) {
                token = httpDesToken;
            }
        }
        else if (protocol.equals("https")) {
            if (encryption.equals("aes")) {
                token = httpsAesToken;
            }
            else if (encryption.equals("des")) {
                token = httpsDesToken;
            }
        }
        return token;
    }
}
