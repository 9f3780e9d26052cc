package com.alletia.meemo.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in game user, taken from the query of the route the game opens the SDK with
 * ({@code ...?openid=..&uid=..&ticket=..&lang=..&region=..&env=..}). env 0 is the dev environment;
 * until the game passes one, env is 2 (release).
 */
public class UserMgr {
    public static final UserMgr instance = new UserMgr();

    private static final String[] USER_KEYS = {"openid", "uid", "ticket", "lang", "region", "ipregion", "loc",
            "partition", "patch_version", "account_type", "appversion", "widget", "env"};

    private final Map<String, String> info = new HashMap<>();
    private long timestamp = System.currentTimeMillis();
    private volatile boolean fbsInited;

    public static UserMgr getInstance() {
        return instance;
    }

    /** Takes the user fields from the route's query; fields the route lacks are cleared. */
    public synchronized void init(String userInfo) {
        info.clear();
        info.putAll(parse(userInfo));
        timestamp = System.currentTimeMillis();
    }

    public boolean isUserInfoChange(String oldInfo, String newInfo) {
        return !parse(oldInfo).equals(parse(newInfo));
    }

    private static Map<String, String> parse(String route) {
        Map<String, String> map = new HashMap<>();
        Uri uri = UrlParamHelper.INSTANCE.parseUri(route);
        if (uri == null || uri.isOpaque()) return map;
        for (String key : USER_KEYS) {
            String value = uri.getQueryParameter(key);
            if (value != null) map.put(key, value);
        }
        return map;
    }

    private synchronized String get(String key) {
        String value = info.get(key);
        return value == null ? "" : value;
    }

    public String getOpenid() {
        return get("openid");
    }

    public String getUid() {
        return get("uid");
    }

    public String getTicket() {
        return get("ticket");
    }

    public String getLang() {
        return get("lang");
    }

    public String getRegion() {
        return get("region");
    }

    public String getIpRegion() {
        return get("ipregion");
    }

    public String getLoc() {
        return get("loc");
    }

    public String getPartition() {
        return get("partition");
    }

    public String getGamePatchVer() {
        return get("patch_version");
    }

    public String getAccountType() {
        return get("account_type");
    }

    public String getAppVersion() {
        return get("appversion");
    }

    public int getWidgetType() {
        return toInt(get("widget"), 0);
    }

    public int getEnv() {
        return toInt(get("env"), 2);
    }

    public boolean isDev() {
        return getEnv() == 0;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFbsInited() {
        return fbsInited;
    }

    public void setFbsInited(boolean inited) {
        fbsInited = inited;
    }

    private static int toInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
