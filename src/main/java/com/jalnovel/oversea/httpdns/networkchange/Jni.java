/*
 * Called from native code. It registers the connectivity receiver with the application Context and
 * attaches a listener whose onChange calls the native clearCache, so every network change empties
 * the native DNS cache.
 */
package com.jalnovel.oversea.httpdns.networkchange;

import com.jalnovel.oversea.httpdns.core.HttpDnsManager;
import com.jalnovel.oversea.httpdns.core.NetworkChangeListener;

/**
 * C++ 层网络变化时，通过该Java层类调用C++ Jni接口，刷新 C++ 层域名解析缓存
 *
 */
public class Jni {
    /* C++ 层的清空域名解析缓存接口 Jni 层方法签名*/
    public static native void clearCache();

    /* 被 C++层 调用的 设置dns 监听器 方法*/
    public static void initDnsNetworkChangeC2j() {
        // 1. 初始化 网络变化监听器
        HttpDnsManager.initConnectivityChangeReceiver(ContextHelper.getApplicationContext());

        // 2. 添加网络变化监听器
        if (sListener == null) {
            // Every call shares one listener instance, which is handed to
            // addConnectivityChangeCallback again on each call.
            synchronized (Jni.class) {
                if (sListener == null) {
                    sListener = new NetworkChangeListener() {
                        @Override
                        public void onChange() {
                            clearCache();
                        }
                    };
                }
            }
        }
        HttpDnsManager.addConnectivityChangeCallback(sListener);
    }

    private static NetworkChangeListener sListener = null;

}
