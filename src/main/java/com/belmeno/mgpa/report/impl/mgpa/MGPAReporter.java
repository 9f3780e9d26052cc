/*
 * Sends event reports to a server as an envelope holding the event name, an RSA-encrypted session
 * AES key, and the event map encrypted with that key and Base64-encoded. init must run first. It
 * builds both report URLs from the base URL and creates the session key, which every later report
 * shares through static fields. report queues a ReportTask on the ReporterHandlerThread scheduler;
 * the task posts to the v1 URL and reschedules itself on failure. reportSync posts on the calling
 * thread to the v2 URL and returns the outcome. Either path counts a response as success only when
 * its JSON has ret equal to 0.
 */
package com.belmeno.mgpa.report.impl.mgpa;

import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.RSAUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MGPAReporter {
    //http
    public static final String URL_DEFAULT_REPORT = "/stat/log_report";
    public static final String URL_DEFAULT_REPORT_V2 = "/stat_v2/log_report";

    // URL
    private static String REPORT_URL = "";
    private  static String REPORT_URL_V2 = "";

    // AES KEY for data
    private static String sAESKey = "";

    // RSA PUBLIC KEY for AES_key_encrypted, base64 encoded
    private static final String sRSAPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";

    // sAESKey encrypted with sRSAPublicKey
    private static String sEncodeAESKey = "";

    /**
     * The URLs are assigned before the try block, so they are set even when key generation or RSA
     * encryption throws. In that case both keys keep their previous values and the error is only
     * printed.
     */
    public static void init(String baseUrl) {
        REPORT_URL = baseUrl + URL_DEFAULT_REPORT;
        REPORT_URL_V2 = baseUrl + URL_DEFAULT_REPORT_V2;
        try {
            sAESKey = AESUtil.getRandom(32);
            sEncodeAESKey = RSAUtil.encrypt(sAESKey, sRSAPublicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 封装上报的JSON
     */
    public static String prepareReportJson(String event_name, HashMap<String, String> event_data) throws JSONException {
        // Only the event map is encrypted. event_name goes out in plain text beside the
        // RSA-wrapped AES key, so a holder of the matching private key can unwrap the AES key and
        // decrypt the data.
        JSONObject json = new JSONObject();
        String data_str = new JSONObject(event_data).toString();
        LogUtil.debug(" event_name: [%s], event_data: %s", event_name, data_str);
        json.put("event_name", event_name);
        json.put("encrypted_key", sEncodeAESKey);
        json.put("encrypted_data", AESUtil.encryptToBase64(data_str, sAESKey));
        return json.toString();
    }

    /**
     * 上报event_data
     */
    public static void report(String event_name, HashMap<String, String> event_data) {
        // Returns at once. The task runs later on the scheduler thread, and its result is only
        // logged, never handed back to the caller.
        MGPAReporter.ReportTask task = new MGPAReporter.ReportTask(event_name, event_data);
        ReporterHandlerThread.getDefault().runInScheduler(task);
    }

    /**
     * 同步上报数据
     */
    public static boolean reportSync(String event_name, HashMap<String, String> event_data) {
        String eventName = event_name;
        try {
            // Synchronous reports use the v2 endpoint, unlike ReportTask, which posts to
            // REPORT_URL.
            String urlString = REPORT_URL_V2;

            String jsonString = prepareReportJson(event_name, event_data);

            LogUtil.debug("url: %s , EventName: [%s], report data: %s.", urlString, eventName, jsonString);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("accept", "application/json");
            String response = HttpsUtil.post(urlString, jsonString, headers);

            // An empty or non-JSON response makes this constructor throw, and the catch below
            // turns that into false.
            JSONObject obj = new JSONObject(response);
            if (obj.has("ret") && obj.getInt("ret") == 0) {
                LogUtil.debug(" EventName: [%s], report success.", event_name);
                return true;
            } else {
                LogUtil.debug(" EventName: [%s], report fail, msg: %s", event_name, response);
                return false;
            }
        } catch (Throwable e) {
            LogUtil.error(" EventName: [%s], report exception, msg: %s", eventName, e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 上报Task
     */
    private static class ReportTask implements Runnable {
        public static final String TAG = "[MGPA_Report]|[MGPAReporter]: ";
        /**
         * Delay passed to runInSchedulerDelay between attempts: 1000 * 5 = 5000.
         */
        public static final int RETRY_GAP = 1000 * 5;
        private final String mEventName;
        private final HashMap<String, String> mEventData;
        /**
         * The same task object is rescheduled for each retry, so these fields carry state across
         * runs. volatile and AtomicInteger keep that state visible when runs land on different
         * threads.
         */
        private volatile boolean mIsReportSuccess = false;              // 是否上报成功
        private final AtomicInteger mTryTimes = new AtomicInteger(0);   // 尝试上报次数

        public ReportTask(String event_name, HashMap<String, String> event_data) {
            mEventName = event_name;
            mEventData = event_data;
        }

        /**
         * AES加密数据
         */
        public String encryptData(HashMap<String, String> event_data) {
            String data_str = new JSONObject(event_data).toString();
            LogUtil.debug(TAG + " event_name: [%s], event_data: %s", mEventName, data_str);
            return AESUtil.encryptToBase64(data_str, sAESKey);
        }

        @Override
        public void run() {
            // Every return below still passes through the finally block. A task with a null name
            // or map is therefore also counted and rescheduled until the count reaches 3.
            try {
                // 条件判断
                if (mEventName == null || mEventData == null) {
                    LogUtil.error(TAG + " report failed! ple check event_name/event_data!");
                    return;
                }
                if (mIsReportSuccess) {
                    LogUtil.debug(TAG + "%s already report success, skip it.", mEventName);
                    return;
                }
                // Guards reruns beyond the limit; with the finally logic a task normally makes at
                // most three posts.
                if (mTryTimes.get() >= 3) {
                    LogUtil.debug(TAG + "%s already try report 3 times, skip it.", mEventName);
                    return;
                }

                HashMap<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json");
                header.put("accept", "application/json");

                // 加密数据
                String encrypted_data = encryptData(mEventData);

                // 封装json
                JSONObject json = new JSONObject();
                json.put("event_name", mEventName);
                json.put("encrypted_key", sEncodeAESKey);
                json.put("encrypted_data", encrypted_data);
                String json_str = json.toString();

                // 上报数据
                String response = HttpsUtil.post(REPORT_URL, json_str, header);

                // 上报结果解析
                JSONObject obj = new JSONObject(response);
                // Only ret == 0 marks success. A missing ret or any other value leaves the flag
                // false, so the finally block retries.
                if (obj.has("ret") && obj.getInt("ret") == 0) {
                    mIsReportSuccess = true;
                    LogUtil.debug(TAG + " EventName: [%s], report success.", mEventName);
                } else {
                    LogUtil.debug(TAG + " EventName: [%s], report fail, msg: %s", mEventName, response);
                }
            } catch (Throwable e) {
                LogUtil.error(TAG + " EventName: [%s], report fail, msg: %s", mEventName, e.getMessage());
            } finally {
                // 判断是否重试
                if (!mIsReportSuccess && mTryTimes.incrementAndGet() < 3) {
                    // Count after each failure: at 1 and 2 the task is rescheduled after
                    // RETRY_GAP. The third failure makes it 3 and the task stops, giving three
                    // posts at most.
                    LogUtil.debug(TAG + "[ReportTask|run]: retry times: %d", mTryTimes.get());
                    ReporterHandlerThread.getDefault().runInSchedulerDelay(this, RETRY_GAP);
                }
            }
        }
    }
}
