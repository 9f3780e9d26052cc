/*
 * Carries a local task request (type, command, name, action and parameters) and converts it to and
 * from JSON. Parsing resolves the type and command strings to LocalTaskType and LocalTaskCMD
 * values and splits the param object. Array values land in paramArrayList, and every other
 * non-null value goes into param as a string. generateJsonStr goes the other way, merging both
 * maps back into one param object, so arrays come back as arrays.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskCMD;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskType;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalTaskParam {
    /**
     * Raw JSON text last given to parseJson(String); stays empty when parsing starts from a
     * JSONObject.
     */
    public String data = "";
    public LocalTaskType taskType = LocalTaskType.UNKNOWN;
    public LocalTaskCMD taskCMD = LocalTaskCMD.UNKNOWN;
    public String type = "";
    public String cmd = "";
    public String name = "";
    public String action = "start";    // 默认为start

    public HashMap<String, String> param = new HashMap<>();
    public HashMap<String, ArrayList<String>> paramArrayList = new HashMap<>();

    /**
     * Keeps the given map itself as param. paramArrayList starts empty, and taskType and taskCMD
     * stay UNKNOWN because no lookup runs here.
     */
    public LocalTaskParam(String type, String cmd, String name, String action,
                          HashMap<String, String> param) {
        this.type = type;
        this.cmd = cmd;
        this.name = name;
        this.action = action;
        this.param = param;
    }

    public LocalTaskParam() {
    }

    //将LocalTaskParam结构体编码成json字符串
    public static String generateJsonStr(LocalTaskParam input) {
        // Only cmd, type, name and param are written; action and data are not included. A key
        // present in both maps ends up holding the array, since arrays are put after the plain
        // values. Returns null after logging a JSONException.
        try {
            JSONObject obj = new JSONObject();
            obj.put("cmd", input.cmd);
            obj.put("type", input.type);
            obj.put("name", input.name);
            JSONObject subParam = new JSONObject(input.param);
            for (Map.Entry<String, ArrayList<String>> entry : input.paramArrayList.entrySet()) {
                String key = entry.getKey();
                JSONArray ipsArray = new JSONArray();
                ArrayList<String> valueList = entry.getValue();
                for (String value : valueList) {
                    ipsArray.put(value);
                }
                subParam.put(key, ipsArray);
            }
            obj.put("param", subParam);
            return obj.toString();
        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            return null;
        }
    }

    // 把json字符串解析成任务参数
    public boolean parseJson(String jsonData) {
        try {
            // data is assigned only once the text parses as JSON, so malformed text leaves it
            // unchanged. It is still set when the object-level parse then fails.
            JSONObject obj = new JSONObject(jsonData);
            data = jsonData;
            return parseJson(obj);
        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            return false;
        }
    }


    /**
     * type, cmd, name and param are required, and a missing one makes it return false; fields
     * assigned before that point keep their new values. The maps are appended to, so parsing twice
     * merges entries. Example: param {"ips":["a","b"],"mode":"x"} gives paramArrayList ips→[a, b]
     * and param mode→x.
     */
    public boolean parseJson(JSONObject jsonData) {
        try {
            type = jsonData.getString("type");
            taskType = LocalTaskType.getByType(type);
            cmd = jsonData.getString("cmd");
            taskCMD = LocalTaskCMD.getByCMD(cmd);
            this.name = jsonData.getString("name");
            if (jsonData.has("action")) {
                this.action = jsonData.getString("action");
            }
            // 解析并设置param参数
            JSONObject subParam = jsonData.getJSONObject("param");
            Iterator keys = subParam.keys();
            String key;
            String value;
            while (keys.hasNext()) {
                key = (String) keys.next();
                // Null values are skipped, so they reach neither map.
                if (subParam.isNull(key)) {
                    continue;
                }
                if (subParam.get(key) instanceof JSONArray) {
                    JSONArray subParamArray = subParam.getJSONArray(key);
                    ArrayList<String> array = new ArrayList<>();
                    for (int i = 0; i < subParamArray.length(); i++) {
                        value = subParamArray.getString(i);
                        array.add(value);
                    }
                    paramArrayList.put(key, array);
                } else {
                    value = subParam.getString(key);
                    param.put(key, value);
                }
            }
            return true;
        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            return false;
        }
    }
}
