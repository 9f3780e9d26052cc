package com.belmeno.mgpa.toolkit.util;

import android.app.Activity;

import com.belmeno.mgpa.gradish.SdkConstants;

/**
 * Which game engine carries the SDK, found by the engine's player classes in the app.
 */
public class EngineUtil {
    private static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";

    public enum GameEngineType {
        UNITY("unity"),
        UNREAL("unreal"),
        OTHER("android");

        private final String sdkTag;

        GameEngineType(String sdkTag) {
            this.sdkTag = sdkTag;
        }

        public String getSdkTag() {
            return sdkTag;
        }
    }

    public static GameEngineType getGameEngineType() {
        if (hasClass(UNITY_PLAYER)) {
            return GameEngineType.UNITY;
        }
        if (hasClass("com.epicgames.ue4.GameActivity") || hasClass("com.epicgames.unreal.GameActivity")) {
            return GameEngineType.UNREAL;
        }
        return GameEngineType.OTHER;
    }

    /**
     * The engine's current game activity; null for engines that do not publish it.
     */
    public static Activity getGameMainActivity() {
        try {
            if (getGameEngineType() == GameEngineType.UNITY) {
                return Reflect.onClass(UNITY_PLAYER).field("currentActivity").get();
            }
        } catch (Exception e) {
            LogUtil.error("get game main activity failed.", e);
        }
        return null;
    }

    /**
     * Sends super-frame info to the Unity game object of the SDK; other engines get nothing.
     */
    public static void notifySuperFrameInfoToUnity(String info) {
        if (getGameEngineType() != GameEngineType.UNITY) {
            LogUtil.debug("not unity engine, super frame info is not sent.");
            return;
        }
        try {
            Reflect.onClass(UNITY_PLAYER).call("UnitySendMessage", SdkConstants.NAME, "NotifySuperFrameInfo", info);
        } catch (Exception e) {
            LogUtil.error("notify super frame info to unity failed.", e);
        }
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
