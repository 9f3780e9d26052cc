package com.belmeno.tgpatask;

import android.content.Context;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.autotask.AutoInitTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskFactory;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The library's facade and task queue. The host initialises it with its ids and the base config
 * (server host, whitelist ...), hands it the cloud control config, then starts it: start queues a
 * cloud task query, whose tasks one worker thread runs in order, reporting each.
 */
public class TransceiverManager {
    private static final String TAG = ConfigConsts.LOG_TAG;
    private static final TransceiverManager instance = new TransceiverManager();

    public String randomUrl = null;
    public String netprottype = "";
    public String netaccesstype = "";
    public String localIp4 = "";
    public String localIp6 = "";
    public String localDns4 = "";
    public String localDns6 = "";
    public String openid = "";
    public String xid = "";
    public String appid = "";
    public String version = ConfigConsts.VERSION;
    public String rttEventId = "";
    public long lastQueryTaskCloudTime = 0;
    public VmpCallback signalPipeCallback = null;

    private Context appContext = null;
    private final BaseConfig baseConfig = new BaseConfig();
    private final ControlConfig controlConfig = new ControlConfig();
    /** The task being run stays at the head until it is done, so index 1 means "run next". */
    private final LinkedList<TNetCommandTask> taskList = new LinkedList<>();
    private volatile Thread worker = null;
    private volatile boolean running = false;

    private TransceiverManager() {
    }

    public static TransceiverManager getInstance() {
        return instance;
    }

    public void initBase(String deviceId, String xid, String secretId, Context context, String config) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.openid = deviceId;
        this.xid = xid;
        this.appid = secretId;
        if (config != null) {
            baseConfig.parseJson(config);
        }
        AppUtil.init(appContext);
        ThreadPoolManager.getInstance().init();
        LogUtil.i(TAG, "init success, version " + version);
    }

    public void init(String deviceId, String secretId, Context context) {
        initBase(deviceId, "", secretId, context, null);
    }

    public void initByXid(String xid, String secretId, Context context) {
        initBase("", xid, secretId, context, null);
    }

    /** The cloud control config: switches and function lists. */
    public void setTaskConfig(String config) {
        try {
            controlConfig.parseJson(new JSONObject(config));
        } catch (Exception e) {
            LogUtil.e(TAG, "setTaskConfig failed:" + e.toString());
        }
        TaskCacheManager.getInstance().init();
    }

    public void registerCallback(VmpCallback callback) {
        signalPipeCallback = callback;
    }

    public void localTaskApi(String json) {
        LocalTaskFactory.start2Execute(json, signalPipeCallback);
    }

    public void localTaskApi(String json, VmpCallback callback) {
        LocalTaskFactory.start2Execute(json, callback);
    }

    public void localTaskTapd(String json) {
        LocalTaskFactory.start2Execute(json, signalPipeCallback);
    }

    /**
     * Queues a cloud task query, unless the cloud switched tasks off or the last query was less
     * than MIN_QUERY_TASKCLOUD_INTERVAL ago, and starts the worker.
     */
    public synchronized void start() {
        if (appContext == null || !controlConfig.getTaskAvailable()) {
            LogUtil.e(TAG, "start failed: not inited or task func is closed");
            return;
        }
        if (System.currentTimeMillis() - lastQueryTaskCloudTime >= ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL) {
            addTaskList(-1, new AutoInitTask("autoinit", 0, "autoinit", new HashMap<String, String>(), "start"));
        }
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, "transceiverTaskWorker");
            worker.start();
        }
    }

    public synchronized void stop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        synchronized (taskList) {
            taskList.clear();
        }
    }

    /** index -1 appends; any other index inserts there. A full list drops the task. */
    public void addTaskList(int index, TNetCommandTask task) {
        synchronized (taskList) {
            if (taskList.size() >= ConfigConsts.MAX_TASKLIST_SIZE) {
                LogUtil.e(TAG, "task list is full, drop task " + task.taskID);
                return;
            }
            if (index < 0 || index > taskList.size()) {
                taskList.addLast(task);
            } else {
                taskList.add(index, task);
            }
            taskList.notifyAll();
        }
    }

    /**
     * Runs each task through the checks, executes it and reports it. A task that asks to be
     * redone goes back to the tail as DOING, which checkState turns into REDO on the next run;
     * checkExecuteNum discards it after three runs.
     */
    private void runTasks() {
        refreshNetworkInfo();
        while (running && worker == Thread.currentThread()) {
            TNetCommandTask task;
            synchronized (taskList) {
                while (running && taskList.isEmpty()) {
                    try {
                        taskList.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running || worker != Thread.currentThread()) {
                    return;
                }
                task = taskList.peekFirst();
            }
            try {
                if (task.checkExecuteNum() && task.checkPramaResult() && task.checkState()) {
                    task.executeTask();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, String.format("TaskId=%d exception:%s", task.taskID, e.toString()));
                task.status = TaskStatus.FAILED.getKey();
                task.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            }
            task.reportResult();
            synchronized (taskList) {
                taskList.remove(task);
                if (task.status == TaskStatus.REDO.getKey()) {
                    task.status = TaskStatus.DOING.getKey();
                    taskList.addLast(task);
                }
            }
        }
    }

    public void refreshNetworkInfo() {
        netprottype = NetUtil.getNetworkProtocol();
        netaccesstype = NetUtil.getNetworkState(appContext);
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getVersion() {
        return version;
    }
}
