package com.jalnovel.oversea.httpdns.plugin;

import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.CodecUtils;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.cloud.OverseaCloud;
import com.jalnovel.oversea.httpdns.core.config.ConfigManager;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlConfigs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 生成本次解析使用的 HttpDns 服务器列表。来源依次为: 远程配置 "hdk" (FROM_LOCAL),
 * 控制服务已获取的列表 (FROM_CACHE), 向控制服务获取 (FROM_CLOUD, 同时写入 filePath),
 * 获取失败时上次写入的文件 (FROM_FILE)。都没有时列表为空 (FROM_NONE)。
 */
public final class HttpUrlConfigsCreator {

    public static HttpUrlConfigs createOverseaConfigs(String appId, int timeoutMs, String filePath) {
        String hdk = ConfigManager.getDnsHdk();
        if (!TextUtils.isEmpty(hdk)) {
            return HttpUrlConfigs.fromJson(HttpUrlConfigs.FROM_LOCAL, hash(hdk), hdk);
        }
        if (!OverseaCloud.isCloudCtlBackupOpen()) {
            return new HttpUrlConfigs(HttpUrlConfigs.FROM_NONE, "");
        }

        String json = OverseaCloud.getServerList();
        if (!TextUtils.isEmpty(json)) {
            return HttpUrlConfigs.fromOverseaJson(HttpUrlConfigs.FROM_CACHE, hash(json), json, 0);
        }

        long startMs = System.currentTimeMillis();
        json = OverseaCloud.fetchServerList(appId, timeoutMs);
        int costMs = (int) (System.currentTimeMillis() - startMs);
        File file = new File(filePath);
        if (!TextUtils.isEmpty(json)) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.getBytes("UTF-8"));
            } catch (Exception e) {
                DnsLog.w(e, "Save oversea configs failed");
            }
            return HttpUrlConfigs.fromOverseaJson(HttpUrlConfigs.FROM_CLOUD, hash(json), json, costMs);
        }

        if (file.isFile()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                json = new String(data, "UTF-8");
                return HttpUrlConfigs.fromOverseaJson(HttpUrlConfigs.FROM_FILE, hash(json), json, costMs);
            } catch (Exception e) {
                DnsLog.w(e, "Read oversea configs failed");
            }
        }
        return new HttpUrlConfigs(HttpUrlConfigs.FROM_NONE, "", costMs);
    }

    private static String hash(String json) {
        try {
            return CodecUtils.encodeToString(CodecUtils.hash(json.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }
}
