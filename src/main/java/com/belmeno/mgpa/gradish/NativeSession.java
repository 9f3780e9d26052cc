/*
 * Wraps one native session. The constructor hashes the device id with MD5, reads the game package
 * name and passes both, with the server address and scene id, to the native init. Every later
 * method forwards to a native call and returns its int result unchanged. The active flag is only
 * stored and returned here, and no method in this class reads it.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.EncryptUtil;

public class NativeSession {
    private int sceneId;
    private String serverHost;
    private int serverPort;
    private String token;
    private String secret;
    private int version;
    private String deviceHash;
    private String packageName;
    private boolean active = false;

    /**
     * Building a session already runs the native init, so each new instance re-initialises the
     * native side with its own server and scene values.
     */
    public NativeSession(String serverHost, int serverPort, int sceneId, String token, String secret, int version) {
        this.sceneId = sceneId;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.token = token;
        this.secret = secret;
        this.version = version;
        this.deviceHash = EncryptUtil.getMD5(BeaconReporter.getDeviceId());
        this.packageName = AppUtil.getGamePackageName();
        MGPANative.handleInit(this.deviceHash, this.packageName, this.serverHost, this.serverPort, this.sceneId);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return this.active;
    }

    public int heartBeat() {
        return MGPANative.handleHeartBeat();
    }

    /**
     * Static, so it can be called before any session has been built and its native init has run.
     */
    public static boolean isRouterSupported(String host, int port, int proto, boolean useNewProto) {
        return MGPANative.isRouterSupported(host, port, proto, useNewProto);
    }

    public int updateTuples(String tuples) {
        return MGPANative.handleUpdateTuples(tuples);
    }

    /**
     * The token, secret and version captured at construction are sent with each handshake; only
     * the router info varies per call.
     */
    public int handshake(String routerInfo) {
        return MGPANative.handleHandshake(token, secret, version, routerInfo);
    }

    public int reportData(String key, String value) {
        return MGPANative.handleReportData(key, value);
    }

    public int close() {
        return MGPANative.handleClose();
    }
}
