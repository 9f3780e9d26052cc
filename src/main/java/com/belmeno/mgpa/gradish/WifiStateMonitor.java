/*
 * Watches Wi-Fi connectivity and the app's foreground state and turns changes into messages on
 * MessageDispatcher. Message 4 is sent when Wi-Fi becomes available while the app is in the
 * foreground, and message 8 when Wi-Fi is lost. registerForegroundListener keeps the shared
 * isAppForeground flag that both Wi-Fi paths read and records when the app went to the background.
 * On API 24 and above an observer on WifiNetworkCallbackManager is used; below that, a broadcast
 * receiver for network state changes.
 */
package com.belmeno.mgpa.gradish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.ForegroundCallbacks;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.WifiNetworkCallbackManager;

public abstract class WifiStateMonitor {

    /**
     * 是否处在前台，默认为true，用于检测wifi状态变更时判断是否进行路由检测&链接
     */
    public static boolean isAppForeground = true;

    /**
     * 用广播接受WIFI即时状态，API24以下
     * 用注册回调的形式监听，API24以上
     */
    public static void registerWifiListener(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            WifiNetworkCallbackManager.addObserver(new WifiNetworkCallbackManager.WifiObserver() {
                @Override
                public void onWifiAvailable(Network wifiNetwork) {
                    if (isAppForeground) {
                        LogUtil.debug("wifi is available, and app is in foreground, start to check router!");

                        // On this path the address cache is refreshed only in the foreground
                        // branch, while the broadcast path refreshes it on every connect.
                        NetworkAddressUtil.initCache(AppUtil.getAppContext());
                        MessageDispatcher.getInstance().sendMessage(4, "", 0);
                    } else {
                        LogUtil.debug("wifi is available, but app is in background, no need to check&connect!");
                    }
                }

                @Override
                public void onWifiLost(Network wifiNetwork) {
                    LogUtil.debug("wifi is lost, start to release router resource!");
                    // Sent regardless of foreground state.
                    MessageDispatcher.getInstance().sendMessage(8, "", 0);
                }
            }, context);
        } else {
            //创建意向过滤器
            IntentFilter intentFilter = new IntentFilter();
            //添加动作，监听wifi网络状态变化
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                AppUtil.getAppContext().registerReceiver(new WifiStateReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                AppUtil.getAppContext().registerReceiver(new WifiStateReceiver(), intentFilter);
            }
        }

    }

    /**
     * 接收Wifi加入和断开的广播
     */
    private static class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Only DISCONNECTED and CONNECTED trigger messages; other states, such as
                    // CONNECTING, are just logged.
                    if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        LogUtil.debug("wifi is disconnected!");
                        MessageDispatcher.getInstance().sendMessage(8, "", 0);
                    } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                        // Refreshed before the foreground check, so the cache is current even when
                        // no message is sent.
                        NetworkAddressUtil.initCache(AppUtil.getAppContext());
                        if (isAppForeground) {
                            LogUtil.debug("wifi is available, and app is in foreground, start to check router!");
                            MessageDispatcher.getInstance().sendMessage(4, "", 0);
                        } else {
                            LogUtil.debug("wifi is available, but app is in background, no need to check&connect!");
                        }
                    } else {
                        LogUtil.debug("network state changed, wifi state: %s", info.getState().name());
                    }
                }
            } catch (Throwable t) {
                LogUtil.error("network state changed, check wifi state exception!");
                t.printStackTrace();
            }
        }
    }

    /**
     * Zero until the first background switch, so until then getBackgroundDuration returns the full
     * current epoch time in milliseconds.
     */
    private static long backgroundSince;

    public static long getBackgroundDuration() {
        // Not reset on return to the foreground, so it measures time since the last background
        // switch. For example, backgrounded at 1,000 and called at 4,000 gives 3,000.
        return System.currentTimeMillis() - backgroundSince;
    }

    /**
     * 1. 缓存前后台的状态
     * 2. 在前台恢复的回调中，判断路由器状态和Wifi连接，检测路由器
     */
    public static void registerForegroundListener(Context context) {
        ForegroundCallbacks.get(context).addListener(new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                isAppForeground = true;
                // 从后台切到前台，检测router状态
                if ((!RouterManager.isRouterReady()) && NetworkAddressUtil.isWifiConnected(AppUtil.getAppContext())) {
                    LogUtil.debug("wifi is available, and app is in foreground, start to check router!");
                    MessageDispatcher.getInstance().sendMessage(4, "", 0);
                }
            }

            @Override
            public void onBecameBackground() {
                isAppForeground = false;
                //记录切到后台的时间
                backgroundSince = System.currentTimeMillis();

            }
        });
    }
}
