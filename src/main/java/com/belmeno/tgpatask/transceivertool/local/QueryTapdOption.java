/*
 * Runs the "query_tapd_option" local task by checking that an app context exists, queuing a
 * runnable on a cached thread pool and returning at once, so the caller only sees setup errors
 * synchronously. The runnable nests the task parameters in JSON and AES-encrypts them with a fresh
 * random 32-character key, which is itself RSA-encrypted. It posts the result to the configured
 * host, making up to three attempts one second apart. It then records a result code and
 * description, may show a toast on the main thread, and passes a JSON summary to the callback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.RSAUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTapdOption implements ILocalTask {
    @Override
    public int checkParam(HashMap<String,String> reqParam) {
        if (null == TransceiverManager.getInstance().getAppContext()) {
            LogUtil.e(ConfigConsts.LOG_TAG,"please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int exceuteLocalTask(final LocalTaskParam request,
                                final String taskUuId,
                                final VmpCallback customPipeCallback) {

        // Only this context check happens before queuing; network and server failures reach the
        // caller later through the callback, never through this return value.
        int checkResult = checkParam(request.param);
        if (checkResult != ErrorCode.SUCCESS.getKey()) {
            return checkResult;
        }

        // The host from the base config is inserted as is, with no scheme or path added beyond the
        // fixed endpoint.
        String urlPath = String.format("https://%s/%s",
                TransceiverManager.getInstance().getBaseConfig().getHost(),
                "task/query_tapd_option");

        // Work leaves the calling thread here, so SUCCESS below means only that the task was
        // queued, not that any request was sent.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new AsyncTask(urlPath,
                request,
                taskUuId,
                customPipeCallback));

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Carries one task's inputs, its outcome and its callback. run writes responseData and
     * taskExecuteResult, and the reporting step reads them.
     */
    private static class AsyncTask implements Runnable {
        private String urlPath;
        private LocalTaskParam localParam;
        /**
         * Stays null unless a response had code 0; reporting uses null to choose between the
         * server payload and an error-only payload.
         */
        private String responseData;
        private String uuid;

        private long taskExecuteTime = 0L; // 任务执行总耗时
        /**
         * Reused across retries; each attempt overwrites both keys with freshly encrypted values.
         */
        private HashMap<String, String> paramEncrypt = new HashMap<>();
        private VmpCallback customPipeCallback;
        private LocalTaskResult taskExecuteResult;

        public AsyncTask(String path, LocalTaskParam param, String taskUuId, VmpCallback callback) {
            this.urlPath = path;
            this.localParam = param;
            this.uuid = taskUuId;
            this.customPipeCallback = callback;
        }

        /**
         * Each call makes a new random key, so a retry sends a differently encrypted body. The app
         * package id and the task data go into one object, which is AES-encrypted to Base64. The
         * key is RSA-encrypted with the public key. Returns the raw response body, or null if the
         * form body can't be built. Exceptions propagate to run's per-attempt handler.
         */
        private String getDataFromServer() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
            JSONObject localTaskParam = new JSONObject(this.localParam.param);
            JSONObject dataJson = new JSONObject();
            dataJson.put("param", localTaskParam);
            dataJson.put("cmd", this.localParam.cmd);
            dataJson.put("type", this.localParam.type);
            dataJson.put("name", this.localParam.name);

            JSONObject param = new JSONObject();
            param.put("appid", AppUtil.getGamePackageName());
            // dataJson is embedded as a string, not a nested object, so the receiver must parse it
            // a second time.
            param.put("param", dataJson.toString());
            String randomStringKey = prepareReportKey();
            String pbkKey = getPubKey();
            String RSAResult = RSAUtil.encrypt(randomStringKey, pbkKey);
            String AESResult = AESUtil.encryptToBase64(param.toString(), randomStringKey);
            this.paramEncrypt.put("encrypted_key", RSAResult);
            this.paramEncrypt.put("event_data", AESResult);

            CustomPipeReq req = new CustomPipeReq(this.paramEncrypt);
            String requestData = req.generatePostParam();
            // run replaces this result after the loop; what it acts on is the null return, which
            // it treats like an empty response.
            if (null == requestData) {
                LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                this.taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }

            LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data: %s", requestData));
            HttpUtil httpRequest = new HttpUtil();
            httpRequest.setmConnectTimeout(1000);
            httpRequest.setmReadTimeout(3000);

            return httpRequest.post(this.urlPath, requestData);
        }
        /**
         * Returns the encoded RSA public key given to RSAUtil.encrypt to wrap the per-request AES
         * key.
         */
        private static String getPubKey() {
            return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
        }
        /**
         * Picks 32 characters from 36 (digits and lowercase letters) with SecureRandom, giving
         * 36^32 possible keys; AESUtil receives this string as the key.
         */
        private static String prepareReportKey() {
            Random rdm = new SecureRandom();
            String str="0123456789abcdefghijklmnopqrstuvwxyz";
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                key.append(str.charAt(rdm.nextInt(str.length())));
            }
            return key.toString();
        }
        /**
         * Builds {"localTaskApi": {data, code, msg, param, cmd}}. With no responseData, data holds
         * only the error code under "result". Otherwise the stored server string is parsed as a
         * JSON object, so a non-object value throws and the report is logged and dropped.
         */
        private void reportTaskExecuteResult2Game() {
            try {
                JSONObject jsonData = new JSONObject();
                JSONObject taskResult = new JSONObject();

                // The toast is posted asynchronously before the callback and appears only when the
                // control config enables it.
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) { // 显示任务结果
                    showTaskExecuteResultByToast(this.taskExecuteResult);
                }
                if (null == responseData) {
                    JSONObject temDataJson = new JSONObject();
                    temDataJson.put("result", taskExecuteResult.errorCode.getKeyStr());
                    taskResult.put("data", temDataJson);
                } else {
                    JSONObject responseDataJson = new JSONObject(responseData);
                    taskResult.put("data", responseDataJson);
                }
                // code and msg come from taskExecuteResult, so run must set it first; any
                // exception here is caught below and no callback is sent.
                taskResult.put("code", taskExecuteResult.errorCode.getKeyStr());
                taskResult.put("msg", taskExecuteResult.errorDesc);
                taskResult.put("param", LocalTaskParam.generateJsonStr(this.localParam));
                taskResult.put("cmd", localParam.cmd);

                jsonData.put("localTaskApi", taskResult);
                Log.i(ConfigConsts.LOG_TAG,"reportTaskExecuteResult2Game jsonData: " + jsonData);
                // 回调给游戏
                if (null != this.customPipeCallback) {
                    // A null callback is allowed; the result is then only logged.
                    customPipeCallback.notifySystemInfo(jsonData.toString());
                }
            } catch (Exception e) {
                Log.e(ConfigConsts.LOG_TAG,String.format("make report data for game exception! Exception: %s",
                        e.toString()));
            }
        }
        /**
         * Toasts must be shown on the main looper, so the text is built and displayed inside a
         * runnable posted there; the worker thread does not wait for it.
         */
        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) { // 任务执行过程提示 toast
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    String msg = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s",
                            taskResult.errorCode.getKey(),
                            taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void run() {
            // Measured before the first attempt, so taskExecuteTime includes every attempt and
            // pause.
            long startTime = System.currentTimeMillis();
            // Holds the last recorded failure reason; an attempt that throws leaves it unchanged,
            // so three throwing attempts end as FAILED, while an empty response followed by two
            // exceptions ends as ERROR_HTTP_TIMEOUT.
            ErrorCode errorCode = ErrorCode.FAILED;
            try {
                boolean isSuccess = false;
                int maxTry = 3;
                for (int i = 0; i < maxTry; i++) {
                    if (0 != i) {
                        // Pauses only between attempts: three failed attempts sleep twice, adding
                        // about 2 s.
                        SystemClock.sleep(1000L);
                    }
                    try {
                        String data = getDataFromServer();
                        if (TextUtils.isEmpty(data)) {
                            LogUtil.d(ConfigConsts.LOG_TAG, "remote server get response null!");
                            errorCode =  ErrorCode.ERROR_HTTP_TIMEOUT;
                        } else {
                            JSONObject resJson = new JSONObject(data);
                            // A body without "code" counts as invalid and is retried.
                            if (!resJson.has("code")) {
                                LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server get error, count: %d , response: %s", i +1, data));
                                errorCode = ErrorCode.ERROR_HTTP_RESP_INVALID;
                            } else {
                                int errNo = resJson.getInt("code");
                                if (0 != errNo) {
                                    LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server get success, but server error, count: %d , response: %s", i+1, data));
                                    errorCode = ErrorCode.ERROR_HTTP_RESP_ERROR;
                                    // 服务端明确返回错误时不再重试
                                    break;
                                } else {
                                    LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server get success, count: %d ,response: %s", i+1, data));
                                    // If "data" is absent this throws, the inner catch ends the
                                    // attempt, and errorCode keeps its earlier value while
                                    // responseData stays null.
                                    this.responseData = resJson.getString("data");
                                    isSuccess = true;
                                    errorCode = ErrorCode.SUCCESS;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in encryption, HTTP or JSON parsing ends only this attempt;
                        // the loop goes on to the next one.
                        e.printStackTrace();
                        LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server get exception, count: %d", i +1));
                    }
                    if (isSuccess) {
                        break;
                    }
                }
                if (isSuccess) {
                    this.taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd option query task successfully!");
                } else {
                    // A failure carries the last errorCode recorded by the loop, with a fixed
                    // description.
                    this.taskExecuteResult = new LocalTaskResult(errorCode, "remote server get tapd option failed!");
                }
            } catch (Exception e) {
                // Catches anything thrown outside the per-attempt try, so a result still exists
                // for the report.
                errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN;
                this.taskExecuteResult = new LocalTaskResult(errorCode, e.toString());
            } finally {
                // Runs on every outcome, so the game is notified once per task whether the query
                // succeeded or failed, provided a result was set.
                try {
                    long endTime = System.currentTimeMillis();
                    this.taskExecuteTime = endTime - startTime;
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd option finished! code: " + this.taskExecuteResult.errorCode.getKeyStr() + " , desc: " + this.taskExecuteResult.errorDesc);
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd option finished! total time: " + this.taskExecuteTime);

                    reportTaskExecuteResult2Game();
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }

        }
    }
}
