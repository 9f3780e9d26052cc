/*
 * Sends a template query for the game to a remote server and passes the outcome back to the game
 * as a JSON event. The work happens off the caller's thread: exceuteLocalTask validates the
 * parameters, builds the URL and hands an AsyncTask to the cached thread pool, then returns
 * SUCCESS at once. AsyncTask.run builds a request body, encrypts it with a fresh random key and
 * posts it, retrying up to three times. It stores the final result and, in a finally block,
 * reports it through the VmpCallback and optionally a toast. The response body is kept in a field
 * so the report step can forward the server's "data" array.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTapdTemp implements ILocalTask {

    /**
     * One instance serves one request; its fields carry state between run, the retry loop and the
     * report step, so an instance should not be run twice at once.
     */
    private static class AsyncTask implements Runnable {
        private LocalTaskResult taskExecuteResult;
        private long taskExecuteTime = 0;
        private String urlPath;

        private LocalTaskParam localParam;
        private String uuid;

        /**
         * May be null; the report step then builds and logs the event but sends it nowhere.
         */
        private VmpCallback customPipeCallback;

        /**
         * Last raw server body, written by the retry loop and read by parseResponse and by the
         * report step on success.
         */
        private String responseData;
        /**
         * Reused across retries; each attempt's put replaces both keys, so every attempt sends its
         * own freshly encrypted values.
         */
        private HashMap<String, String> paramEncrypt = new HashMap<>();

        public AsyncTask(String urlPath, LocalTaskParam localParam, String uuid, VmpCallback customPipeCallback) {
            this.urlPath = urlPath;
            this.localParam = localParam;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        /**
         * Fixed key string handed to RSAUtil.encrypt together with the per-request report key.
         */
        private static String getPubKey() {
            return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
        }

        /**
         * Makes at most three attempts with no delay between them. It returns SUCCESS on the first
         * body whose "code" matches ErrorCode.SUCCESS. A null body, a checked exception or a
         * non-success code moves on to the next attempt. A non-numeric "code" throws
         * NumberFormatException from parseResponse, which escapes the loop and makes run report
         * ERROR_TASK_FAIL_UNKNOWN.
         */
        private LocalTaskResult getTempsFromCos() {
            TransceiverManager.getInstance().refreshNetworkInfo();
            for (int i = 0; i < 3; i++) {
                // Cleared first so a body from an earlier failed attempt is never parsed or
                // reported again.
                responseData = null;
                try {
                    responseData = tryGetCosInfo();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                if (null != responseData) {
                    if (parseResponse()) {
                        LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response: %s", responseData));
                        return new LocalTaskResult(ErrorCode.SUCCESS, "Request cos succeed!");
                    } else {
                        LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server response: %s", responseData));
                    }
                } else {
                    LogUtil.d(ConfigConsts.LOG_TAG, "get tapd cos token response null! times:" + (i + 1));
                }
            }
            return new LocalTaskResult(ErrorCode.FAILED, "Request cos failed!");

        }

        /**
         * True only when the body is a JSON object whose "code" string parses to the success key.
         * A JSON error gives false, but a non-numeric "code" throws and is not caught here.
         */
        private boolean parseResponse() {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response: %s", responseData));
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                if (ErrorCode.SUCCESS.getKey() == Integer.parseInt(jsonObject.getString("code"))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Builds 32 characters, each picked by SecureRandom from 36 lowercase letters and digits;
         * for example, index 10 gives 'a'. A new key is made for every attempt.
         */
        private static String prepareReportKey() {
            String character = "0123456789abcdefghijklmnopqrstuvwxyz";
            SecureRandom mRandom = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                sb.append(character.charAt(mRandom.nextInt(character.length())));
            }
            return sb.toString();
        }


        /**
         * Sends an event shaped
         * {"localTaskApi":{"data":{"result":code},"code":code,"msg":desc,"param":[...],"cmd":cmd}},
         * where the code appears twice as its string key.
         */
        private void reportTaskExecuteResult2Game() {
            try {
                // The toast is queued before the event is built, so it still appears when building
                // the event fails.
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) {
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                JSONObject eventData = new JSONObject();
                JSONObject dataObject = new JSONObject();
                JSONObject localTaskObject = new JSONObject();
                dataObject.put("result", taskExecuteResult.errorCode.getKeyStr());
                localTaskObject.put("data", dataObject);
                localTaskObject.put("code", taskExecuteResult.errorCode.getKeyStr());
                localTaskObject.put("msg", taskExecuteResult.errorDesc);
                // On success "param" is the server's "data" field, which must hold a JSON array
                // string; a failure has no templates to pass on.
                if (taskExecuteResult.errorCode == ErrorCode.SUCCESS) {
                    localTaskObject.put("param", new JSONArray(new JSONObject(responseData).getString("data")));
                }
                localTaskObject.put("cmd", localParam.cmd);
                eventData.put("localTaskApi", localTaskObject);

                Log.i(ConfigConsts.LOG_TAG,"reportTaskExecuteResult2Game jsonData:" + eventData);
                if (customPipeCallback != null) {
                    customPipeCallback.notifySystemInfo(eventData.toString());
                }
            } catch (Exception e) {
                Log.e(ConfigConsts.LOG_TAG, "make report data for game exception!");
            }
        }

        /**
         * run executes on a pool thread, so the toast is posted to the main looper.
         */
        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String toastShow = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s", taskResult.errorCode.getKey(), taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), toastShow, Toast.LENGTH_LONG).show();
                }
            });

        }

        /**
         * Wraps the task's param map, cmd, type and name as a JSON string under "param", next to
         * the game package name under "appid". It encrypts that text with AESUtil using the random
         * report key and the report key itself with RSAUtil. Both results are sent as the fields
         * of a CustomPipeReq.
         */
        private String tryGetCosInfo() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
            //build local task param json
            JSONObject paramJsonObject = new JSONObject(localParam.param);
            JSONObject localTaskJsonObject = new JSONObject();
            localTaskJsonObject.put("param", paramJsonObject);
            localTaskJsonObject.put("cmd", localParam.cmd);
            localTaskJsonObject.put("type", localParam.type);
            localTaskJsonObject.put("name", localParam.name);
            //build request json
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appid", AppUtil.getGamePackageName());
            jsonObject.put("param", localTaskJsonObject.toString());
            //prepare params, then encrypt data
            String reportKey = prepareReportKey();
            String pubKey = getPubKey();
            String encryptKey = RSAUtil.encrypt(reportKey, pubKey);
            String encryptData = AESUtil.encryptToBase64(jsonObject.toString(), reportKey);

            paramEncrypt.put("encrypted_key", encryptKey);
            paramEncrypt.put("event_data", encryptData);
            CustomPipeReq customPipeReq = new CustomPipeReq(paramEncrypt);
            String requestData = customPipeReq.generatePostParam();
            // Returning null makes the retry loop treat this like an empty response and try again.
            // The taskExecuteResult set here is later replaced by whatever getTempsFromCos
            // returns.
            if (null == requestData) {
                LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data: %s", requestData));

            HttpUtil httpUtil = new HttpUtil();
            // Short timeouts keep each attempt brief, which bounds how long the three attempts can
            // run in total.
            httpUtil.setmConnectTimeout(1000);
            httpUtil.setmReadTimeout(3000);
            return httpUtil.post(urlPath, requestData);
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            try {
                // A FAILED result keeps its "Request cos failed!" text; only success gets the
                // task-level message.
                taskExecuteResult = getTempsFromCos();
                if (taskExecuteResult.errorCode == ErrorCode.SUCCESS) {
                    LogUtil.d(ConfigConsts.LOG_TAG, "pass parameters to cos success!");
                    taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd template query task successfully!");
                }

            } catch (Exception e) {
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally {
                try {
                    taskExecuteTime = System.currentTimeMillis() - startTime;
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd finished! code: " + taskExecuteResult.errorCode.getKeyStr() + " , desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd finished! total time: " + taskExecuteTime);
                    reportTaskExecuteResult2Game();
                } catch (Exception exception) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", exception.toString()));
                    exception.printStackTrace();
                }
            }
        }

    }

    @Override
    public int checkParam(HashMap<String, String> param) {
        Context appContext = TransceiverManager.getInstance().getAppContext();
        if (null == appContext) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        String testerName = param.get("testerName");
        if (null == testerName) {
            LogUtil.e(ConfigConsts.LOG_TAG, "param field is not matched! ple check testerName!");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int exceuteLocalTask(final LocalTaskParam localParam, String uuid, VmpCallback customPipeCallback) {
        int errorCode = checkParam(localParam.param);
        if (errorCode != ErrorCode.SUCCESS.getKey()) {
            return errorCode;
        }

        // The configured host and the fixed path "task/query_tapd_template" are joined with a
        // slash under the https scheme.
        String strRequestURL = String.format("https://%s/%s",
                TransceiverManager.getInstance().getBaseConfig().getHost(), "task/query_tapd_template");

        AsyncTask request = new AsyncTask(strRequestURL, localParam, uuid, customPipeCallback);
        // SUCCESS here only means the task was queued; the real result reaches the game later
        // through the callback.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(request);
        return ErrorCode.SUCCESS.getKey();
    }
}
