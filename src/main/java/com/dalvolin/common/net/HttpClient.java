package com.dalvolin.common.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 基于HttpURLConnection的HTTP客户端
 */
public class HttpClient {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    public enum ContentType {
        JSON("application/json; charset=utf-8");

        public final String value;

        ContentType(String value) {
            this.value = value;
        }
    }

    /**
     * 服务器响应
     */
    public static class Response {

        public final int statusCode;
        public final byte[] body;

        public Response(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        @Override
        public String toString() {
            return "Response{statusCode=" + statusCode
                    + ", body=" + (body == null ? "null" : new String(body, StandardCharsets.UTF_8)) + '}';
        }
    }

    private final int connectTimeout;
    private final int readTimeout;

    public HttpClient(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * 打开连接并设置方法、超时和Content-Type；此时尚未发出请求，调用者还可以添加请求头
     */
    public HttpURLConnection connect(URL url, HttpMethod method, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method.name());
        conn.setUseCaches(false);
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        return conn;
    }

    /**
     * 不带请求体，发出请求并读取响应
     */
    public static Response readResponse(HttpURLConnection conn) throws IOException {
        return readResponse(conn, null);
    }

    /**
     * 写入请求体（可为null），发出请求并读取响应
     */
    public static Response readResponse(HttpURLConnection conn, byte[] body) throws IOException {
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int statusCode = conn.getResponseCode();
            InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Response(statusCode, readAll(in));
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
