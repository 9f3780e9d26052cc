package com.dalvolin.common.accel;

import android.text.TextUtils;

import com.dalvolin.common.IoUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 描述了HTTP界面的位置 */
public class HttpEndpoint {

    public final String scheme;  // 协议，http或https
    public final String host;
    public final int port;  // 端口号，-1表示用标准HTTP端口，不用显示出来

    public HttpEndpoint(String scheme, String host, int port) {
        // A null or empty scheme falls back to "http". The scheme's case is kept, so "HTTPS" and
        // "https" are not equal.
        this.scheme = TextUtils.isEmpty(scheme) ? "http" : scheme;
        this.host = host;
        this.port = port;
    }

    /**
     * 从字符串解析出HttpEndpoint对象
     *
     * @param text 要解析的字符串
     * @return 返回HttpEndpoint，如果解析失败，返回null
     */
    public static HttpEndpoint parse(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        Matcher matcher = Pattern.compile("^(https?)://([^/:?]+)(?::(\\d{1,5}))?/?", Pattern.CASE_INSENSITIVE).matcher(text);
        if (!matcher.find()) {
            return null;
        }
        String host = matcher.group(2);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        String portText = matcher.group(3);
        // With no port in the text, port is -1. The regex limits the port to 5 digits, so parseInt
        // cannot overflow.
        int port = (portText != null) ? Integer.parseInt(portText) : -1;
        // Rejects port 0 and anything above 65535, such as "99999", by returning null.
        if (port != -1 && !(port > 0 && port < 65536)) {
            return null;
        }
        return new HttpEndpoint(matcher.group(1), host, port);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof HttpEndpoint)) {
            return false;
        }
        HttpEndpoint that = (HttpEndpoint) other;
        return this.port == that.port && IoUtils.isEqual((Object) this.host, (Object) that.host) && IoUtils.isEqual((Object) this.scheme, (Object) that.scheme);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(64 + scheme.length() + host.length());
        result.append(scheme).append("://").append(host);
        if (this.port >= 0) {
            result.append(':').append(port);
        }
        return result.toString();
    }
}
