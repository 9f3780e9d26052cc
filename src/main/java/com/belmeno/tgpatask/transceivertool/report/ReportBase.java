package com.belmeno.tgpatask.transceivertool.report;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 结果上报: events go to the configured host (task/report_data) on one background thread, in the
 * order they are reported; result files go to cloud storage (upload2Cos).
 */
public class ReportBase {
    private static final ReportBase instance = new ReportBase();
    private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    private String model = Build.MODEL;

    private ReportBase() {
    }

    public static ReportBase getInstance() {
        return instance;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The body is the event's fields, its name under "event" and the device fields a custom pipe
     * request carries. A copy of the map is sent, so callers may reuse theirs.
     */
    public static void report(final String event, HashMap<String, String> data) {
        final HashMap<String, String> fields = new HashMap<>(data);
        fields.put("event", event);
        reportExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = new CustomPipeReq(fields).generatePostParam();
                    String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
                            ConfigConsts.SIMPLE_REPORT_DATA_TGPA);
                    if (body == null || new HttpUtil().post(url, body) == null) {
                        LogUtil.e(ConfigConsts.LOG_TAG, "report " + event + " failed");
                    }
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "report " + event + " exception:" + e.toString());
                }
            }
        });
    }

    /**
     * PUTs the file to https://url/destName, authorised by authCode. The one method the tasks name,
     * tdm-binary, sends the file as the raw body. Returns SUCCESS on a 2xx reply,
     * ERROR_HTTP_RESP_NULL when no reply came (the caller may retry), ERROR_HTTP_RESP_ERROR on any
     * other reply and ERROR_SYSTEM_IO when the file cannot be read.
     */
    public int upload2Cos(String zipPath, String destName, String url, String authCode, String method) {
        File file = new File(zipPath);
        if (!file.isFile()) {
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(String.format("https://%s/%s", url, destName)).openConnection();
            connection.setConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
            connection.setReadTimeout(ConfigConsts.MAX_HTTPSTIME * 10);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Authorization", authCode);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            int code = connection.getResponseCode();
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("upload %s by %s, http code:%d", destName, method, code));
            return (code >= 200 && code < 300) ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_HTTP_RESP_ERROR.getKey();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "upload2Cos failed:" + e.toString());
            return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
