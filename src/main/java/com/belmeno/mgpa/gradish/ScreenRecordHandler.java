/*
 * Relays screen-recording commands between the game and the large package and tracks progress in
 * recordState. handleCommand reads the action inside "param". A status query is answered directly.
 * Start and end send content from ScreenRecordSource under the "TGPAToPandora" action, and replies
 * from the package arrive as "PandoraToTGPA" and are split by type into start and stop results.
 * Every outgoing message goes through sendToGame, which dispatches it as a RECODE_SCREEN_JSON
 * callback event; nothing happens while screenRecordEnabled is off in the remote config.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.CallbackKey;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在游戏与大包之间转发录屏相关的消息事件，并维护录屏的状态
 */
public abstract class ScreenRecordHandler {
    private static final String TAG = "MGPA_RecordScreen";

    private static final String CMD = "screenrecord";
    private static final String TGPA_TO_PANDORA_CONTENT = "TGPAToPandora";

    /**
     * Static, unsynchronized state; it is read only by sendRecordingState.
     */
    private static ScreenRecordSource screenRecordSource = new ScreenRecordSource();

    // 0: 未录屏或开始失败, 1: 已请求开始, 2: 录屏中, 3: 已请求结束, 4: 已结束
    private static int recordState;

    public static void handleCommand(String jsonCmd) {
        LogUtil.d(TAG, "[handle]: " + jsonCmd);

        // Checked before parsing, so while disabled even the status query gets no reply.
        if (!ConfigManager2.getInstance().remoteConfig.screenRecordEnabled) {
            return;
        }

        try {
            JSONObject fullJson = new JSONObject(jsonCmd);
            // getJSONObject and getString throw on a missing field, which lands in the catch
            // below, so nothing is sent.
            JSONObject contentJson = fullJson.getJSONObject("param");
            //根据action来划分各种事件
            String action = contentJson.getString("action");
            // An unknown action matches no case and is ignored without a log.
            switch (action) {
                case "isRecording":
                    // 1. 收到游戏询问录屏的状态
                    sendRecordingState();
                    break;
                case "start":
                    // 2. 收到游戏开始录屏
                    sendStartContent();
                    break;
                case "PandoraToTGPA":
                    // 3. 收到大包回复的信令信息
                    dispatchPandoraMessage(contentJson.getString("content"));
                    break;
                case "end":
                    // 4. 收到游戏结束录屏
                    sendEndContent();
                    break;
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 向游戏发送当前的录屏状态
     */
    private static void sendRecordingState() {
        try {
            JSONObject fullJson = new JSONObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("result", "0");

            // 2. param
            JSONObject contentJson = new JSONObject();
            contentJson.put("action", "isRecording");
            // True only in state 2; requested start (1) and requested end (3) both report false.
            contentJson.put("isRecording", recordState == 2);

            fullJson.put("data", dataJson);
            fullJson.put("code", "0");
            fullJson.put("param", contentJson);
            fullJson.put("cmd", CMD);
            sendToGame(fullJson);
        } catch (Exception e) {
            LogUtil.e(TAG, "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 游戏发开始录屏信号
     */
    private static void sendStartContent() {
        try {
            JSONObject fullJson = new JSONObject();
            fullJson.put("code", "0");
            fullJson.put("msg", "pass content to pandora.");

            //param
            JSONObject contentJson = new JSONObject();
            contentJson.put("action", TGPA_TO_PANDORA_CONTENT);
            contentJson.put("content", screenRecordSource.getStartContent());
            fullJson.put("param", contentJson);
            fullJson.put("cmd", CMD);

            // The state moves to 1 before the message goes out; it becomes 2 or 0 only when the
            // package's start result arrives through handleStartResult.
            recordState = 1;

            sendToGame(fullJson);
        } catch (Exception e) {
            LogUtil.e(TAG, "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 处理大包返回的开始录屏结果
     */
    private static void handleStartResult(String code) {
        try {
            JSONObject fullJson = new JSONObject();
            fullJson.put("code", code);

            // data
            JSONObject dataJson = new JSONObject();
            dataJson.put("result", "0");

            // 2. param
            JSONObject contentJson = new JSONObject();
            contentJson.put("action", "start");

            // Any code other than "0" counts as failure and returns the state to 0. For example,
            // code "5" gives the msg "start screen record fail.", and "5" is still passed to the
            // game as the code.
            if (code.equals("0")) {
                fullJson.put("msg", "start screen record success.");
                recordState = 2;
            } else {
                fullJson.put("msg", "start screen record fail.");
                recordState = 0;
            }

            fullJson.put("data", dataJson);
            fullJson.put("param", contentJson);
            fullJson.put("cmd", CMD);

            sendToGame(fullJson);
        } catch (Exception e) {
            LogUtil.e(TAG, "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 当大包录屏结束的时候返回的信令信息，需要将其反馈给game作为结束录屏的信令
     */
    private static void handleStopResult(String source) {
        try {
            // The whole reply is parsed again here because videoinfo is itself a JSON string
            // nested inside it and needs a second parse.
            JSONObject dataJson = new JSONObject(source);

            // optString yields "" when content is absent, which takes the failure branch and is
            // sent as code "".
            String content = dataJson.optString("content");
            //录屏完成的文件地址
            String videoInfo = dataJson.getString("videoinfo");
            JSONObject videoInfoJson = new JSONObject(videoInfo);
            String localVideoPath = videoInfoJson.getString("localVideoPath");

            //构造发送游戏的数据包
            JSONObject fullJson = new JSONObject();
            // data
            JSONObject dataJson2 = new JSONObject();
            dataJson2.put("result", "0");

            //param
            JSONObject contentJson = new JSONObject();
            contentJson.put("action", "end");
            contentJson.put("videoPath", localVideoPath);

            if (content.equals("0")) {
                fullJson.put("msg", "end screen record success.");
            } else {
                fullJson.put("msg", "end screen record fail.");
            }

            fullJson.put("data", dataJson2);
            fullJson.put("code", content);
            fullJson.put("param", contentJson);
            fullJson.put("cmd", CMD);

            // The state becomes 4 whether the stop succeeded or failed, but only once videoinfo
            // and localVideoPath have been read without an exception.
            recordState = 4;

            sendToGame(fullJson);
        } catch (Exception e) {
            LogUtil.e(TAG, "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 处理大包的信令信息，用于反馈给游戏
     */
    private static void dispatchPandoraMessage(String source) {
        try {
            JSONObject dataJson = new JSONObject(source);
            // type selects the handler: the start result needs only the content field, while the
            // stop result needs the whole source for its video info.
            String signData = dataJson.getString("type");
            if ("PandoraStartRecorderResult".equals(signData)) {
                // 1. 录屏的开始的返回结果
                handleStartResult(dataJson.getString("content"));
            } else if ("PandoraStopRecorderResult".equals(signData)) {
                // 2. 录屏的结束的返回结果
                handleStopResult(source);
            } else {
                LogUtil.d(TAG, "[parsePandoraJson]: unkonwn key: " + source);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 解析JSON是否与录屏相关
     */
    public static boolean isScreenRecordCommand(String jsonCmd) {
        try {
            JSONObject fullJson = new JSONObject(jsonCmd);
            String cmd = fullJson.optString("cmd");

            // Only the top-level cmd field is compared; malformed JSON is logged and yields false.
            return CMD.equals(cmd);
        } catch (JSONException e) {
            LogUtil.e(TAG, "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 游戏发结束录屏信号
     */
    private static void sendEndContent() {
        try {
            //1. fullJson
            JSONObject fullJson = new JSONObject();
            fullJson.put("code", "0");
            fullJson.put("msg", "pass content to pandora.");

            // 2. param
            JSONObject contentJson = new JSONObject();
            contentJson.put("action", TGPA_TO_PANDORA_CONTENT);
            contentJson.put("content", screenRecordSource.getEndContent());
            fullJson.put("param", contentJson);
            fullJson.put("cmd", CMD);

            // State 3 marks an end request; it reaches 4 only when handleStopResult runs.
            recordState = 3;

            sendToGame(fullJson);
        } catch (Exception e) {
            LogUtil.e(TAG, "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 发送内容给游戏
     */
    public static void sendToGame(JSONObject content) {
        JSONObject fullJson = new JSONObject();
        try {
            // The payload is nested, so the game receives a string of the form
            // {"localTaskApi":{...}}.
            fullJson.put("localTaskApi", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "[sendToGame]: " + fullJson.toString());
        CallbackDispatcher.getInstance().dispatch(new CallbackEvent(CallbackKey.RECODE_SCREEN_JSON, fullJson.toString()));
    }
}
