/*
 * Connects to a router at the network gateway when the startRouter feature flag is on. initRouter
 * loads the native library, confirms router support and registers foreground and Wi-Fi listeners.
 * findAndConnectRouter then probes the gateway on port 20009 plus any cloud-configured ports and
 * opens a NativeSession on the first port that answers. Tuples passed to startRouterWithTuples are
 * validated, cached in lastTuples and resent after each new connection. sendTuplesToRouter
 * handshakes on first use and updates the session afterwards, and keepRouterHeartbeat keeps
 * beating while the app is in the foreground or until the background timeout. Several entry points
 * only post numbered messages to MessageDispatcher.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RouterManager {

    /**
     * Set to true only by initRouter, after the library loads and router support is confirmed; no
     * shown code resets it. connectRouter refuses to open a session without it.
     */
    private static boolean routerEnabled = false;  // router feature status
    /**
     * Cleared at the start of each probe and set when a port answers. Together with routerEnabled
     * and a non-null connector it makes up isRouterReady.
     */
    private static boolean routerConnected = false;
    private static NativeSession routerConnector = null;
    /**
     * Holds IpPortTuple instances. It is replaced only by a non-empty parse and is kept across
     * disconnects so that connectRouter can resend it.
     */
    private static List lastTuples = null;    // cache of the last received ip/port tuples

    /**
     * The defaults of 5000 ms and 30 s are overwritten by findAndConnectRouter whenever the report
     * config has a port list.
     */
    private static int heartbeatIntervalMs = 5000;
    private static long backgroundTimeoutSec = 30;

    private static void setRouterConnected(boolean state){
        routerConnected = state;
    }

    public static void startRouterWithTuples(String data){
        if(!DataRecorder.FeatureStatus.startRouter){
            LogUtil.print("start router func is not open!");
            return;
        }

        // parseTuples drops invalid tuples, returns null for null input and returns a partial list
        // for malformed JSON. An empty result returns here and leaves the cache unchanged.
        List tuples = parseTuples(data);
        if(tuples == null || tuples.size() <=0 ){
            LogUtil.debug("the acc tuples data format is not corrent!");
            return;
        }

        // Caching happens before the readiness check, so tuples that arrive before a router is
        // found are still delivered once connectRouter runs.
        lastTuples = tuples;  // cache for next router reconnect
        if(isRouterReady()){
            MessageDispatcher.getInstance().sendMessage(7, tuplesToJson(tuples), 0);
        }else {
            LogUtil.debug("no router is supported, just cache ip tuples!");
        }
    }

    public static void initRouter(){
        if(!DataRecorder.FeatureStatus.startRouter){
            LogUtil.print("start router is not open in cloud config!");
            return;
        }

        // The library has to load before isRouterAvailable, because that check is itself a native
        // call.
        boolean isLoaded = MGPANative.tryLoadLibrary();
        if(!isLoaded){
            LogUtil.error("try load native so failed, ple check the so!");
            return;
        }

        // check native function is valid
        boolean isAvailable = MGPANative.isRouterAvailable();
        if(!isAvailable){
            LogUtil.print("start router is not supported in this version!");
            return;
        }

        // just mark router feature is open
        routerEnabled = true;

        // register foreground and wifi listeners
        WifiStateMonitor.registerForegroundListener(AppUtil.getAppContext());
        WifiStateMonitor.registerWifiListener(AppUtil.getAppContext());
    }

    public static void sendRouterEvent(String event){
        if(!DataRecorder.FeatureStatus.startRouter || event == null){
            return;
        }
        MessageDispatcher.getInstance().sendMessage(10, event, 0);
    }

    public static void notifyRouterReady() {
        if (DataRecorder.FeatureStatus.startRouter && isRouterReady()) {
            // Code 8 is posted only when the flag is on and a session is ready.
            MessageDispatcher.getInstance().sendMessage(8,"", 0);
        }
    }

    public static void releaseRouterConnector(){
        if(routerConnector != null) {
            // After this, isRouterReady is false, so later heartbeats, tuple sends and reports
            // only log.
            routerConnector.close();
            routerConnector = null;
        }else {
            LogUtil.debug("no router connector need to release!");
        }
    }

    public static boolean isRouterReady(){
        return  routerEnabled && routerConnected && routerConnector != null;
    }

    private static void connectRouter(String ip, int port){
        // Precondition: initRouter succeeded and findAndConnectRouter has just marked the router
        // as connected.
        if(!routerEnabled || !routerConnected) {
            LogUtil.debug("this sdk or wifi don't support start acceleration !");
            return;
        }

        // The previous session is closed before it is replaced, so two sessions are never held at
        // once.
        if(routerConnector != null) {
            routerConnector.close();
            routerConnector = null;
        }

        // Without a report config the session uses a 2000 timeout, empty config strings and port
        // 0.
        ReportConfig reportConfig = ConfigManager2.getInstance().config.reportConfig;
        if(reportConfig != null){
            routerConnector = new NativeSession(ip, port, reportConfig.connectTimeout,
                    reportConfig.configName, reportConfig.reportDomain, reportConfig.reportPort);
        }else {
            routerConnector = new NativeSession(ip, port,2000,
                    "", "", 0);
        }

        // check cache tuples
        if(lastTuples != null && lastTuples.size() > 0){
            // The cache is resent directly rather than through the dispatcher; sendTuplesToRouter
            // handshakes if the new session is not yet active.
            LogUtil.debug("start to send last ip tuples to router!");
            sendTuplesToRouter(tuplesToJson(lastTuples));
        }
    }

    public static void keepRouterHeartbeat() {
        if(isRouterReady()) {
            // In the foreground each beat posts code 6 with the heartbeat interval, the same code
            // that a successful handshake posts.
            if (WifiStateMonitor.isAppForeground) {
                // foreground mode
                routerConnector.heartBeat();
                MessageDispatcher.getInstance().sendMessage(6, "", heartbeatIntervalMs);
            }else {
                // background mode
                long heartbeatDuration = WifiStateMonitor.getBackgroundDuration();
                // The limit is in milliseconds: with the default of 30 it is 30000, so a
                // background duration of 45000 releases the session. Because code 6 is not posted
                // on this branch, the cycle ends.
                if (heartbeatDuration > backgroundTimeoutSec * 1000) {
                    LogUtil.debug("router keep heartbeat in background long time, stop it!");
                    releaseRouterConnector();
                } else {
                    routerConnector.heartBeat();
                    MessageDispatcher.getInstance().sendMessage(6, "", heartbeatIntervalMs);
                }
            }
        }else {
            LogUtil.debug("no router connector is valid, needn't to keep heartbeat!");
        }
    }

    public static void sendRouterCommand(String command){
        if(!DataRecorder.FeatureStatus.startRouter || command == null){
            return;
        }
        MessageDispatcher.getInstance().sendMessage(9, command, 0);
    }

    public static void sendTuplesToRouter(String jsonTuples){
        LogUtil.debug("start to send ip tuples to router! tuples: %s", jsonTuples);
        if(isRouterReady()) {
            // An active session receives an update, and an inactive one receives a handshake. A
            // nonzero result leaves the session inactive, so the next call tries the handshake
            // again.
            if (routerConnector.getActive()) {
                routerConnector.updateTuples(jsonTuples);
            } else {
                int ret = routerConnector.handshake(jsonTuples);
                // Only a return of 0 counts as success; this marks the session active and posts
                // code 6 to start the heartbeat cycle.
                if (ret == 0) {
                    // handshake success
                    routerConnector.setActive(true);
                    MessageDispatcher.getInstance().sendMessage(6, "", heartbeatIntervalMs);
                }else {
                    LogUtil.debug("router handshake failed, ret: %d!", ret);
                }
            }
        }
    }

    public static String getLocalIpByType(String type){
        if(!DataRecorder.FeatureStatus.startRouter){
            return "";
        }

        // Names must match exactly, including case. Null input or any other name returns "".
        if(type == null){
            return "";
        }else if(type.equals("WIFI_IPV4")){
            return NetworkAddressUtil.getIpByType(NetworkAddressUtil.IpType.WIFI_IPV4);
        }else if(type.equals("WIFI_IPV6")){
            return NetworkAddressUtil.getIpByType(NetworkAddressUtil.IpType.WIFI_IPV6);
        }else if(type.equals("CELLULAR_IPV4")){
            return NetworkAddressUtil.getIpByType(NetworkAddressUtil.IpType.CELLULAR_IPV4);
        }else if(type.equals("CELLULAR_IPV6")){
            return NetworkAddressUtil.getIpByType(NetworkAddressUtil.IpType.CELLULAR_IPV6);
        }else {
            return "";
        }
    }

    public static void findAndConnectRouter(){
        // Clearing the flag first keeps isRouterReady false during the probe, so sends and reports
        // in that window are rejected.
        setRouterConnected(false);

        NetworkAddressUtil.initCache(AppUtil.getAppContext());
        String routerIp =  NetworkAddressUtil.getGatewayIp();
        LogUtil.debug("get wifi client_ip: %s , router_ip: %s", NetworkAddressUtil.getWifiIp(), NetworkAddressUtil.getGatewayIp());

        // check ports 20009 and cloud config
        Set<Integer> ports = new HashSet<>();
        // A HashSet removes a configured 20009 so it is not probed twice, but its iteration order
        // is not insertion order, so 20009 is not necessarily tried first.
        ports.add(20009);

        int timeout = 1000;
        ReportConfig reportConfig = ConfigManager2.getInstance().config.reportConfig;
        // The probe timeout and the heartbeat settings are read only when a port list exists;
        // otherwise the probe uses 1000.
        if(reportConfig != null && reportConfig.portList != null){
            ports.addAll(reportConfig.portList);
            timeout = reportConfig.checkTimeout;

            heartbeatIntervalMs = reportConfig.heartbeatInterval;
            backgroundTimeoutSec = reportConfig.liveTimeInBackground;
        }

        // The first supported port wins and the loop stops. If no port answers, routerConnected
        // stays false and no session is opened.
        for (int port : ports){
            if(NativeSession.isRouterSupported(routerIp, port, timeout, LogUtil.isDebugLogOpen())){
                setRouterConnected(true);
                LogUtil.debug("this router ip/port connect success, ip: %s:%d ", routerIp, port);
                connectRouter(routerIp, port);
                break;
            }else {
                LogUtil.debug("this router ip/port cann't connect success, ip: %s:%d ", routerIp, port);
            }
        }
    }

    public static void reportToRouter(int type, String data){
        if(data == null){
            LogUtil.debug("report data to router failed! data is null!");
            return;
        }

        if(!isRouterReady()){
            LogUtil.debug("report data to router failed! router is not connected!");
            return;
        }

        // The type is sent as decimal text; for example, 3 becomes "3".
        routerConnector.reportData(String.valueOf(type), data);
    }

    private static String tuplesToJson(List tuples){
        try{
            JSONObject tuplesJson = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            for (Object tuple : tuples){
                // Every element must be an IpPortTuple; parseTuples adds nothing else.
                IpPortTuple tuple2 = (IpPortTuple)tuple;
                jsonArray.put(tuple2.toJson());
            }
            tuplesJson.put("tuples", jsonArray);
            // Produces {"tuples":[...]}, the same shape that parseTuples reads. Any exception
            // returns null.
            return tuplesJson.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private static List parseTuples(String jsonTuples){
        List tuples = new ArrayList();
        // Null input returns null, while bad JSON returns a list, which can be empty.
        if(jsonTuples == null){
            return null;
        }

        try{
            JSONObject tuplesJson = new JSONObject(jsonTuples);
            JSONArray jsonArray = tuplesJson.getJSONArray("tuples");

            for (int i=0; i < jsonArray.length(); i++){
                // A non-object entry throws here, which ends the loop but keeps the tuples
                // collected before it.
                JSONObject ipPortTuple = jsonArray.getJSONObject(i);
                IpPortTuple tuple = IpPortTuple.parse(ipPortTuple);
                if(tuple != null) {
                    tuples.add(tuple);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.debug("the ip/port tuples data parse exception! ple check!");
        }
        return tuples;
    }
}
