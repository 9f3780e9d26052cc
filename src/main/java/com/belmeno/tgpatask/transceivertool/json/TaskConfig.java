/*
 * Parses the server's task list response into a status code, message, ip and an array of task
 * entries, each turned into a TaskConfigSub.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfig {
    public int code = -1;
    public String message = "";
    public String ip = "";
    public List<TaskConfigSub> task = new ArrayList<>();

    /**
     * Appends to task without clearing it. A JSONException is logged and stops parsing, keeping
     * the tasks added before it. Each entry is appended whatever its own parseJson returns.
     */
    public void parseJson(JSONObject jsonData) {
        try {
            this.code = jsonData.getInt("code");
            this.message = jsonData.getString("message");
            this.ip = jsonData.getString("ip");
            JSONArray taskData = jsonData.getJSONArray("task");
            for (int i = 0; i < taskData.length(); i++) {
                TaskConfigSub taskConfigSub = new TaskConfigSub();
                taskConfigSub.parseJson((JSONObject) taskData.get(i));
                task.add(taskConfigSub);
            }
        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
        }
    }
}
