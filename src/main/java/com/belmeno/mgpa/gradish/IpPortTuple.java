/*
 * Holds one client/server address pair with protocol and mode. parse builds it from a JSON object
 * and toJson writes it back under the same keys. parse accepts a tuple only when the server IP is
 * a dotted IPv4 address and the server port is non-negative. checkIpFormat checks the text of both
 * IPv4 and full eight-group IPv6 forms, but only its IPv4 result is used here.
 */
package com.belmeno.mgpa.gradish;

import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONObject;

public class IpPortTuple {

    String clientIp;
    int clientPort;
    String serverIp;
    int serverPort;
    int protocol;
    int mode;

    private IpPortTuple(){}

    public static IpPortTuple parse(JSONObject jsonData) {
        try {
            IpPortTuple tuple = new IpPortTuple();
            // getString and getInt throw when server_ip or server_port is missing or cannot be
            // converted; the catch below then returns null. The client fields default to "" and 0,
            // protocol to 1 and mode to 0.
            tuple.serverIp = jsonData.getString("server_ip");
            tuple.serverPort = jsonData.getInt("server_port");
            tuple.clientIp = jsonData.optString("client_ip","");
            tuple.clientPort = jsonData.optInt("client_port",0);
            tuple.protocol = jsonData.optInt("protocol", 1);
            tuple.mode = jsonData.optInt("mode", 0);

            boolean isIpV4 = isValidIpv4(tuple.serverIp);
            if(isIpV4 && tuple.serverPort >= 0) {
                return tuple;
            }else {
                LogUtil.debug("the acc tuples data is not valid, ple check ip/port: %s", jsonData.toString());
                return null;
            }
        }catch (Exception e)
        {   e.printStackTrace();
            return null;
        }
    }

    // returns 1 for ipv4, 2 for ipv6, 0 for an invalid address
    private static int checkIpFormat(String ip) {
        int len = ip.length();

        // try ipv4 ?
        int tokenStart = -1;
        int tokenEnd = ip.indexOf('.');
        if (tokenEnd >= 0) {
            for (int i=0;i<4;i++){
                tokenEnd = (i ==3)?len : ip.indexOf('.', tokenStart + 1);
                if(tokenEnd < 0) {
                    return 0;
                }

                int ln = (tokenEnd - tokenStart - 1);
                if(ln < 1 || ln > 3) {
                    return 0;
                }

                int ipseg = 0;
                for(int ii=tokenStart+1;ii<tokenEnd;ii++) {
                    char ch = ip.charAt(ii);
                    if(!Character.isDigit(ch)) {
                        return 0;
                    }
                    ipseg = 10*ipseg + (ch - '0');
                }
                if(ipseg > 255) {
                    return 0;
                }

                // 255.255.255.255, no leading '0'
                if (ipseg > 0 && ip.charAt(tokenStart + 1) == '0') {
                    // "01" is rejected here and "00" by the next check, while a lone "0" passes;
                    // "256" was already rejected by the range check.
                    return 0;
                }

                if (ipseg == 0 && ln > 1) {
                    return 0;
                }
                tokenStart = tokenEnd;
            }

            return 1;
        }

        tokenStart = -1;
        tokenEnd = -1;
        for(int i=0;i<8;i++) {
            // Exactly eight colon-separated groups of 1 to 4 hex digits, in either case, are
            // required. The "::" shorthand creates an empty group and fails, so "::1" gives 0
            // while "2001:db8:0:0:0:0:0:1" gives 2.
            tokenEnd = (i == 7) ? len : ip.indexOf(':', tokenStart + 1);
            if(tokenEnd < 0) {
                return 0;
            }

            int ln = (tokenEnd - tokenStart - 1);
            if(ln < 1 || ln > 4) {
                return 0;
            }

            for(int ii=tokenStart+1;ii<tokenEnd;ii++) {
                char ch = ip.charAt(ii);
                if(!Character.isDigit(ch) && !('a' <= Character.toLowerCase(ch) && Character.toLowerCase(ch) <= 'f')) {
                    return 0;
                }
            }

            tokenStart = tokenEnd;
        }


        return 2;
    }

    public JSONObject toJson() {
        try {
            JSONObject tupleJson = new JSONObject();
            if(TextUtils.isEmpty(clientIp)){
                // A null or empty client IP is filled with the current Wi-Fi IP when the tuple is
                // serialized, not when it is parsed. Any exception makes toJson return null.
                tupleJson.put("client_ip", NetworkAddressUtil.getWifiIp());
            }else {
                tupleJson.put("client_ip", clientIp);
            }
            tupleJson.put("client_port", clientPort);
            tupleJson.put("server_ip", serverIp);
            tupleJson.put("server_port", serverPort);
            tupleJson.put("protocol", protocol);
            tupleJson.put("mode", mode);

            return tupleJson;
        }catch (Exception e){
            return null;
        }
    }

    private static boolean isValidIpv4(String ip){
        return checkIpFormat(ip) == 1;
    }
}
