/*
 * Runs a network probe against one host: it checks and normalizes the task parameters, resolves
 * the host through local DNS, sends TCP or UDP packets to one resolved address, and writes packet
 * counts and timings into the result map. checkParamValid must run before executeTask, because it
 * fills the fields that executeTask, reallyExecuteTask and the result checkers read instead of the
 * raw data map. executeTask applies the control-config and whitelist gates, resolves the host, and
 * picks the address family; in "all" mode with both families found, it queues a v6-only copy of
 * itself and probes IPv4 here. reallyExecuteTask hands the probe to NetUtil, and checkTCPResult or
 * checkUDPResult turn the raw replies into result fields.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BoceTask extends TNetCommandTask {

    /**
     * Set by executeTask to whether a v6-only copy of this task was queued in "all" mode.
     */
    private boolean hasDevided = false;
    /**
     * Parsed, range-checked copies of the task data, filled by checkParamValid; the probe methods
     * read these rather than the data map.
     */
    private String methodParam = "";
    private String hostParam = "";
    private String contentParam = "";
    private String v4v6Param = "";
    private String sensitiveInfoParam = "";
    private int portParam = 0;
    private int countParam = 0;
    private int timeoutParam = 0;
    private int intervalParam = 0;
    /**
     * First IPv4 and IPv6 addresses returned by local DNS, set by checkIpByLocalDns; null means
     * that family was not found and its probe is skipped.
     */
    private String ipv4Param = null;
    private String ipv6Param = null;

    public BoceTask(String name, long taskID, String type, HashMap<String, String> data, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        // The caller's map is copied, so the defaults that checkParamValid writes back do not
        // touch it.
        this.data = new HashMap<>();
        this.data.putAll(data);
        this.result = new HashMap<>();

        // Every reported key is seeded with an empty string, so a task that stops early still
        // reports every field.
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);

        result.put("client_type", "");
        result.put("client_iptype", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("protocol", "");
        result.put("port", "");
        result.put("network_type", "");
        result.put("send_pkg", "");
        result.put("rece_pkg", "");
        result.put("send_pkg_total_time", "");
        result.put("rece_pkg_total_time", "");
        result.put("send_pkg_avg_time", "");
        result.put("rece_pkg_avg_time", "");
        result.put("dns_resolve_time", "");
        result.put("connect_time", "");

        result.put("event_code", "");
        result.put("event_total_time", "");

    }

    /**
     * Keeps only the first address of each family, in DNS order: for the list [v6a, v4a, v4b],
     * ipv6Param becomes v6a and ipv4Param becomes v4a. A field is only written when an address of
     * that family was found.
     */
    public void checkIpByLocalDns() throws UnknownHostException {

        String resIP4 = null;
        String resIP6 = null;

        ArrayList<String> ips = NetUtil.getIPByLocalDns(hostParam);
        for (int i = 0; i < ips.size(); i++) {

            // For a literal address, getByName only parses it; an UnknownHostException propagates
            // to executeTask, which marks the task FAILED.
            if (InetAddress.getByName(ips.get(i)) instanceof Inet6Address) {
                if (resIP6 == null) {
                    resIP6 = ips.get(i);
                }
            } else if (InetAddress.getByName(ips.get(i)) instanceof Inet4Address) {
                if (resIP4 == null) {
                    resIP4 = ips.get(i);
                }
            }

        }

        if (resIP4 != null) {
            this.ipv4Param = resIP4;
        } else {
            LogUtil.w(tag, "this device is not support ip v4!");
        }

        if (resIP6 != null) {
            this.ipv6Param = resIP6;
        } else {
            LogUtil.w(tag, "this device is not support ip v6!");
        }

        return;
    }

    @Override
    public boolean checkParamValid() {
        // Only a missing type, a method that is not three characters, an empty host or a bad port
        // reject the task; the other parameters are repaired with defaults, written back to data,
        // and summarised in the "fixedParam" result.
        if (this.data == null) return false;
        if (!this.data.containsKey("type")) return false;

        // Any three-letter method passes here; reallyExecuteTask later answers anything other than
        // TCP or UDP with ERROR_PARAM_TASK_INVALID.
        if (!this.data.containsKey("method") || this.data.get("method") == null ||
                this.data.get("method").length() != 3) {
            return false;
        }
        methodParam = this.data.get("method");


        if (!this.data.containsKey("host") || this.data.get("host") == null ||
                this.data.get("host").length() < 1) {
            return false;
        }
        hostParam = this.data.get("host");


        try {
            // A missing port makes parseInt throw, so it ends in the catch and the task is
            // rejected.
            int param = Integer.parseInt(this.data.get("port"));

            if (param > 65535 || param < 1) {
                return false;
            }
            portParam = param;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        StringBuilder errorFixedBuilder = new StringBuilder();

        try {
            int param = Integer.parseInt(this.data.get("count"));

            // A count outside 1..100, or one that does not parse, becomes 3.
            if (param > 100 || param < 1) {
                this.data.put("count", String.valueOf(3));
                errorFixedBuilder.append("count:3");
                countParam = 3;
            } else {
                countParam = param;
            }
        } catch (Exception e) {
            this.data.put("count", String.valueOf(3));
            errorFixedBuilder.append("count:3");
            countParam = 3;
        }

        try {
            // A missing timeout defaults to 1500 ms; values below 10 are raised to 10, but values
            // above 30000 fall back to 1500 instead of being capped, so 5 becomes 10 and 50000
            // becomes 1500.
            int param = 1500;
            if (this.data.containsKey("timeout")) {
                param = Integer.parseInt(this.data.get("timeout"));
                if (param < 10) {
                    param = 10;
                } else {
                    if (param > 30000) {
                        param = 1500;
                    }
                }
            }
            timeoutParam = param;
            this.data.put("timeout", String.valueOf(param));
            // Timeout and interval are appended even when unchanged, with no separator between
            // entries, so fixedParam can read "count:3timeout:1500interval:10".
            errorFixedBuilder.append("timeout:");
            errorFixedBuilder.append(param);
        } catch (Exception e) {
            LogUtil.e(tag, "parse timeout param exception!");
            timeoutParam = 1500;
            this.data.put("timeout", String.valueOf(1500));
            errorFixedBuilder.append("timeout:");
            errorFixedBuilder.append(1500);
        }

        try {
            // A missing interval, or one outside 10..30000, becomes 10 ms.
            int param = 10;
            if (this.data.containsKey("interval")) {
                param = Integer.parseInt(this.data.get("interval"));
                if (param < 10 || param > 30000) {
                    param = 10;
                }
            }
            intervalParam = param;
            this.data.put("interval", String.valueOf(param));
            errorFixedBuilder.append("interval:");
            errorFixedBuilder.append(param);
        } catch (Exception e) {
            LogUtil.e(tag, "parse interval param exception!");
            intervalParam = 10;
            this.data.put("interval", String.valueOf(10));
            errorFixedBuilder.append("interval:");
            errorFixedBuilder.append(10);
        }

        String ret = null;

        if (this.data.containsKey("content")) {
            ret = this.data.get("content");
        }

        // Content must be 1 to 128 characters; otherwise the payload "boce" is used.
        if (ret == null || ret.length() > 128 || ret.length() < 1) {
            this.data.put("content", "boce");
            errorFixedBuilder.append("content:boce");
            ret = "boce";
        }
        contentParam = ret;

        this.v4v6Param = this.data.get("v4v6");

        // Absent or null v4v6 means "all"; any other string passes through, and executeTask
        // accepts only all, v4 or v6, ignoring case.
        if (!this.data.containsKey("v4v6") || this.data.get("v4v6") == null) {
            this.data.put("v4v6", "all");
            v4v6Param = "all";
        }

        sensitiveInfoParam = this.data.get("sensitiveInfo");
        // The empty default lets executeTask split this value without a null check.
        if (!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
            this.data.put("sensitiveInfo", "");
            sensitiveInfoParam = "";
        }

        this.result.put("fixedParam", errorFixedBuilder.toString());
        return true;
    }

    public ErrorCode checkTCPResult(ArrayList<String> result) {

        // The first entry is the connect time, or "-1" when the connect failed: an empty list
        // means the stack could not run the probe, and a failed connect fails the probe, leaving
        // the packet fields as the empty strings set in the constructor.
        if (result.size() < 1) {
            return ErrorCode.ERROR_NETSTACK_UNSUPPORT;
        }
        this.result.put("connect_time", result.get(0));
        if (result.get(0).equals("-1")) {
            return ErrorCode.FAILED;
        } else if (result.size() == 1) {
            return ErrorCode.SUCCESS;
        }

        float sendTotal = 0;
        float receiveTotal = 0;
        int sendPackage = 0;
        int receivePackage = 0;

        // entries after the first hold "send;receive" timings
        for (int i = 1; i < result.size(); i++) {
            // Each later entry must contain a ';'; one without it throws out of the array, and
            // executeTask turns that into FAILED with ERROR_TASK_FAIL_UNKNOWN.
            String sendPacTime = result.get(i).split(";")[0];
            String receivePacTime = result.get(i).split(";")[1];

            sendPackage++;
            // "-1" as the receive time marks a lost packet; it still counts as sent, but neither
            // of its times enters the totals. So both averages are over the answered packets, e.g.
            // send times 10 and 20 with one loss out of three give 30/2 = 15.0.
            if (receivePacTime.compareToIgnoreCase("-1") != 0) {

                sendTotal += Float.parseFloat(sendPacTime);
                receiveTotal += Float.parseFloat(receivePacTime);
                receivePackage++;
            }
        }

        this.result.put("send_pkg", String.valueOf(sendPackage));
        this.result.put("rece_pkg", String.valueOf(receivePackage));
        this.result.put("send_pkg_total_time", String.valueOf(sendTotal));
        this.result.put("rece_pkg_total_time", String.valueOf(receiveTotal));

        // With no answered packets, float division would give NaN, so "0" is written instead.
        if (receivePackage > 0) {
            this.result.put("send_pkg_avg_time", String.valueOf(sendTotal / receivePackage));
        } else {
            this.result.put("send_pkg_avg_time", "0");
        }

        if (receivePackage > 0) {
            this.result.put("rece_pkg_avg_time", String.valueOf(receiveTotal / receivePackage));
        } else {
            this.result.put("rece_pkg_avg_time", "0");
        }


        return ErrorCode.SUCCESS;
    }

    /**
     * Each NetworkData is one sent packet, and mResult marks a reply. Only replied packets add to
     * the totals: three sent with two replies at send times 4 and 6 give send_pkg 3, rece_pkg 2
     * and a send average of 5.0. Unlike TCP, there is no connect time.
     */
    public ErrorCode checkUDPResult(ArrayList<NetworkData> result) {

        // An empty list is read as the network stack being unable to run the probe.
        if (result.size() < 1) {
            return ErrorCode.ERROR_NETSTACK_UNSUPPORT;
        }

        float sendTotal = 0;
        float receiveTotal = 0;
        int sendPackage = 0;
        int receivePackage = 0;

        for (int i = 0; i < result.size(); i++) {
            sendPackage++;
            NetworkData singleResult = result.get(i);
            if (singleResult.mResult) {
                sendTotal += (float) singleResult.mSendTime;
                receiveTotal += (float) singleResult.mRecvTime;
                receivePackage++;
            }
        }

        this.result.put("send_pkg", String.valueOf(sendPackage));
        this.result.put("rece_pkg", String.valueOf(receivePackage));
        this.result.put("send_pkg_total_time", String.valueOf(sendTotal));
        this.result.put("rece_pkg_total_time", String.valueOf(receiveTotal));

        if (receivePackage > 0) {
            this.result.put("send_pkg_avg_time", String.valueOf(sendTotal / receivePackage));
        } else {
            this.result.put("send_pkg_avg_time", "0");
        }

        if (receivePackage > 0) {
            this.result.put("rece_pkg_avg_time", String.valueOf(receiveTotal / receivePackage));
        } else {
            this.result.put("rece_pkg_avg_time", "0");
        }

        return ErrorCode.SUCCESS;
    }

    @Override
    public void executeTask() {
        long timeBegin = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", this.taskID, this.data.toString(), timeBegin));

        try {
            // Descriptive fields are filled before the gates, so a rejected task still reports
            // what it would have probed.
            this.result.put("domain", this.data.get("host"));
            this.result.put("protocol", this.data.get("method"));
            this.result.put("port", this.data.get("port"));
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_type", TransceiverManager.getInstance().netprottype);
            this.result.putAll(SensitiveInfoMaganer.getGdprInfo(this.sensitiveInfoParam.split(",")));

            // This early return leaves status as it was; the finally block still writes event_code
            // and the total time.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", this.name));
                this.errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(this.hostParam)) {
                LogUtil.e(tag, String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }

            checkIpByLocalDns();
            long timeDnsDone = System.currentTimeMillis();
            // Measured from timeBegin, so this time also includes the config and whitelist checks.
            this.result.put("dns_resolve_time", String.valueOf(timeDnsDone - timeBegin));

            // In "all" mode, when both families resolved, the v6 probe goes to a queued copy and
            // only the IPv4 probe runs in this task.
            if (this.v4v6Param.compareToIgnoreCase("all") == 0) {
                this.hasDevided = shouldDevideV6Task();

                // When the needed address family was not resolved, no probe runs, errorCode keeps
                // its earlier value, and status is still set to DONE.
                if (this.ipv4Param != null) {
                    this.errorCode = reallyExecuteTask(this.ipv4Param, false).getKey();
                }

            } else if (this.v4v6Param.compareToIgnoreCase("v6") == 0) {
                if (this.ipv6Param != null) {
                    this.errorCode = reallyExecuteTask(this.ipv6Param, true).getKey();
                }

            } else if (this.v4v6Param.compareToIgnoreCase("v4") == 0) {
                if (this.ipv4Param != null) {
                    this.errorCode = reallyExecuteTask(this.ipv4Param, false).getKey();
                }
            } else {
                this.errorCode = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
            }

            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", this.taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d End!", this.taskID));
            // Runs on every path, including the early returns, so event_code and event_total_time
            // are always filled.
            this.result.put("event_code", String.valueOf(this.errorCode));
            long time = System.currentTimeMillis();

            this.result.put("event_total_time", String.valueOf(time - timeBegin));
        }
    }

    /**
     * Records the local address and DNS server of the chosen family, then runs the probe named by
     * methodParam, ignoring case. Only the UDP probe receives the timeout and interval; the TCP
     * probe gets host, port, count and content.
     */
    public ErrorCode reallyExecuteTask(String host, boolean isIPV6) {

        if (isIPV6) {
            this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
            this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
            this.result.put("client_iptype", "6");
        } else {
            this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
            this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
            this.result.put("client_iptype", "4");
        }

        this.result.put("server_addr", host);

        if (methodParam.compareToIgnoreCase("UDP") == 0) {
            ArrayList<NetworkData> udpResultList = NetUtil.sendUDPClient(host,
                    portParam, countParam, contentParam, timeoutParam, intervalParam);

            return checkUDPResult(udpResultList);
        } else if (methodParam.compareToIgnoreCase("TCP") == 0) {
            ArrayList<String> tcpResultList = NetUtil.sendTCPClient(host,
                    portParam, countParam, contentParam);
            return checkTCPResult(tcpResultList);
        } else {
            return ErrorCode.ERROR_PARAM_TASK_INVALID;
        }
    }

    /**
     * Returns true only when both families resolved. The copy keeps the name, taskID and scene,
     * uses type "boce", and takes the data as already normalized by checkParamValid, with v4v6
     * forced to "v6".
     */
    public boolean shouldDevideV6Task() {

        if (this.ipv4Param != null && this.ipv6Param != null) {

            // A new map is built so this task's own data keeps "all".
            HashMap<String, String> paramDevide = new HashMap<String, String>(this.data);
            paramDevide.put("v4v6", "v6");

            BoceTask detectNewTask = new BoceTask(this.name,
                    this.taskID,
                    "boce",
                    paramDevide,
                    this.taskScene);

            TransceiverManager.getInstance().addTaskList(-1, detectNewTask);

            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Host %s has v6 ip,so auto add a new task ipv4=%s,ipv6=%s,v4v6=%s",
                    this.taskID, hostParam, ipv4Param, ipv6Param, v4v6Param));

            return true;
        }
        return false;
    }
}
