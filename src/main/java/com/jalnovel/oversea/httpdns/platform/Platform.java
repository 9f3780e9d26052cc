/*
 * Chooses, once at class load, which game engine the app runs on, and routes messages to it.
 * Native code stores a bridge pointer through setMsgBridgePtr, and the static sendMessage(String)
 * sends text back through Jni.notify with that pointer. install must receive an
 * IMessageChannelConfig before get is called, because the engine-specific sendMessage(Message)
 * methods find their target class or Unity object name through that config and invoke the named
 * method by reflection.
 */
package com.jalnovel.oversea.httpdns.platform;

import android.app.Activity;
import android.content.Context;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.Logger;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.lang.reflect.Method;

/**
 * 引擎底层接口类
 */
public class Platform {
    /**
     * Bridge pointer value used until setMsgBridgePtr is called.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * 单例 Platform 实例, 为运行时识别到的平台对应的 Platform 子类实例
     */
    private static Platform sPlatform = Platform.findPlatform();
    /**
     * C++ 侧消息桥接 MsgBridge 的指针。
     * {@link Platform#sendMessage} & {@link Platform#sendMessage(Message)}
     */
    private static long sObserverMsgBridgePtr = DEFAULT_VALUE;

    /**
     * Set only by install. get and every sendMessage(Message) implementation read it.
     */
    private static IMessageChannelConfig sMessageChannelConfig = null;

    /**
     * Private, so instances come only from findPlatform and the nested engine subclasses.
     */
    private Platform() {
    }

    /**
     * 在运行时分析出当前运行平台，返回对应的 Platform 子类实例
     *
     * @return 识别到的平台对应的 Platform 子类实例，未识别到时返回默认 Platform 实例
     */
    private static Platform findPlatform() {
        // Engines are tried in the order Cocos, Unity, UE4, and the first whose marker class loads
        // wins. An app that contains both Cocos and Unity classes is therefore treated as Cocos.
        Platform p;

        // 1. 检查Cocos
        p = CocosPlatform.createIfAvailable();
        if (p != null) {
            return p;
        }

        // 2. 检查Unity引擎
        p = UnityPlatform.createIfAvailable();
        if (p != null) {
            return p;
        }

        // 3. 检查UE4
        p = UnrealPlatform.createIfAvailable();
        if (p != null) {
            return p;
        }

        // Fallback when no engine is found: getActivity returns null, and sendMessage(Message)
        // calls the configured Jni class directly.
        return new Platform();
    }

    /**
     * 获取 sInstance,
     *
     * @return 单例 Platform 实例, 为运行时识别到的平台对应的 Platform 子类实例
     */
    public static Platform get() {
        // The platform is already chosen by this point; this check only enforces that install ran
        // first.
        if (sMessageChannelConfig == null) {
            throw new IllegalStateException("MessageChannelConfig has not installed yet");
        }
        return sPlatform;
    }

    /**
     * 设置 MessageChannelConfig
     *
     * @param messageChannelConfig 实现 {@link IMessageChannelConfig} 的实例
     */
    public static void install(IMessageChannelConfig messageChannelConfig) {
        if (messageChannelConfig == null) {
            throw new IllegalArgumentException("messageChannelConfig can not be null");
        }
        sMessageChannelConfig = messageChannelConfig;
    }

    /**
     * C++ 侧设置消息桥接指针，用于接收 Notify 的消息
     *
     * @param observerMsgBridgePtr C++ Observer 消息通知桥接的指针
     */
    public static void setMsgBridgePtr(long observerMsgBridgePtr) {
        // Stored without checks and passed unchanged to every later notify call.
        sObserverMsgBridgePtr = observerMsgBridgePtr;
    }

    /**
     * 通过 Jni notify 将消息发送到 C++ 层
     *
     * @param msg 通用请求消息
     */
    public static void sendMessage(String msg) {
        if (msg == null) {
            throw new IllegalArgumentException("msg can not be null");
        }

        try {
            DnsLog.d("SendToEngine: " + msg);
            // Before setMsgBridgePtr runs, messages go out with pointer 0. JniWrapper.notify
            // itself swallows any Throwable from the native call.
            JniWrapper.notify(sObserverMsgBridgePtr, msg);
        } catch (Throwable e) {
            DnsLog.e("sendToEngine failed");
        }
    }

