/*
 * Keeps a small persistent cache of tasks in SharedPreferences, keyed by scene id and stored as
 * JSON. init must run first, because it reads the control config and opens the store; until then
 * the other methods do nothing and getAllTask returns null. addTaskCache writes, delTask removes,
 * and getAllTask reads entries back while purging expired or empty ones.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;

import java.util.ArrayList;

import org.json.JSONObject;

public class TaskCacheManager {
    SharedPreferences mContextSp;
    SharedPreferences.Editor mSpEditor;
    boolean cacheAvailable = false;
    /**
     * Lifetime in seconds: the default 259200 is 72 hours, and it is replaced by the configured
     * storage time when caching is enabled.
     */
    long expiredTime = 259200L;

    private static class TaskLocalManagerInstance {
        private static final TaskCacheManager INSTANCE = new TaskCacheManager();
    }

    private TaskCacheManager() {
    }

    public static TaskCacheManager getInstance() {
        return TaskLocalManagerInstance.INSTANCE;
    }

    public void init() {
        if (TransceiverManager.getInstance().getControlConfig().getTaskCacheAvailable()) {
            cacheAvailable = true;
            expiredTime = TransceiverManager.getInstance().getControlConfig().getTaskStorageTime();
        }

        if (TransceiverManager.getInstance().getAppContext()!= null && cacheAvailable) {
            mContextSp = TransceiverManager.getInstance().getAppContext().getSharedPreferences("enqTaskList", Context.MODE_PRIVATE);
            mSpEditor = mContextSp.edit();
        }

    }

    public void addTaskCache(String sceneId, TaskConfigSub task) {
        // Only tasks of type "1" are stored, and only while there are fewer than 10 entries. An
        // existing scene id is never overwritten, so the first task saved for a scene wins.
        if (cacheAvailable && mSpEditor != null && mContextSp.getAll().size() < 10 && task != null && task.taskType.compareToIgnoreCase("1") == 0 && !mContextSp.contains(sceneId)) {
            mSpEditor.putString(sceneId, task.generateJsonString());
            mSpEditor.commit();
        }
    }

    public void delTask(String sceneId) {
        if (cacheAvailable&&mSpEditor != null && mContextSp != null && mContextSp.contains(sceneId)) {
            mSpEditor.remove(sceneId);
            mSpEditor.commit();
        }
    }

    public ArrayList<TaskConfigSub> getAllTask() {
        if (cacheAvailable&&mContextSp != null && mSpEditor != null) {
            ArrayList<TaskConfigSub> taskConfigSubs = new ArrayList<TaskConfigSub>();
            long refTime = System.currentTimeMillis();
            for (String key: mContextSp.getAll().keySet()
            ) {
                String value = mContextSp.getString(key, "");
                if (value.length() < 1) {
                    delTask(key);
                    continue;
                }
                try {
                    TaskConfigSub sub = new TaskConfigSub();
                    JSONObject root = new JSONObject(value);
                    // releaseTime is compared in milliseconds, hence expiredTime * 1000. With the
                    // default, a task released at time T is dropped once the clock reaches T +
                    // 259200000.
                    if (sub.parseJson(root)&&sub.releaseTime+ expiredTime * 1000 >refTime) {
                        taskConfigSubs.add(sub);
                    }else {
                        delTask(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return taskConfigSubs;
        }
        return null;
    }
}
