package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches the cloud config from the SDK server (the domain of the local SDK config unless
 * setServerUrl chose another) on the SDK thread, and hands the answer to the callback.
 */
public class CloudConfigDownloader {
    public enum DownloadSource {
        CloudContrl("/cloud/config");

        private final String path;

        DownloadSource(String path) {
            this.path = path;
        }
    }

    private static volatile String serverUrl = null;
    private final DownloadSource source;

    public CloudConfigDownloader(DownloadSource source) {
        this.source = source;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * The server base URL, also the base of the report URLs.
     */
    public static String getReportContext() {
        String url = serverUrl;
        return StringUtil.isEmpty(url) ? ServerEnv.Release.getUrl() : url;
    }

    public void download(final DownloadCallback callback) {
        MessageDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String base = getReportContext();
                if (StringUtil.isEmpty(base)) {
                    LogUtil.error("no sdk server domain is configured.");
                    callback.onDownloaded(DownloadResult.VMP_NETWORK_ERROR, null);
                    return;
                }
                String response;
                try {
                    JSONObject request = new JSONObject();
                    request.put("package", AppUtil.getGamePackageName());
                    request.put("app_version", AppUtil.getAPPVersionName());
                    request.put("sdk_version", "4.2.0.4");
                    request.put("manufacturer", DeviceUtil.getProductManufacture());
                    request.put("model", DeviceUtil.getProductModel());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    response = HttpsUtil.post(base + source.path, request.toString(), headers);
                } catch (Exception e) {
                    LogUtil.error("download cloud config failed: " + e.getMessage());
                    callback.onDownloaded(DownloadResult.VMP_NETWORK_ERROR, null);
                    return;
                }
                callback.onDownloaded(DownloadResult.VMP_SUCCESS, response);
            }
        });
    }
}
