/*
 * Holds messages bound for Unity in a static queue while the enqueue signal is set, and flushes
 * them to Unity by reflection when the dequeue signal is set. Queuing applies only when
 * BuildConfig.CUR_RES is in the list built in the static block. With the shown value it is not, so
 * dealMsgWithSignal returns false every time.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class UnitySendMessageFilter {
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    private static ArrayList<String> mWrongProjectList = new ArrayList<>();
    private static LinkedBlockingQueue<String> mMsgQueue = new LinkedBlockingQueue<>();
    public static final int SIG_NONE = 0;
    public static final int SIG_ENQUEUE = 1;
    public static final int SIG_DEQUEUE = 2;
    /**
     * The field is static and unset at first, so it starts as SIG_NONE (0) until setCurSignal is
     * called.
     */
    private static int mCurSig;


    static {
        mWrongProjectList.add("codm");
    }

    /**
     * Looks up UnityPlayer.UnitySendMessage by reflection and calls it statically with the fixed
     * receiver object and method name; any failure, such as Unity not being present, is logged and
     * the message is dropped.
     */
    private static void SendMessage(String msg) {
        try {
            LogUtil.i("PSR ", "Dequeue" + " >>>" + msg);
            Class<?> unity_class = Class.forName("com.unity3d.player.UnityPlayer");
            Method unity_method = unity_class.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unity_method.invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD, msg);
        } catch (Exception e) {
            LogUtil.e("PSR UnitySendMessageFilter", e.getMessage());
        }
    }

    /**
     * Returns true only when msg was queued; on dequeue the backlog is sent in order and false is
     * returned, so msg itself is not sent by this method.
     */
    public static boolean dealMsgWithSignal(String msg) throws InterruptedException {
        if (mCurSig == SIG_NONE) {
            return false;
        }

        if (mWrongProjectList.contains(BuildConfig.CUR_RES)) {
            switch (mCurSig) {
                case SIG_ENQUEUE:
                    // The queue is unbounded, so put does not wait in practice.
                    mMsgQueue.put(msg);
                    LogUtil.i("PSR", "Enqueue" + " <<< " + msg);
                    return true;
                case SIG_DEQUEUE:
                    while (!mMsgQueue.isEmpty()) {
                        SendMessage(mMsgQueue.poll());
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public static void setCurSignal(int mCurSig) {
        UnitySendMessageFilter.mCurSig = mCurSig;
    }
}
