package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Plain HTTP(S) requests with JSON bodies. get and post return the body of a 2xx reply and null on
 * any failure.
 */
public class HttpUtil {
    private int mConnectTimeout = ConfigConsts.MAX_HTTPSTIME;
    private int mReadTimeout = ConfigConsts.MAX_HTTPSTIME;

    public void setmConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setmReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public String get(String url) {
        return request(url, null).get("respData");
    }

    public String post(String url, String body) {
        return request(url, body).get("respData");
    }

    /**
     * Returns "respData" (the body, or null) and "httpCode" ("-1" when no reply came).
     */
    public HashMap<String, String> postWithCode(String url, String body) {
        return request(url, body);
    }

    private HashMap<String, String> request(String address, String body) {
        HashMap<String, String> ret = new HashMap<>();
        ret.put("respData", null);
        ret.put("httpCode", "-1");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            ret.put("httpCode", String.valueOf(code));
            if (code >= 200 && code < 300) {
                ret.put("respData", readAll(connection.getInputStream()));
            } else {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("http %s failed, code:%d", address, code));
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("http %s failed:%s", address, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ret;
    }

    static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        }
    }
}
