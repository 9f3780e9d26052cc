/*
 * Holds one task entry from the task response: id, name, release time, the string values of its
 * msg object, and the JSON object itself so it can be serialized again.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfigSub {
    public long taskID;
    public String name;
    public String taskType = "";
    public long releaseTime;
    public HashMap<String, String> msg = new HashMap<>();
    public JSONObject rawObj;

    public TaskConfigSub() {

    }

    public String generateJsonString() {
        if (rawObj != null) {
            return rawObj.toString();
        } else {
            return null;
        }
    }

    // json串反序列化
    public boolean parseJson(JSONObject jsonData) {
        try {
            this.taskID = jsonData.getLong("taskID");
            this.name = jsonData.getString("name");

            // A missing releaseTime is set to the current time and written back into the caller's
            // JSON object, so generateJsonString later includes it.
            if (!jsonData.has("releaseTime")) {
                this.releaseTime = System.currentTimeMillis();
                jsonData.put("releaseTime", this.releaseTime);
            } else {
                this.releaseTime = jsonData.getLong("releaseTime");
            }

            JSONObject msgData = jsonData.getJSONObject("msg");
            Iterator keys = msgData.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (msgData.isNull(key)) {
                    continue;
                }
                this.msg.put(key, msgData.getString(key));
                // The taskType key is matched ignoring case, so "TaskType" also fills taskType.
                if (key.compareToIgnoreCase("taskType") == 0) {
                    this.taskType = msgData.getString(key);
                }
            }
            // rawObj is set only after a complete parse, so generateJsonString returns null for an
            // entry whose parse failed.
            this.rawObj = jsonData;
            return true;
        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            return false;
        }
    }
}
