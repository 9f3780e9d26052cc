/*
 * Startup task that fills the shared task queue in TransceiverManager. It first prepares a random
 * lookup domain, which may queue an AutoDnsTask. On a run where lastQueryTaskCloudTime is 0 it
 * replays any cached task configs; otherwise it posts a TaskReq to the probe_server endpoint and
 * parses the reply into a TaskConfig. Each config, up to ten, is turned into a concrete task
 * chosen by name and appended with addTaskList, and configs from the cloud are also cached.
 * Timings, counts, the HTTP code and the queued IDs end up in result for reportResult.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.BoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.HttpBoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.PingTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.TracertTask;
import com.belmeno.tgpatask.transceivertool.command.pipeline.SignalPipeTask;
import com.belmeno.tgpatask.transceivertool.command.syslog.SysLogTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileV2Task;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.TaskConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.json.TaskReq;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AutoInitTask extends TNetCommandTask {
    /**
     * Stays "-1" unless a cloud reply sets it, so the cache path always reports "-1".
     */
    private String httpCode = "-1";
    /**
     * Built with a leading comma: configs with IDs 7 and 9 give ",7,9".
     */
    private String taskIdList = "";

    public AutoInitTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        data = new HashMap<String, String>();
        data.putAll(msg);
        result = new HashMap<String, String>();
        // Seeded empty so the key exists even when no cloud reply is parsed.
        result.put("response_code", "");
        result.put("taskScene", taskScene);
    }

    @Override
    public boolean checkParamValid() {
        // No parameters are needed, so this task never fails the parameter guard.
        return true;
    }


    private void addTaskList(List<TaskConfigSub> list) {
        int size = list.size();
        // Only the first ten configs are queued: with 15 configs, indexes 0 to 9 become tasks and
        // the other five are dropped here, though callers still count all 15 in task_num.
        List<TaskConfigSub> realTaskList = list.subList(0, Math.min(size, 10));
        for (TaskConfigSub e : realTaskList) {
            // The ID is added before the name is matched, so configs with an unsupported name
            // still show up in task_list.
            taskIdList = String.format(Locale.ENGLISH, "%s,%d", taskIdList, e.taskID);
            // Names match without regard to case, and each branch passes a fixed type string
            // instead of e.name.
            if (e.name.compareToIgnoreCase("ping") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new PingTask(e.name, e.taskID, "ping", e.msg, taskScene));
            } else if (e.name.compareToIgnoreCase("boce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new BoceTask(e.name, e.taskID, "boce", e.msg, taskScene));
            } else if (e.name.compareToIgnoreCase("httpboce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new HttpBoceTask(e.name, e.taskID, "httpboce", e.msg, taskScene));
            } else if (e.name.compareToIgnoreCase("tracert") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TracertTask(e.name, e.taskID, "tracert", e.msg, taskScene));
            } else if (e.name.compareToIgnoreCase("syslog") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SysLogTask(e.name, e.taskID, "syslog", e.msg, taskScene));
            } else if (e.name.compareToIgnoreCase("log") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileTask(e.name, e.taskID, "log", e.msg, taskScene));
            } else if (e.name.compareToIgnoreCase("log_v2") == 0) {
                // log_v2 is queued as TransferFileV2Task but with type "log", so it reports under
                // the same type as a plain log task.
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileV2Task(e.name, e.taskID, "log", e.msg, taskScene));
            } else if (e.name.compareToIgnoreCase("signal") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SignalPipeTask(e.name, e.taskID, "signal", e.msg, taskScene));
            } else {
                LogUtil.i(tag, String.format("unsupport task type %s", e.name));
            }
        }
    }


    /**
     * Returns the milliseconds spent on the lookup, or 0 when the ldns switch is off, when
     * randomUrl is already set, or when localDns4 is already known.
     */
    private long prepareAutoDns() {
        if (TransceiverManager.getInstance().getBaseConfig().getLdnsSwitch() == false) {
            LogUtil.i(tag, "ldns has been close by baseConfig");
            return 0;
        }

        long cost = 0;
        // The domain is generated only while randomUrl is null, so once it is set later runs skip
        // the lookup and return 0.
        if (TransceiverManager.getInstance().randomUrl == null) {
            String uuid = CosSigUtil.getUUID();
            // A fresh UUID label is put in front of the configured ldns domain, e.g. "<uuid>.<ldns
            // domain>".
            String url = String.format("%s.%s", uuid, TransceiverManager.getInstance().getBaseConfig().getLdnsDomain());
            TransceiverManager.getInstance().randomUrl = url;
            // randomUrl is already stored at this point, but no AutoDnsTask is queued because a
            // local DNS value exists.
            if (TransceiverManager.getInstance().localDns4 != null && TransceiverManager.getInstance().localDns4.length() > 1) {
                return 0;
            }
            LogUtil.i(tag, String.format("randomUrl = %s", TransceiverManager.getInstance().randomUrl));
            long t1 = System.currentTimeMillis();
            try {
                // Resolves the name through the system resolver; only a successful lookup queues
                // an AutoDnsTask, with task ID 1 and an empty data map.
                InetAddress ipAddress = InetAddress.getByName(TransceiverManager.getInstance().randomUrl);
                LogUtil.i(tag, ipAddress.toString());
                TransceiverManager.getInstance().addTaskList(-1, new AutoDnsTask("dns", 1, "dns", new HashMap<String, String>(), taskScene));
            } catch (Exception e) {
                LogUtil.i(tag, "InetAddress.getByName timeout");
            }
            long t2 = System.currentTimeMillis();
            // With t1 = 1000 and t2 = 1350 the cost is 350 ms, which is reported as ldns_time.
            cost = t2 - t1;
            LogUtil.i(tag, String.format(Locale.ENGLISH, "getByName cost time is %d", cost));
        }
        return cost;
    }

    /**
     * Returns the number of configs in the reply, or -1 with errorCode set to ERROR_HTTP_RESP_NULL
     * for a missing body or ERROR_DATA_INIT_PARSE for any exception; executeTask uses that code to
     * choose between REDO and FAILED.
     */
    private int queryTaskFromCloud(String host, String p) {
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(3000);
        httpUtil.setmReadTimeout(3000);
        TaskConfig config = new TaskConfig();
        String response = null;
        try {
            HashMap<String, String> ret = httpUtil.postWithCode(host, p);
            response = ret.get("respData");
            // httpCode is read before the null check, so it is reported even when the body is
            // missing.
            httpCode = ret.get("httpCode");
            LogUtil.i(tag, String.format("cloudconfig response:%s", response));
            if (response == null) {
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                return -1;
            }
            JSONObject object = new JSONObject(response);
            config.parseJson(object);
            result.put("response_code", String.valueOf(config.code));
            // Overwrites the shared IPv4 address with the one returned by the server.
            TransceiverManager.getInstance().localIp4 = config.ip;
            addTaskList(config.task);
            // Every config is cached by its task ID string, including any past the ten that get
            // queued.
            for (TaskConfigSub sub : config.task) {
                TaskCacheManager.getInstance().addTaskCache(String.valueOf(sub.taskID), sub);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Parse Remote response Fail!");
            e.printStackTrace();
            errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
            return -1;
        }
        return config.task.size();
    }

    @Override
    public void executeTask() {

        //clear data at first
        httpCode = "-1";
        // Cleared because the same instance may run more than once, and both values are appended
        // to or copied into result.
        taskIdList = "";


        String requestUrl;
        String request_info;
        long startTimeStamp = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), startTimeStamp));

        // The DNS step runs first, and its time is later subtracted from the total to give
        // http_time.
        long checkPrepareDns = prepareAutoDns();
        LogUtil.v(tag, String.valueOf(checkPrepareDns));


        int taskNum = 0;
        ArrayList<TaskConfigSub> listCache = TaskCacheManager.getInstance().getAllTask();

        // The end of this method stamps lastQueryTaskCloudTime, so once a run has finished here
        // the cache branch is skipped and the cloud is queried.
        if (listCache != null && listCache.size() > 0 && TransceiverManager.getInstance().lastQueryTaskCloudTime == 0) {
            taskNum = listCache.size();
            addTaskList(listCache);
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } else {
            TaskReq req = new TaskReq(taskScene);
            requestUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/probe_server");
            request_info = req.generatePostParam();
            // When no post body can be built the task fails without any network call, and taskNum
            // stays 0.
            if (request_info == null) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,generate request info failed ", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            } else {
                LogUtil.i(tag, String.format(Locale.ENGLISH, "Taskid=%d  request_info:%s ", taskID, request_info));
                taskNum = queryTaskFromCloud(requestUrl, request_info);
                if (taskNum != -1) {
                    status = TaskStatus.DONE.getKey();
                    errorCode = ErrorCode.SUCCESS.getKey();
                } else {
                    // This relies on queryTaskFromCloud having set errorCode: a missing body gives
                    // REDO, and anything else gives FAILED.
                    if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                        status = TaskStatus.REDO.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,response info is null ", taskID));
                    } else {
                        status = TaskStatus.FAILED.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,parse response info failed ", taskID));
                    }
                }
            }
        }

        long processTime = System.currentTimeMillis() - startTimeStamp;
        LogUtil.i(tag, String.format(Locale.ENGLISH, "process done,cost %dms,errorCode=%d", processTime, errorCode));
        result.put("task_num", String.valueOf(taskNum));
        result.put("ldns_time", String.valueOf(checkPrepareDns));
        // With processTime 1800 and checkPrepareDns 350, http_time is 1450; on the cache path this
        // is local time only, since no request was sent.
        result.put("http_time", String.valueOf(processTime - checkPrepareDns));
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(processTime));
        result.put("http_code", httpCode);
        result.put("task_list", taskIdList);
        // Stamped on every run, whatever the outcome, which turns off the cache branch for later
        // runs.
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }
}