    /**
     * 通过反射调用 Jni 类中的同名方法发送消息
     *
     * @param msg 调用方式详见: {@link Message#Message(String, String)}, 或者 {@link Message#Message(String, String, boolean)}
     */
    public void sendMessage(final Message msg) {
        if (msg == null) {
            throw new IllegalArgumentException("msg can not be null");
        }

        try {
            // Looks up a method named msg.methodName that takes one String on the configured class
            // and invokes it with a null receiver, so it must be static. A missing method, or any
            // exception the method throws, is logged as a warning and not rethrown.
            Method method = sMessageChannelConfig.getJniClass().getMethod(msg.methodName, String.class);
            method.invoke(null, msg.content);
        } catch (Exception e) {
            DnsLog.w(e, "Send message failed");
        }
    }

    /**
     * 获取当前 Activity
     */
    public Activity getActivity() {
        // The base platform has no engine activity to return.
        return null;
    }

    /**
     * Used when com.unity3d.player.UnityPlayer loads. Messages go through UnitySendMessage to the
     * configured game object instead of through the Jni class.
     */
    private static class UnityPlatform extends Platform {
        private static Class unityPlayerClass;
        private static Method unitySendMessageMethod;

        static {
            try {
                unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {
                unityPlayerClass = null;
            }
        }

        /**
         * 当前运行环境是否为 Unity
         *
         * @return 是返回 Platform 实例, 否返回 null
         */
        static Platform createIfAvailable() {
            if (unityPlayerClass == null) {
                return null;
            } else {
                return new UnityPlatform();
            }
        }

        /**
         * Caches the reflected UnitySendMessage(String, String, String). If the lookup fails the
         * field stays null, and the next call tries again.
         */
        private static Method getUnitySendMessageMethod() {
            if (unitySendMessageMethod != null) {
                return unitySendMessageMethod;
            }

            try {
                unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            } catch (Exception e) {
                DnsLog.w(e, "Get UnitySendMessage Method failed");
            }

            return unitySendMessageMethod;
        }

        @Override
        public Activity getActivity() {
            try {
                // Reads UnityPlayer's static field currentActivity; any reflection error gives
                // null.
                return (Activity) unityPlayerClass.getField("currentActivity").get(null);
            } catch (Exception e) {
                DnsLog.w(e, "Get Activity failed");
                return null;
            }
        }

        @Override
        public void sendMessage(final Message msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg can not be null");
            }

            try {
                Method method = getUnitySendMessageMethod();
                if (method == null) {
                    DnsLog.w("Send message to Unity failed, since get UnitySendMessage Method failed");
                    return;
                }

                // Arguments go in the order game object name, method name, content.
                // runOnPlatformSpecificThread is not checked for Unity.
                method.invoke(null,
                        sMessageChannelConfig.getUnityGameObjectName(),
                        msg.methodName,
                        msg.content
                );
            } catch (Exception e) {
                DnsLog.w(e, "Send message to Unity failed");
            }
        }
    }

    /**
     * Cocos引擎平台类
     */
    @SuppressWarnings("rawtypes")
    private static class CocosPlatform extends Platform {
        private static Class cocos2dxActivityClass;
        private static Method runOnGLThreadMethod;

        /**
         * Cached per instance after the first lookup that returns an Activity.
         */
        private Activity activity = null;

        static {
            try {
                cocos2dxActivityClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            } catch (ClassNotFoundException e) {
                cocos2dxActivityClass = null;
            }
        }

        /**
         * 当前运行环境是否为 Cocos
         *
         * @return 是返回 Platform 实例, 否返回 null
         */
        static Platform createIfAvailable() {
            if (cocos2dxActivityClass == null) {
                return null;
            } else {
                return new CocosPlatform();
            }
        }

