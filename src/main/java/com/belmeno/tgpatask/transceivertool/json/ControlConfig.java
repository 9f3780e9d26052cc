/*
 * Holds cloud-control switches and per-feature settings parsed from a JSON reply. Nearly every
 * feature getter ANDs its own switch with the master switch transceiver, so turning that one off
 * disables them all. The exceptions are getLocalTapdAvailable, getSamplingEventReport,
 * getTaskStorageTime, getDelayStartTime, the three list getters and getEventReportConfig, which
 * return their values unconditionally. parseJson is the only writer; it fills switches and lists,
 * and lets the nested QoS and ICMP configs decide their own enable flags from what they parse.
 * getQosConfig and getIcmpConfig return null unless both the master switch and their own flag are
 * on, so callers must null-check.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlConfig
{
    /**
     * Master switch, false by default, so before a successful parse every gated getter reports
     * false.
     */
    private boolean transceiver = false;					                    //云控开关，基于该开关作控制
    private boolean transceiverTask = false;                                    //接收任务：云端获取任务
    private boolean transceiverSignalpipe = false;                              //接收任务：signalpipe管道
    private boolean transceiverLocalTask = false;                               //接收任务：本地任务
    /**
     * The only switch that defaults to true, and its getter ignores the master switch.
     */
    private boolean transceiverLocalTapd = true;                                //任务：是否使用Tapd命令
    private boolean transceiverLocalTaskShowToast = false;                      //是否显示subprocess的结果 默认false
    private boolean transceiverLocalMonitor = false;                            //接收任务：本地定时任务
    private boolean transceiverNetChange = false;                               //状态监听：网络变化
    private boolean transceiverLocation = false;			                    //状态监听：经纬度
    private boolean transceiverStation = false;			                        //状态监听：基站
    private boolean transceiverDbm = false;			                            //状态监听：信号强度
    private boolean transceiverWifi = false;			                        //状态监听：wifi列表
    private boolean transceiverTaskCache = false;                               //开启TASK模块的缓存区功能，且开启定时任务本地化
    private boolean transceiverQos = false;                                     //是否拉取qos
    private boolean transceiverIcmpParams = false;                              //icmp参数配置

    private boolean samplingEventReport = false;                                //是否开启采样形式的通用事件上报

    private ArrayList<String> localTaskFuncList = new ArrayList<>();                                                   //本地任务的功能列表
    private ArrayList<String> localMonitorFuncList = new ArrayList<>();                                                //本地定时任务的功能列表
    private ArrayList<String> releaseTaskFuncList = new ArrayList<>();                                                //任务的功能列表
    /**
     * Stays -1 until a taskTaskConfig block is parsed, and remains -1 when that block has no
     * delayTime.
     */
    private int delayStartTime = -1;

    private long taskStorageTime = 0;                                           //定时任务在本地的保存时间

    private final QosConfig qosCfg = new QosConfig();                           //Qos的配置
    private final IcmpConfig icmpConfig = new IcmpConfig();                     //icmp(ping)的所需要探测的ip类型配置
    private final EventReportConfig eventReportConfig = new EventReportConfig();

    public boolean getDbmAvailable()
    {
        return transceiver && transceiverDbm;
    }
    public boolean getWifiAvailable()
    {
        return transceiver && transceiverWifi;
    }

    public boolean getNetChangeAvailable()
    {
        return transceiver && transceiverNetChange;
    }
    public boolean getLocationAvailable()
    {
        return transceiver && transceiverLocation;
    }
    public boolean getStationAvailable()
    {
        return transceiver && transceiverStation;
    }
    public boolean getSDKAvailable()
    {
        return transceiver;
    }
    public boolean getTaskAvailable()
    {
        return transceiver && transceiverTask;
    }
    public boolean getSignalpipeAvailable()
    {
        return transceiver && transceiverSignalpipe;
    }
    public boolean getLocalTaskAvailable()
    {
        return transceiver && transceiverLocalTask;
    }
    public boolean getLocalTapdAvailable()
    {
        return transceiverLocalTapd;
    }
    /**
     * Needs three flags: the master switch, local task and the toast flag itself; the toast flag
     * alone has no effect.
     */
    public boolean getLocalTaskShowToastAvailable() { return transceiver && transceiverLocalTask && transceiverLocalTaskShowToast; }
    public boolean getTaskCacheAvailable()
    {
        return transceiver && transceiverTaskCache;
    }
    public long getTaskStorageTime()
    {
        return taskStorageTime;
    }
    public boolean getQosAvailable() {
        return transceiver && transceiverQos;
    }
    public boolean getLocalMonitorAvailable()
    {
        return transceiver && transceiverLocalMonitor;
    }
    public boolean getSamplingEventReport()
    {
        return samplingEventReport;
    }

    public QosConfig getQosConfig()
    {
        // Returns null rather than a disabled object when either flag is off. The QoS flag is set
        // only from the value qosCfg.parseJson returns, so a config whose parse returned false is
        // never handed out.
        return (transceiver && transceiverQos) ? qosCfg : null;
    }

    public IcmpConfig getIcmpConfig()
    {
        return (transceiver && transceiverIcmpParams) ? icmpConfig : null;
    }

    /**
     * Returned regardless of the switches; it holds what the last parse with an eventReportConfig
     * block gave it, or its defaults.
     */
    public EventReportConfig getEventReportConfig()
    {
        return eventReportConfig;
    }

    /** json串转换为结构体 */
    public boolean parseJson(JSONObject item)
    {
        try
        {
            JSONObject config_switch, config;
            // Two shapes are accepted: an envelope {"ret":0,"data":{"switch":…,"config":…}} or a
            // bare {"switch":…,"config":…}. A non-zero ret returns false before any field changes.
            if(item.has("ret"))
            {
                int ret = item.getInt("ret");
                if(ret != 0)
                {
                    return false;
                }else
                {
                    // Inside the envelope, data, switch and config are all required; a missing one
                    // throws JSONException, and the method returns false with nothing changed yet.
                    JSONObject data = item.getJSONObject("data");
                    config_switch = data.getJSONObject("switch");
                    config = data.getJSONObject("config");
                }
            }else if(item.has("switch") && item.has("config"))
            {
                config_switch = item.getJSONObject("switch");
                config = item.getJSONObject("config");
            }else
            {
                LogUtil.e(ConfigConsts.LOG_TAG, "tgpacloud has no ret or switch,parse error");
                return false;
            }
            // Each switch is assigned only when its key is present, so absent keys keep defaults
            // or earlier values. Assignments happen in order, so a JSONException later in the
            // method leaves the switches already read in place even though false is returned.
            if(config_switch.has("transceiver"))
            {
                transceiver = config_switch.getBoolean("transceiver");
            }
            if(config_switch.has("transceiverTask"))
            {
                transceiverTask = config_switch.getBoolean("transceiverTask");
            }

            if(config_switch.has("transceiverSignalpipe"))
            {
                transceiverSignalpipe = config_switch.getBoolean("transceiverSignalpipe");
            }

            if(config_switch.has("transceiverLocalTask"))
            {
                transceiverLocalTask = config_switch.getBoolean("transceiverLocalTask");
            }
            if(config_switch.has("transceiverLocalTapd"))
            {
                transceiverLocalTapd = config_switch.getBoolean("transceiverLocalTapd");
            }
            if(config_switch.has("transceiverLocalTaskShowToast"))
            {
                transceiverLocalTaskShowToast = config_switch.getBoolean("transceiverLocalTaskShowToast");
            }
            if(config_switch.has("transceiverLocalMonitor"))
            {
                transceiverLocalMonitor = config_switch.getBoolean("transceiverLocalMonitor");
            }

            if(config_switch.has("transceiverNetChange"))
            {
                transceiverNetChange = config_switch.getBoolean("transceiverNetChange");
            }

            if(config_switch.has("transceiverLocation"))
            {
                transceiverLocation = config_switch.getBoolean("transceiverLocation");
            }

            if(config_switch.has("transceiverStation"))
            {
                transceiverStation = config_switch.getBoolean("transceiverStation");
            }
            if(config_switch.has("transceiverDbm"))
            {
                transceiverDbm = config_switch.getBoolean("transceiverDbm");
            }
            if(config_switch.has("transceiverWifi"))
            {
                transceiverWifi = config_switch.getBoolean("transceiverWifi");
            }
            if(config_switch.has("samplingEventReport"))
            {
                samplingEventReport = config_switch.getBoolean("samplingEventReport");
            }
            // Only the presence of the transceiverQos key is checked. Its boolean value is
            // ignored, and the flag takes qosCfg.parseJson's return value whatever the switch
            // says.
            if(config_switch.has("transceiverQos") && config.has("qos"))
            {
                JSONObject qosJson = config.getJSONObject("qos");
                transceiverQos = qosCfg.parseJson(qosJson);         //qos开关和配置，通过parseJson函数传递
            }
            if(config_switch.has("transceiverTaskCache") && config.has("taskCache"))
            {
                JSONObject taskCache = config.getJSONObject("taskCache");
                // Read before the switch, so a taskCache block without taskStorageTime throws here
                // and leaves transceiverTaskCache unchanged.
                taskStorageTime = taskCache.getLong("taskStorageTime");
                transceiverTaskCache = config_switch.getBoolean("transceiverTaskCache");
            }
            // Keyed on the presence of transceiverTask, not its value, so the function list and
            // delay time are read even when that switch is false.
            if(config_switch.has("transceiverTask") && config.has("taskTaskConfig"))
            {
                JSONObject taskTask = config.getJSONObject("taskTaskConfig");
                JSONArray taskFuncArray = taskTask.getJSONArray("func");
                for(int j = 0; j < taskFuncArray.length(); j++)
                {
                    // Entries are appended to the list already held, and the getter returns this
                    // same list object.
                    releaseTaskFuncList.add(taskFuncArray.getString(j));
                }
                // optInt yields -1 for a missing or non-numeric delayTime without throwing, unlike
                // the required func array above.
                delayStartTime = taskTask.optInt("delayTime", -1); //默认为-1，代表没有开启
            }
            // Same presence-only rule as the task block: the local task list is filled whenever
            // both the switch key and the config block exist.
            if(config_switch.has("transceiverLocalTask") && config.has("taskLocalTaskConfig"))
            {
                JSONObject taskLocalTask = config.getJSONObject("taskLocalTaskConfig");
                JSONArray localTaskFuncArray = taskLocalTask.getJSONArray("func");
                for(int j = 0; j < localTaskFuncArray.length(); j++)
                {
                    localTaskFuncList.add(localTaskFuncArray.getString(j));
                }
            }
            if(config_switch.has("transceiverLocalMonitor") && config.has("taskLocalMonitorConfig"))
            {
                JSONObject monitorTaskLocalTask = config.getJSONObject("taskLocalMonitorConfig");
                JSONArray monitorLocalTaskFuncArray = monitorTaskLocalTask.getJSONArray("func");
                for(int j = 0; j < monitorLocalTaskFuncArray.length(); j++)
                {
                    localMonitorFuncList.add(monitorLocalTaskFuncArray.getString(j));
                }
            }

            if (config_switch.has("transceiverIcmpParams") && config.has("icmpConfig"))
            {
                JSONObject icmpConfigObj = config.getJSONObject("icmpConfig");
                // As with QoS, the switch's value is ignored and the enable flag comes from
                // icmpConfig.parseJson.
                transceiverIcmpParams = icmpConfig.parseJson(icmpConfigObj);
            }

            // Needs no switch key; it is parsed whenever the config block contains it.
            if(config.has("eventReportConfig"))
            {
                JSONObject reportObject = config.getJSONObject("eventReportConfig");
                eventReportConfig.parse(reportObject);
            }
            // Reached only when every step succeeded; any JSONException above leads to false after
            // whatever partial updates were already made.
            return true;
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }
    }

    public ArrayList<String> getLocalMonitorFuncList()
    {
        return localMonitorFuncList;
    }

    public ArrayList<String> getLocalTaskFuncList()
    {
        return localTaskFuncList;
    }

    public ArrayList<String> getReleaseTaskFuncList()
    {
        return releaseTaskFuncList;
    }

    public int getDelayStartTime()
    {
        return delayStartTime;
    }
}
