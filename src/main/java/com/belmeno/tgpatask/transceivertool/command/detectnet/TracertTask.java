/*
 * Runs a traceroute probe task and writes its outcome into the shared result map. checkParamValid
 * must run first: it validates the request map, clamps maxHops, method, count and size into range
 * with defaults, and fills the fields that executeTask reads. executeTask checks the feature
 * switch and the whitelist, resolves the host through local DNS and keeps the first IPv4 and IPv6
 * address. It traces one of them, or with v4v6 "all" and both families present it traces IPv4 here
 * and queues a second task for IPv6. Tracing either goes to the native tracert (method 6) or
 * raises the TTL hop by hop, running the system ping through pingCmd and reading its text with
 * parseIpFromPing and parseDelayFromPing.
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

public class TracertTask extends TNetCommandTask {
    /**
     * Both patterns are lowercase because parseIpFromPing lowercases the ping output before
     * matching; each marks the line naming the hop router that dropped the probe.
     */
    static String rMatchTtlExceed4 = "time to live exceeded"; //ipv4 TTL超时提示
    static String rMatchTtlExceed6 = "time exceeded: hop limit"; //ipv6 跳数超限提示
    /**
     * Marks a reply line from the probed address itself; each hop probe sends a single packet, so
     * only sequence number 1 is matched.
     */
    static String rMatchTtlIp = "icmp_seq=1 ttl=";  //回包行匹配
    /**
     * Set once this task has queued a separate IPv6 task, so running executeTask again on the same
     * instance does not queue another.
     */
    private boolean hasDevided = false;//V6地址分配成另外一个探测的标志位
    String hostParam = "";  //必选参数
    String v4v6Param = "";  //可选参数
    String sensitiveInfoParam = "";  //可选参数
    /**
     * These four are filled only by checkParamValid and stay 0 until it runs.
     */
    int maxHopsParam = 0;  //服务器的默认参数
    int methodParam = 0;   //服务器的默认参数
    int countParam = 0;  //服务器的默认参数
    int sizeParam = 0;  //服务器的默认参数

    /**
     * Copies params into a new map so the corrections made in checkParamValid do not touch the
     * caller's map. Every result key is created up front with an empty value, so the report
     * carries all fields even when the task stops early.
     */
    public TracertTask(String taskName, long taskId, String type, HashMap<String, String> params, String taskScene) {
        name = taskName;
        this.taskScene = taskScene;
        taskID = taskId;
        this.type = type;
        data = new HashMap<>();
        data.putAll(params);
        result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID()); //随机生成
        result.put("event_type", taskName);
        result.put("client_type", ""); //当前网络协议类型
        result.put("client_iptype", ""); //当前使用的ip地址的类型，4-ipv4,6-ipv6
        result.put("client_addr", "");  //源ip地址
        result.put("server_addr", "");  //目的地址
        result.put("local_dns", "");  //探测时所用的本地DNS
        result.put("domain", "");  //检测的host地址
        result.put("network_type", "");  //当前网络类型
        result.put("size", "");  //ping包大小
        result.put("count", "");  //探测次数
        result.put("maxHops", "");  //TTL
        result.put("method", "");  //traceroute方式
        result.put("trace_info", ""); //"跳序号，跳ip地址，跳延迟(单位毫秒)",不同跳信息使用;分隔
        result.put("dns_resolve_time", "");  //本地dns的解析延迟（单位毫秒）
        result.put("event_code", "");  //定义错误码，ErrorCode
        result.put("event_total_time", "");  //任务执行耗时（单位毫秒）
    }

    private String doTraceCmd(String host, int ping_qty, int ping_length, int ping_type, int ping_timeout) {
        StringBuilder tracertStat = new StringBuilder();
        String pingIp = "";
        // Method 6 hands the whole trace to native code with a zero-filled payload of ping_length
        // bytes.
        if (ping_type == 6){
            // 调用traceroute
            tracertStat.append(NativeManager.getInstance().tracert(host, new byte[ping_length], ping_qty, 10, 300, ping_timeout));
        } else{
            // maxHops 30 probes TTL 1 to 30.
            for (int TTL = 1; TTL <= ping_timeout; TTL++) {
                // Each hop is found by one 32-byte ping whose TTL equals the hop number; the
                // router that drops it is named in the output.
                String resultStr = pingCmd(1, 32, TTL, host);
                // Output shorter than 3 characters means the ping process gave nothing usable, so
                // the whole trace stops here, not just this hop.
                if (resultStr.length() < 3) {
                    LogUtil.i(tag, "\u8c03\u7528\u6267\u884cping\u547d\u4ee4\u5f02\u5e38");
                    break;
                }
                pingIp = parseIpFromPing(resultStr);
                String delayStr = "*";
                String ipStr = "***";
                // A silent hop ends the trace only for method 1; any other method records "***"
                // and "*" and moves on, e.g. "4 *** *;".
                if (pingIp == null || pingIp.length() == 0) {
                    if (ping_type == 1) //第1种情况：本跳没有收到回传信息，则终止探测
                        break;
                } else {
                    // The delay is measured separately by pinging the hop address itself with the
                    // requested count and size and a TTL of 30.
                    String re = pingCmd(ping_qty, ping_length, 30, pingIp);
                    delayStr = parseDelayFromPing(re);
                    ipStr = pingIp;
                }
                tracertStat.append(String.format(Locale.ENGLISH, "%d %s %s;", TTL, ipStr, delayStr));
                // host is the resolved address, so the loop stops once the destination itself
                // answers; otherwise it runs to maxHops.
                if (ipStr.compareToIgnoreCase(host) == 0) //假如已到达目的IP,则终止探测
                    break;
            }
        }

        return tracertStat.toString();
    }

    /**
     * Collects the value after "time=" from each reply line that also holds icmp_seq= and ttl=,
     * joined by spaces. The statistics line ("time 1372ms") has no "time=", so it is skipped. For
     * "icmp_seq=1 ttl=60 time=1.840 ms" the result is "1.840"; null, empty or unmatched input
     * gives "".
     */
    private String parseDelayFromPing(String pingStr) { //"from 10.191.46.221: icmp_seq=1 ttl=60 time=1.840 ms\nping statistics ------10.191.46.221:\n1 pa");
        String pingDelayArrResult = "";
        if ( pingStr==null || (pingStr.length()<=0))
            return pingDelayArrResult;
        pingStr = pingStr.toLowerCase(); //转为小写后匹配
        try {
            String[] pingRet = pingStr.split("\\n");
            for (String s : pingRet) {
                if (s.contains("icmp_seq="))
                    if (s.contains("ttl="))
                        if (s.contains("time=")) {
                            String[] delayPart = s.split("time=");
                            String delay = delayPart[1].split(" ")[0]; //取time=后的时延
                            pingDelayArrResult = String.format("%s %s", pingDelayArrResult, delay);
                        }
            }
        } catch (Exception e) {
            // An exception keeps the delays gathered before it.
            e.printStackTrace();
        }
        return pingDelayArrResult.trim();
    }

    /**
     * Returns the address named in the ping output, or "" when none is found or a split throws; it
     * never returns null.
     */
    private String parseIpFromPing(String pingStr) { //from 10.191.46.221: icmp_seq=1 ttl=60 time=1.840 ms\nping statistics ------10.191.46.221:\n1 pa");
        String pingStrResult = "";
        if ( pingStr==null || (pingStr.length()<=0))
            return pingStrResult;
        pingStr = pingStr.toLowerCase(); //转为小写后匹配
        try {
            if (pingStr.contains(rMatchTtlExceed4)){ //ipv4 TTL超时
                String[] ipNoIcmpReply = pingStr.split(rMatchTtlExceed4);
                String ipNoIcmpReplyPart = ipNoIcmpReply[0];
                String[] ipPart = ipNoIcmpReplyPart.split("\n");
                if (ipPart.length>0){
                    ipPart = ipPart[ipPart.length-1].split(":");
                    pingStrResult = ipPart[0].split(" ")[1];
                }
            }else if (pingStr.contains(rMatchTtlExceed6)){ //ipv6 跳数超限
                // IPv6 addresses contain colons, so this branch skips the colon cut and takes the
                // second word of the trimmed last line.
                String[] ipNoIcmpReply = pingStr.split(rMatchTtlExceed6);
                String ipNoIcmpReplyPart = ipNoIcmpReply[0];
                String[] ipPart = ipNoIcmpReplyPart.split("\n");
                if (ipPart.length>0){
                    pingStrResult = ipPart[ipPart.length-1].trim().split(" ")[1];
                }
            }else if (pingStr.contains("time=")){ //icmp_seq=1 ttl=64 time=0.355 ms --172.25.65.69 ping statistics \n2 packets transmitted, 2 received, 0% packet loss, time 1372ms
                if (pingStr.contains(rMatchTtlIp)){
                    String[] ipNoIcmpReply = pingStr.split(rMatchTtlIp);
                    String ipNoIcmpReplyPart = ipNoIcmpReply[0];
                    String[] ipPart = ipNoIcmpReplyPart.split("\n");
                    if (ipPart.length>0){
                        ipPart = ipPart[ipPart.length-1].trim().split(" ");
                        pingStrResult = ipPart[ipPart.length-1];
                        if (pingStrResult.endsWith(":"))
                            pingStrResult = pingStrResult.substring(0,pingStrResult.length()-1);
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return pingStrResult;
    }

    /**
     * 执行ping,并获取返回结果
     * @return 返回结果
     */
    private String pingCmd(int ping_qty, int ping_length, int ping_timeout,String host) {
        // The third parameter goes to -t, so it acts as the TTL; -w 1 caps each run at one second.
        // The result is all stderr lines followed by all stdout lines, each ending in a newline,
        // so the parsers see error text as well as replies.
        StringBuilder resultStr = new StringBuilder();
        // A colon in the host means an IPv6 literal, which needs ping6.
        boolean isPing6 = host.contains(":");
        ArrayList<String> argv = new ArrayList<>();
        if (isPing6)
            argv.add("ping6");
        else
            argv.add("ping");
        argv.add("-c");
        argv.add(String.valueOf(ping_qty));
        argv.add("-s"); //大小B
        argv.add(String.valueOf(ping_length));
        argv.add("-i"); //间隔s
        argv.add("0.2");
        argv.add("-w"); //超时s
        argv.add("1");
        argv.add("-t"); //TTL
        argv.add(String.valueOf(ping_timeout));
        argv.add(host);
        Process p = null;
        LineNumberReader errReadStream = null;
        InputStreamReader errInputStreamReader = null;
        LineNumberReader inputStream = null;
        InputStreamReader inputStreamReader = null;
        try {
            // Arguments are passed as an array, so the host reaches ping as one argument without
            // shell parsing.
            p = Runtime.getRuntime().exec(argv.toArray(new String[0]));
            errInputStreamReader = new InputStreamReader(p.getErrorStream());
            errReadStream = new LineNumberReader(errInputStreamReader);
            String errStr;
            while((errStr = errReadStream.readLine())!=null) {
                resultStr.append(errStr).append("\n");
            }
            // 先收集错误流，再收集标准输出
            inputStreamReader = new InputStreamReader(p.getInputStream());
            inputStream = new LineNumberReader(inputStreamReader);
            while ((errStr = inputStream.readLine()) != null) {
                resultStr.append(errStr).append("\n");
            }
        } catch (Exception e) {
            // On failure the output collected so far, possibly empty, is returned; doTraceCmd
            // treats very short output as a failed probe.
            e.printStackTrace();
        } finally {
            // Closes the readers and destroys the process; a close error is only printed.
            try {
                if (inputStreamReader != null)
                    inputStreamReader.close();
                if (p != null)
                    p.destroy();
                if (inputStream != null)
                    inputStream.close();
                if (errInputStreamReader != null)
                    errInputStreamReader.close();
                if (errReadStream != null)
                    errReadStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultStr.toString();
    }

    /**
     * Fails only when data, the type key or a non-empty host is missing; every other field is
     * repaired rather than rejected. A numeric field that is out of range, missing or unparsable
     * (parseInt throws on null) is replaced in data by its default and noted in fixedParam, e.g.
     * maxHops "40" and count "x" give 30, 3 and "maxHops:30count:3", with no separator.
     */
    @Override
    public boolean checkParamValid() {
        // 校验type
        if (data == null) return false;
        if (!data.containsKey("type")) return false;

        // 校验host
        if (!data.containsKey("host") || data.get("host") == null || data.get("host").length() < 1)
            return false;
        hostParam = data.get("host");

        StringBuilder fixedParamBuilder = new StringBuilder();
        // 校验maxHops，如果非正常则为服务器的默认参数值
        try {
            int temp = Integer.parseInt(data.get("maxHops"));
            // maxHops accepts 1 to 32, default 30.
            if (temp <= 32 && temp >= 1) {
                maxHopsParam = temp;
            } else {
                data.put("maxHops", String.valueOf(30));
                fixedParamBuilder.append("maxHops:30");
                maxHopsParam = 30;
            }
        } catch (Exception e) {
            data.put("maxHops", String.valueOf(30));
            fixedParamBuilder.append("maxHops:30");
            maxHopsParam = 30;
        }

        // 校验method，如果非正常则为服务器的默认参数值
        try {
            int temp = Integer.parseInt(data.get("method"));
            // method accepts 1 to 9, default 1; doTraceCmd treats only 1 and 6 differently from
            // the rest.
            if (temp <= 9 && temp >= 1) {
                methodParam = temp;
            } else {
                data.put("method", String.valueOf(1));
                fixedParamBuilder.append("method:1");
                methodParam = 1;
            }

        } catch (Exception e) {
            data.put("method", String.valueOf(1)); //非法取1
            fixedParamBuilder.append("method:1");
            methodParam = 1;
         }

        // 校验count，如果非正常则为服务器的默认参数值
        try {
            int temp = Integer.parseInt(data.get("count"));
            // count accepts 1 to 10, default 3.
            if (temp <= 10 && temp >= 1) {
                countParam = temp;
            } else {
                data.put("count", String.valueOf(3));
                fixedParamBuilder.append("count:3");
                countParam = 3;
            }

        } catch (Exception e) {
            data.put("count", String.valueOf(3));
            fixedParamBuilder.append("count:3");
            countParam = 3;
         }

        // 校验size，如果非正常则为服务器的默认参数值
        try {
            int temp = Integer.parseInt(data.get("size"));
            // size accepts 1 to 1500 bytes, default 16.
            if (temp <= 1500 && temp >= 1) {
                sizeParam = temp;
            } else {
                data.put("size", String.valueOf(16));
                fixedParamBuilder.append("size:16");
                sizeParam = 16;
            }

        } catch (Exception e) {
            data.put("size", String.valueOf(16));
            fixedParamBuilder.append("size:16");
            sizeParam = 16;
        }

        // A missing v4v6 means both families; a value other than all, v4 or v6 later leads to no
        // trace at all.
        if (!data.containsKey("v4v6") || data.get("v4v6") == null) {
            data.put("v4v6", "all");
        }
        v4v6Param = data.get("v4v6");

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        sensitiveInfoParam = data.get("sensitiveInfo");

        // 记录被修正的参数
        result.put("fixedParam", fixedParamBuilder.toString());
        return true;
    }

    @Override
    public void executeTask() {
        long startTime = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), startTime));
        try {
            result.put("size", data.get("size"));
            result.put("count", data.get("count"));
            result.put("method", data.get("method"));
            result.put("maxHops", data.get("maxHops"));
            result.put("domain", hostParam);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);

            result.put("client_type", TransceiverManager.getInstance().netprottype);

            // 获取sensitiveInfo参数中指定的敏感信息
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            // 检查该任务类型是否开启
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)){
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                // Only errorCode is set on this path; the finally block still writes event_code
                // and total time.
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();  //探测功能被关闭
                return;
            }

            // 校验白名单
            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)) {
                LogUtil.e(tag, String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();  //被测目的IP不在白名单中
                return;
            } 

            //通过dns获取host的ip列表
            long nowTime = System.currentTimeMillis();  //本阶段开始时间戳
            ArrayList<String> ipList = NetUtil.getIPByLocalDns(hostParam);
            // The reported DNS time covers only this lookup, in milliseconds.
            long useTime = System.currentTimeMillis() - nowTime;  //DNS解析耗时，毫秒
            result.put("dns_resolve_time", String.valueOf(useTime));

            String ipv4 = null;
            String ipv6 = null;

            // Keeps only the first address of each family in list order.
            for (int i = 0; i < ipList.size(); i++) {
                if (InetAddress.getByName(ipList.get(i)) instanceof Inet6Address) {
                    if (ipv6 == null) {
                        ipv6 = ipList.get(i);
                    }
                } else if (InetAddress.getByName(ipList.get(i)) instanceof Inet4Address) {
                    if (ipv4 == null) {
                        ipv4 = ipList.get(i);
                    }
                }
            }
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskID, ipv4, ipv6, v4v6Param));

            String doTracertResult = "";
            if (v4v6Param.compareToIgnoreCase("all") == 0) {
                if (ipv4 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype", "4");  //ipv4

                    doTracertResult = doTraceCmd(ipv4, countParam, sizeParam, methodParam, maxHopsParam);
                }
                if (ipv6 != null && !hasDevided) {
                    // Without an IPv4 address the IPv6 trace runs in this task instead.
                    if (ipv4 == null) {
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype", "6");  //ipv6

                        doTracertResult = doTraceCmd(ipv6, countParam, sizeParam, methodParam, maxHopsParam);
                    } else {
                        // The new task copies the already corrected data with v4v6 set to "v6", so
                        // it traces only IPv6 and never splits again; it reuses this task's name,
                        // id and scene.
                        HashMap<String, String> newParams = new HashMap<>(data);
                        newParams.put("v4v6", "v6");  //另增加一个ipv6的探测任务
                        TransceiverManager.getInstance().addTaskList(-1, new TracertTask(name, taskID, "tracert", newParams, taskScene));
                        LogUtil.i(tag, String.format(Locale.ENGLISH, "Taskid=%d Host %s has v6 ip,so auto add a new task:ipv4=%s,ipv6=%s,v4v6=%s", taskID, hostParam, ipv4, ipv6, v4v6Param));
                        hasDevided = true;
                    }
                }
            } else if (v4v6Param.compareToIgnoreCase("v6") == 0) {
                if (ipv6 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp6);
                    result.put("server_addr", ipv6);
                    result.put("local_dns", TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype", "6");  //ipv6

                    doTracertResult = doTraceCmd(ipv6, countParam, sizeParam, methodParam, maxHopsParam);
                }
            } else if (v4v6Param.compareToIgnoreCase("v4") == 0) {
                if (ipv4 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype", "4");  //ipv4

                    doTracertResult = doTraceCmd(ipv4, countParam, sizeParam, methodParam, maxHopsParam);
                }
            }
            // Empty when no address of the requested family was found.
            result.put("trace_info", doTracertResult);
            status = TaskStatus.DONE.getKey();
        } catch (Exception exception) {
            // Any exception, including a failed address lookup, marks the task failed with the
            // unknown-error code.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();  //未知错误
            LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Fail:%s", taskID, exception.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "Taskid=%d End! ", taskID));

            // 返回errCode,useTime
            result.put("event_code", String.valueOf(errorCode));
            long nowTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(nowTime - startTime));
        }
    }

}
