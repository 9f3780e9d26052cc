package com.jalnovel.oversea.httpdns.cloud;

import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * 海外控制服务: 保存其地址、token 与包名, 并向它获取 HttpDns 服务器列表 (JSON 数组)。
 * 获取到的列表保留在内存中, 任何设置变化后重新获取。
 */
public final class OverseaCloud {

    private static String sPackageName = "";
    private static boolean sCloudCtlBackupOpen = false;
    private static String sCloudIp = "";
    private static String sCloudIpv6 = "";
    private static String sToken = "";
    private static String sServerList = null;

    public static synchronized void setOverseaPackageName(String packageName) {
        sPackageName = packageName == null ? "" : packageName;
        sServerList = null;
    }

    public static synchronized void setCloudCtlBackupOpen(boolean open) {
        sCloudCtlBackupOpen = open;
    }

    public static synchronized boolean isCloudCtlBackupOpen() {
        return sCloudCtlBackupOpen;
    }

    public static synchronized void setOverseaCloudCtlIp(String ip, String ipv6) {
        sCloudIp = ip == null ? "" : ip.trim();
        sCloudIpv6 = ipv6 == null ? "" : ipv6.trim();
        sServerList = null;
    }

    public static synchronized void setOverseaToken(String token) {
        sToken = token == null ? "" : token;
        sServerList = null;
    }

    /**
     * @return the list fetched last, or null before a fetch succeeded with the current settings
     */
    public static synchronized String getServerList() {
        return sServerList;
    }

    /**
     * Asks the control service for the server list: GET https://host/config?appid=&bundle=&token=,
     * answered with a JSON array of server configs.
     *
     * @return the list, or "" when no address is set or the request failed
     */
    public static synchronized String fetchServerList(String appId, int timeoutMs) {
        String host = !TextUtils.isEmpty(sCloudIp) ? sCloudIp
                : (!TextUtils.isEmpty(sCloudIpv6) ? "[" + sCloudIpv6 + "]" : "");
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        HttpURLConnection connection = null;
        try {
            String url = String.format(Locale.US, "https://%s/config?appid=%s&bundle=%s&token=%s", host,
                    URLEncoder.encode(appId == null ? "" : appId, "UTF-8"),
                    URLEncoder.encode(sPackageName, "UTF-8"), URLEncoder.encode(sToken, "UTF-8"));
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DnsLog.w("Oversea cloud answered %d", connection.getResponseCode());
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            sServerList = out.toString("UTF-8").trim();
            return sServerList;
        } catch (Exception e) {
            DnsLog.w(e, "Fetch server list from oversea cloud failed");
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