        /**
         * Lazily caches runOnGLThread(Runnable) the same way the Unity method lookup does,
         * retrying on later calls after a failure.
         */
        private static Method getRunOnGLThreadMethod() {
            if (runOnGLThreadMethod != null) {
                return runOnGLThreadMethod;
            }

            try {
                runOnGLThreadMethod = cocos2dxActivityClass.getMethod("runOnGLThread", Runnable.class);
            } catch (Exception e) {
                DnsLog.w(e, "Get runOnGLThread Method failed");
            }

            return runOnGLThreadMethod;
        }

        @Override
        public Activity getActivity() {
            if (activity != null) {
                return activity;
            }

            try {
                @SuppressWarnings("rawtypes")
                Class cocos2dxHelperClass = cocos2dxActivityClass;
                // Calls the static getContext on Cocos2dxActivity. Only an Activity result is
                // cached, so any other Context gives null now and a new lookup on the next call.
                Method getContextMethod = cocos2dxHelperClass.getMethod("getContext");

                Context context = (Context) getContextMethod.invoke(null);
                if (context instanceof Activity) {
                    activity = (Activity) context;
                }
            } catch (Exception e) {
                DnsLog.w(e, "Get Activity failed");
            }

            return activity;
        }

        @Override
        public void sendMessage(final Message msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg can not be null");
            }

            try {
                Activity activity = getActivity();
                // The activity is required even when the message will not go to the GL thread, so
                // without it nothing is sent.
                if (activity == null) {
                    DnsLog.w("Send message to Cocos failed, since get Activity failed");
                    return;
                }

                final Method method = sMessageChannelConfig.getJniClass().getMethod(
                        msg.methodName, String.class);
                // With the flag false, the method runs at once on the caller's thread.
                if (!msg.runOnPlatformSpecificThread) {
                    method.invoke(null, msg.content);
                    return;
                }

                Method runOnGLThreadMethod = getRunOnGLThreadMethod();
                if (runOnGLThreadMethod == null) {
                    DnsLog.w("Send message to Cocos failed, since get runOnGLThread Method failed");
                    return;
                }

                // runOnGLThread is invoked on the activity with a Runnable that calls the method
                // later. The Runnable has its own catch because the outer catch has already
                // finished by the time it runs.
                runOnGLThreadMethod.invoke(activity, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.invoke(null, msg.content);
                        } catch (Exception e) {
                            DnsLog.w(e, "Send message to Cocos failed");
                        }
                    }
                });
            } catch (Exception e) {
                DnsLog.w(e, "Send message to Cocos failed");
            }
        }
    }

    /**
     * Used when GameActivity can be loaded. It sends through the configured Jni class just as the
     * base does, and ignores runOnPlatformSpecificThread.
     */
    private static  class UnrealPlatform extends Platform {
        private static Class gameActivityClass;

        static {
            try {
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                // 访问 GameActivity 的静态字段，触发 UE4 类的加载
                Logger logger = GameActivity.Log;
                gameActivityClass = GameActivity.class;
            } catch (ClassNotFoundException e) {
                gameActivityClass = null;
            }
        }

        /**
         * 当前运行环境是否为 UE4
         *
         * @return 是返回 Platform 实例, 否返回 null
         */
        static Platform createIfAvailable() {
            if (gameActivityClass == null) {
                return null;
            } else {
                return new UnrealPlatform();
            }
        }

        @Override
        public Activity getActivity() {
            try {
                // Calls GameActivity's static Get; any reflection error gives null.
                return (Activity) gameActivityClass.getMethod("Get").invoke(null);
            } catch (Exception e) {
                DnsLog.w(e, "Get Activity failed");
                return null;
            }
        }

        @Override
        public void sendMessage(final Message msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg can not be null");
            }

            try {
                sMessageChannelConfig.getJniClass().getMethod(msg.methodName, String.class)
                    .invoke(null, msg.content);
            } catch (Exception e) {
                DnsLog.w(e, "Send message to Unreal failed");
            }
        }
    }
}
