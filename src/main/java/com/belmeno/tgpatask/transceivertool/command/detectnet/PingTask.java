/*
 * Runs a ping probe against one host and records the outcome as string fields in the inherited
 * result map. The constructor seeds every result key with an empty string, and checkParamValid
 * must run before executeTask because it fills the host, count, duration, size, address-family and
 * method fields that the probe reads. executeTask first checks that the task type is enabled and
 * the host passes the whitelist. It then resolves the host, keeps the first IPv4 and first IPv6
 * address, and hands them to doPingCmd. doPingCmd either calls the native ping or runs a system
 * ping process, whose text it parses with parseDetailFromPing and parseStepInfoFromPing. In "all"
 * mode with both address families present, it pings IPv4 and queues a second PingTask for IPv6
 * through TransceiverManager.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PingTask extends TNetCommandTask {
    /**
     * Set once this task has queued its IPv6 follow-up task, so a repeated executeTask on the same
     * instance does not queue it again.
     */
    private boolean hasDevided = false;

    /**
     * These parameter fields stay empty or zero until checkParamValid copies the validated and
     * defaulted values from data into them.
     */
    private String hostParam = "";
    private String v4v6Param = "";
    private String sensitiveInfoParam = "";
    private String methodParam = "";
    private int countParam = 0;
    private int durationParam = 0;
    private int sizeParam = 0;

    /**
     * data is copied into a new map, so the defaults checkParamValid writes back never touch the
     * caller's map. result is prefilled with empty strings so every key exists even when the probe
     * stops before pinging; event_id comes from one getUUID call per instance.
     */
    public PingTask(String taskName, long taskId, String type, HashMap<String, String> data,String taskScene) {
        this.name = taskName;
        this.taskScene = taskScene;
        this.taskID = taskId;
        this.type = type;
        this.data = new HashMap<>();
        this.data.putAll(data);

        result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid",String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", taskName);
        result.put("client_type", "");
        result.put("client_iptype", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain","");
        result.put("network_type","");
        result.put("ttl", "");
        result.put("send_pkg", "");
        result.put("rece_pkg", "");
        result.put("min_rtt", "");
        result.put("max_rtt", "");
        result.put("avg_rtt", "");
        result.put("pkg_loss_rate", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Pings one address and writes the ttl, packet counts, rtt and loss fields plus raw_info into
     * result. It returns SUCCESS, or ERROR_PROCESS_EXECUTE_READ when the native call or the
     * process I/O throws.
     */
    private int doPingCmd(String ip, int duration, int count, int size, String method) {
        int errorCode  = ErrorCode.SUCCESS.getKey();

        // Any method value other than "native", ignoring case, falls through to the system ping,
        // including the default "system".
        if( 0 == method.compareToIgnoreCase("native") ){
            // use native method to ping
            try {
                // The payload is a zero-filled array of size bytes. The reply is a
                // semicolon-separated list of per-packet times.
                String windowping = NativeManager.getInstance().ping(ip, new byte[size], count, 10, 200);
                String[] perrttime = windowping.split(";");

                int nsendpkg = 0;
                int nrecepkg = 0;

                float minrtt = 0;
                float maxrtt = 0;
                float avgrtt = 0;

                // Each token counts as a sent packet, and each non-empty token other than "-1.000"
                // counts as received. Example: "12.5;-1.000;10.0" gives sent 3, received 2, min
                // 10.0, max 12.5 and avg 11.25.
                for (String rttime : perrttime) {
                    nsendpkg++;
                    if (rttime != null && rttime.length() >= 1) {
                        // The lost-packet marker is matched as text, so any other token must parse
                        // as a float or the whole call lands in the catch.
                        if (rttime.compareToIgnoreCase("-1.000") != 0) {
                            float prttime = Float.parseFloat(rttime);
                            if (prttime > maxrtt) {
                                maxrtt = prttime;
                            }
                            // A minimum of zero means none set yet, so the first received time
                            // always becomes the minimum.
                            if (minrtt == 0 || prttime < minrtt) {
                                minrtt = prttime;
                            }

                            avgrtt += prttime;
                            nrecepkg += 1;
                        }
                    }
                }

                // Example: "12.5;-1.000;10.0" becomes "[12.5,-1.000,10.0]".
                result.put("raw_info",String.format("[%s]", windowping.replaceAll(";", ",")));

                // The native reply carries only times, so no ttl can be read from it.
                result.put("ttl", "na");
                result.put("send_pkg", String.valueOf(nsendpkg));
                result.put("rece_pkg", String.valueOf(nrecepkg));
                result.put("min_rtt", String.valueOf(minrtt));
                result.put("max_rtt", String.valueOf(maxrtt));

                // With no replies, avg_rtt keeps its empty string instead of dividing by zero.
                if (nrecepkg != 0) {
                    avgrtt = avgrtt / nrecepkg;
                    result.put("avg_rtt", String.valueOf(avgrtt));
                }
                if (nsendpkg != 0) {
                    // Example: 3 sent and 2 received gives 1/3, stored as about 33.33 after the
                    // multiply by 100.
                    float pkg_loss_rate = (float) ((nsendpkg - nrecepkg)) / (float) nsendpkg;
                    result.put("pkg_loss_rate", String.valueOf(pkg_loss_rate * 100));
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            }
        }else {
            // use system method to ping
            String execCmd = "ping";
            // A colon can only appear in an IPv6 literal, so that address is sent to ping6.
            if (ip.contains(":")) {
                execCmd = "ping6";
            }
            StringBuilder info = new StringBuilder();
            ArrayList<String> cmds = new ArrayList<>();

            // ping arguments: -c packet count, -s payload size, -i 0.2 seconds between packets,
            // and -w overall deadline in seconds.
            cmds.add(execCmd);
            cmds.add("-c");
            cmds.add(String.valueOf(count));
            cmds.add("-s");
            cmds.add(String.valueOf(size));
            cmds.add("-i");
            cmds.add("0.2");
            cmds.add("-w");
            cmds.add(String.valueOf(duration));
            cmds.add(ip);
            Process process = null;
            LineNumberReader errReader = null;
            LineNumberReader inReader = null;
            InputStreamReader errIn = null;
            InputStreamReader stdIn = null;
            try {
                // Passing an argument array runs ping directly without a shell, so the host string
                // is not parsed by a shell.
                process = Runtime.getRuntime().exec(cmds.toArray(new String[0]));

                errIn = new InputStreamReader(process.getErrorStream());
                errReader = new LineNumberReader(errIn);
                String line = "";

                // Standard error is drained first, then standard output, and both go into one
                // buffer that the parsers scan.
                while ((line = errReader.readLine()) != null) {
                    info.append(line);
                    info.append("\n");
                }

                stdIn = new InputStreamReader(process.getInputStream());
                inReader = new LineNumberReader(stdIn);
                line = "";

                while ((line = inReader.readLine()) != null) {
                    info.append(line);
                    info.append("\n");
                }
                // The process exit value is never read, so the result stays SUCCESS as long as
                // reading the output did not throw; the parsers decide what the text means.
                errorCode = ErrorCode.SUCCESS.getKey();
            } catch (Exception e) {
                errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
                e.printStackTrace();
                LogUtil.e(tag, e.toString());
            } finally {
                try {
                    if (stdIn != null) {
                        stdIn.close();
                    }
                    if (process != null) {
                        process.destroy();
                    }
                    if (inReader != null) {
                        inReader.close();
                    } else if (errReader != null) {
                        errReader.close();
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            LogUtil.v(tag, String.format("ping result:%s ", info.toString()));

            // Fields the parser could not read come back as empty strings and overwrite the
            // constructor's empty values.
            HashMap<String, String> extract = parseDetailFromPing(info.toString());
            ArrayList<String> stepInfo = parseStepInfoFromPing(info.toString());
            // The list's toString gives text like "[10.1, -1, 10.3]".
            result.put("raw_info", stepInfo.toString());

            result.put("ttl", extract.get("ttl"));
            result.put("send_pkg", extract.get("send_pkg"));
            result.put("rece_pkg", extract.get("rece_pkg"));
            result.put("min_rtt", extract.get("min_rtt"));
            result.put("max_rtt", extract.get("max_rtt"));
            result.put("avg_rtt", extract.get("avg_rtt"));
            result.put("pkg_loss_rate", extract.get("pkg_loss_rate"));
        }

        return errorCode;
    }

    /**
     * {
     * pkg_loss_rate:float,
     * min_rtt:float,
     * max_rtt:float,
     * avg_rtt:float,
     * send_pkg:float,
     * rece_pkg:float,
     * ttl:int
     * }
     */
    private HashMap<String, String> parseDetailFromPing(String info) {
        // Every key is preset to an empty string, so callers can copy all seven without null
        // checks even after a parse failure.
        HashMap<String, String> extract = new HashMap<>();
        extract.put("pkg_loss_rate", "");
        extract.put("min_rtt", "");
        extract.put("avg_rtt", "");
        extract.put("max_rtt", "");
        extract.put("send_pkg", "");
        extract.put("rece_pkg", "");
        extract.put("ttl", "");

        if (info == null || info.length() <= 0) {
            return extract;
        }

        // Lowercasing lets the keyword searches below match output such as "TTL=" or "Statistics".
        info = info.toLowerCase();
        try {
            if (info.contains("ttl")) {
                // Only the first "ttl" occurrence is used. Example: "icmp_seq=1 ttl=57 time=10.1
                // ms" keeps the text after the following "=", and the first space-separated token
                // gives 57.
                String ttlinfo = info.substring(info.indexOf("ttl"));
                ttlinfo = ttlinfo.substring(ttlinfo.indexOf("=") + 1);
                extract.put("ttl", String.valueOf(Integer.parseInt((ttlinfo.split(" "))[0])));
            }

            if (info.contains("rtt")) {
                // Skips "= " after "rtt". Example: "rtt min/avg/max/mdev = 9.8/10.2/11.0/0.4 ms"
                // splits on "/" into min 9.8, avg 10.2 and max 11.0.
                String rttinfo = info.substring(info.indexOf("rtt"));
                rttinfo = rttinfo.substring(rttinfo.indexOf("=") + 2);
                String[] rttinfoA = rttinfo.split("/");
                extract.put("min_rtt", String.valueOf(Float.parseFloat(rttinfoA[0])));
                extract.put("avg_rtt", String.valueOf(Float.parseFloat(rttinfoA[1])));
                extract.put("max_rtt", String.valueOf(Float.parseFloat(rttinfoA[2])));
            }
            float nSendPkg = 0F;
            float nReceivePkg = 0F;
            float nErrorPkg = 0F;
            float nLossPkgRate = 0F;
            if (info.contains("statistics")) {
                // Reads the line after the one containing "statistics". Example: "10 packets
                // transmitted, 8 received, 20% packet loss" gives sent 10, received 8 and loss 20;
                // Float.parseFloat trims the spaces around each number.
                String statinfo = info.substring(info.indexOf("\n", info.indexOf("statistics")) + 1);
                String[] statisA = statinfo.substring(0, statinfo.indexOf("\n")).split(",");
                for (String statis : statisA) {
                    if (statis.contains("packets transmitted")) {
                        nSendPkg = Float.parseFloat((statis.substring(0, statis.indexOf("packets transmitted"))));
                    } else if (statis.contains("received")) {
                        nReceivePkg = Float.parseFloat((statis.substring(0, statis.indexOf("received"))));
                    } else if (statis.contains("errors")) {
                        nErrorPkg = Float.parseFloat((statis.substring(0, statis.indexOf("errors"))));
                    } else if (statis.contains("packet loss")) {
                        nLossPkgRate = Float.parseFloat((statis.substring(0, statis.indexOf("%"))));
                    }
                }
            }

            // With total loss and no ttl-exceeded line, the parsed counts and the loss percentage
            // are reported as they stand.
            if (info.contains("100%") && !info.contains("exceed")) {//100%，而且无ttl exceed
                extract.put("pkg_loss_rate", String.valueOf(nLossPkgRate));
                extract.put("send_pkg", String.valueOf(nSendPkg));
                extract.put("rece_pkg", String.valueOf(nReceivePkg));
            } else {
                // When a transmitted count was parsed, loss and received come from the
                // "received" field. Example: 10 sent and 8 received gives a loss rate of 20.0
                // and rece_pkg 8.0.
                if (nSendPkg != 0F) {
                    extract.put("pkg_loss_rate", String.valueOf((nSendPkg - nReceivePkg) * 100F / nSendPkg));
                    extract.put("send_pkg", String.valueOf(nSendPkg));
                    extract.put("rece_pkg", String.valueOf(nReceivePkg));
                } else if (nLossPkgRate != 0F || (nErrorPkg + nReceivePkg) == 0F) {
                    extract.put("pkg_loss_rate", String.valueOf(nLossPkgRate));
                } else {
                    // Example: 2 errors and 8 received gives send_pkg 10.0, rece_pkg 8.0 and a
                    // loss rate of 20.0.
                    extract.put("pkg_loss_rate", String.valueOf(nErrorPkg * 100F / (nErrorPkg + nReceivePkg)));
                    extract.put("send_pkg", String.valueOf(nErrorPkg + nReceivePkg));
                    extract.put("rece_pkg", String.valueOf(nReceivePkg));
                }
            }
        } catch (Exception e) {
            LogUtil.e(tag, e.toString());
        }
        return extract;
    }

    /**
     * Builds one entry per reply line in output order: the time= value for a normal reply, "-1"
     * for a ttl-exceeded line and "-2" for a timeout line. Lines matching none of these are
     * skipped.
     */
    private ArrayList<String> parseStepInfoFromPing(String info) {
        ArrayList<String> stepinfo = new ArrayList<String>();

        if (info == null || info.length() <= 0) {
            return stepinfo;
        }

        info = info.toLowerCase();
        try {
            for (String pMsgline : info.split("\n")) {
                if (pMsgline.contains("ttl")
                        && pMsgline.contains("icmp_seq") && pMsgline.contains("time=")
                        && pMsgline.contains(" ")) {
                    // Example: "64 bytes ... icmp_seq=1 ttl=57 time=10.1 ms" keeps "10.1 ms", and
                    // the token before the space is "10.1".
                    pMsgline = pMsgline.split("time=")[1];
                    stepinfo.add(pMsgline.split(" ")[0]);
                } else if (pMsgline.contains("icmp_seq") && pMsgline.contains("exceed")) {
                    stepinfo.add("-1");
                } else if (pMsgline.contains("icmp_seq") && pMsgline.contains("timeout")) {
                    stepinfo.add("-2");
                }
            }
        } catch (Exception e) {
            LogUtil.e(tag, e.toString());
        }
        return stepinfo;
    }


    @Override
    public boolean checkParamValid() {
        if (this.data == null) {
            return false;
        }
        if (!this.data.containsKey("type")) {
            // 未设置探测类型
            return false;
        }
        if (!this.data.containsKey("host") || this.data.get("host") == null || this.data.get("host").length() < 1) {
            return false;
        }
        hostParam = this.data.get("host");

        StringBuilder fixParameter = new StringBuilder();
        try {
            // A missing key yields null, and parseInt(null) throws, so absent and non-numeric
            // counts both fall back to 3. The accepted range is 1 to 200.
            int count = Integer.parseInt(this.data.get("count"));
            if (count > 200 || count < 1) {
                this.data.put("count", String.valueOf(3));
                fixParameter.append("count:3");
                countParam = 3;
            } else {
                countParam = count;
            }
        } catch (Exception e) {
            this.data.put("count", String.valueOf(3));
            fixParameter.append("count:3");
            countParam = 3;
        }

        try {
            // The accepted duration is 1 to 40 seconds, used as the ping -w deadline, and anything
            // else becomes 20.
            int duration = Integer.parseInt(this.data.get("duration"));
            if (duration > 40 || duration < 1) {
                this.data.put("duration", String.valueOf(20));
                fixParameter.append("duration:20");
                durationParam = 20;
            } else {
                durationParam = duration;
            }
        } catch (Exception e) {
            this.data.put("duration", String.valueOf(20));
            fixParameter.append("duration:20");
            durationParam = 20;
        }

        try {
            // The accepted payload size is 16 to 1500 bytes, and out-of-range or unparsable values
            // become 16.
            int size = Integer.parseInt(this.data.get("size"));
            if (size > 1500 || size < 16) {
                this.data.put("size", String.valueOf(16));
                fixParameter.append("size:16");
                sizeParam = 16;
            } else {
                sizeParam = size;
            }
        } catch (Exception e) {
            this.data.put("size", String.valueOf(16));
            fixParameter.append("size:16");
            sizeParam = 16;
        }

        // Defaults are written back into data as well, so the copied map given to a follow-up IPv6
        // task carries them.
        if (!this.data.containsKey("v4v6") || this.data.get("v4v6") == null) {
            this.data.put("v4v6", "all");
        }
        v4v6Param = this.data.get("v4v6");

        if (!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
            this.data.put("sensitiveInfo", "");
        }
        sensitiveInfoParam = this.data.get("sensitiveInfo");

        if (!this.data.containsKey("method") || this.data.get("method") == null) {
            this.data.put("method", "system");
        }
        methodParam = this.data.get("method");

        result.put("fixedParam", fixParameter.toString());
        return true;
    }

    @Override
    public void executeTask() {
        long startTimeStamp = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), startTimeStamp));

        try {
            result.put("domain",hostParam);
            result.put("send_size", String.valueOf(sizeParam));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);
            // The sensitiveInfo string is split on commas, and the map returned by getGdprInfo is
            // merged into result, overwriting any keys they share.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            // 先判断任务类型开关，再判断白名单
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            } else if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)) {
                LogUtil.e(tag, String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                status = TaskStatus.FAILED.getKey();
            } else {
                long dnsStartTimeStamp = System.currentTimeMillis();
                ArrayList<String> allip = NetUtil.getIPByLocalDns(hostParam);
                // dns_resolve_time is the wall-clock milliseconds spent in the local DNS lookup.
                result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStartTimeStamp));

                String ipv4 = null, ipv6 = null;

                // Only the first address of each family is kept. An exception from getByName exits
                // through the outer catch as an unknown task failure.
                for (int i = 0; i < allip.size(); i++) {
                    if (InetAddress.getByName(allip.get(i)) instanceof Inet6Address) {
                        if (ipv6 == null) {
                            ipv6 = allip.get(i);
                        }
                    } else if (InetAddress.getByName(allip.get(i)) instanceof Inet4Address) {
                        if (ipv4 == null) {
                            ipv4 = allip.get(i);
                        }
                    }
                }

                LogUtil.i(tag,String.format(Locale.ENGLISH, "TaskId=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s",taskID,ipv4,ipv6,v4v6Param));
                // 按照入参进行探测
                if (v4v6Param.compareToIgnoreCase("all") == 0) {
                    if (ipv4 != null) {
                        result.put("client_addr",TransceiverManager.getInstance().localIp4);
                        result.put("server_addr", ipv4);
                        result.put("local_dns", TransceiverManager.getInstance().localDns4);
                        result.put("client_iptype","4");
                        errorCode = doPingCmd(ipv4, durationParam, countParam, sizeParam, methodParam);
                    }

                    // With both families resolved, this task pings IPv4 only and queues a copy
                    // with v4v6 set to "v6". That copy takes the "v6" branch, so it cannot split
                    // again.
                    if (ipv6 != null && !hasDevided) {
                        if (ipv4 == null) {
                            result.put("client_addr",TransceiverManager.getInstance().localIp6);
                            result.put("server_addr", ipv6);
                            result.put("local_dns", TransceiverManager.getInstance().localDns6);
                            result.put("client_iptype","6");

                            // IPv6 is pinged only when netprottype contains "6". Otherwise the
                            // task reports ERROR_NETSTACK_UNSUPPORT.
                            if(TransceiverManager.getInstance().netprottype.contains("6")) {
                                errorCode = doPingCmd(ipv6, durationParam, countParam, sizeParam, methodParam);
                            } else {
                                errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                            }
                        } else {
                            // auto task
                            HashMap<String, String> newData = new HashMap<>(data);
                            newData.put("v4v6", "v6");
                            // The follow-up task reuses this task's name, id and scene, and it has
                            // its own result map and event_id.
                            TransceiverManager.getInstance().addTaskList(-1, new PingTask(this.name, taskID, "ping", newData,this.taskScene));
                            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Host %s has v6 ip,so auto add a new task:ipv4=%s,ipv6=%s,v4v6=%s", taskID, hostParam, ipv4, ipv6, data.get("v4v6")));
                            hasDevided = true;
                        }
                    }
                } else if (v4v6Param.compareToIgnoreCase("v6") == 0) {
                    if (ipv6 != null) {
                        result.put("client_addr",TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype","6");
                        if(TransceiverManager.getInstance().netprottype.contains("6")) {
                            errorCode = doPingCmd(ipv6, durationParam, countParam, sizeParam, methodParam);
                        }else{
                            errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                        }
                    }
                } else if (v4v6Param.compareToIgnoreCase("v4") == 0) {
                    if (ipv4 != null) {
                        result.put("client_addr",TransceiverManager.getInstance().localIp4);
                        result.put("server_addr", ipv4);
                        result.put("local_dns", TransceiverManager.getInstance().localDns4);
                        result.put("client_iptype","4");
                        errorCode = doPingCmd(ipv4, durationParam, countParam, sizeParam, methodParam);
                    }
                }
                status = TaskStatus.DONE.getKey();
            }
        } catch (Exception e) {
            // Any exception overrides an earlier error code with ERROR_TASK_FAIL_UNKNOWN and marks
            // the task FAILED.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End! ", taskID));
            result.put("event_code", String.valueOf(errorCode));
            long currTimeStamp = System.currentTimeMillis();
            // The total time covers everything from the start of executeTask, including DNS
            // resolution and the ping run.
            result.put("event_total_time", String.valueOf(currTimeStamp - startTimeStamp));
        }
    }
}
