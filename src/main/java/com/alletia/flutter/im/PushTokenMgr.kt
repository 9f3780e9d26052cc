/*
 * Stores a push token and reports it to the backend once for each distinct value. handleToken
 * saves the token under a pending key and tries flushPending. flushPending defers when the network
 * layer is not initialised or openid is blank, and skips when the pending token equals the last
 * reported one. Only a zero response code writes the reported key, so a failed or deferred report
 * is tried again on the next flushOnLobbyEnter or handleToken.
 */
package com.alletia.flutter.im

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.net.Result

/**
 * FCM token 处理
 *  - 持久化到 MMKV key=widget_push_token_pending
 *  - 进入大厅时调用 flushOnLobbyEnter 兜底补报
 *  - 幂等：上次上报成功的 token 持久化到 MMKV key=widget_push_token_reported，相同则跳过
 */
object PushTokenMgr {

    private const val TAG = "PushTokenMgr"

    /**
     * 落盘 + 尝试上报 fcm_token
     */
    fun handleToken(context: Context, token: String) {
        // A blank token is ignored and leaves any earlier pending token in place.
        if (token.isBlank()) {
            TLog.w(TAG, "handle: token blank, ignore")
            return
        }
        TLog.i(TAG, "handle token, len=${token.length}")
        // Overwrites any earlier pending token, so only the newest one is ever reported.
        MMKVUtil.encodeString("widget_push_token_pending", token)
        flushPending(context)
    }

    /**
     * 进入大厅时补调一次（确保之前因 openid 空等原因未能上报的 token 能补上）
     */
    fun flushOnLobbyEnter(context: Context) {
        try {
            val pending = MMKVUtil.decodeString("widget_push_token_pending", "")
            // A quick check before logging; flushPending reads the key again itself.
            if (pending.isBlank()) return
            TLog.i(TAG, "tryFlushPending on lobby enter")
            flushPending(context)
        } catch (t: Throwable) {
            TLog.e(TAG, "tryFlushPending error", t)
        }
    }

    private fun flushPending(context: Context) {
        if (!CoreNet.getInstance().isInit()) {
            TLog.w(TAG, "CoreNet not init, defer report")
            return
        }
        val openid = UserMgr.getInstance().openid
        if (openid.isBlank()) {
            TLog.w(TAG, "openid empty, defer report until lobby enter")
            return
        }
        val pending = MMKVUtil.decodeString("widget_push_token_pending", "")
        if (pending.isBlank()) return
        val reported = MMKVUtil.decodeString("widget_push_token_reported", "")
        // For example, after token A is reported, A again is skipped; a new token B differs from
        // the reported A, so B is posted.
        if (pending == reported) {
            TLog.d(TAG, "token unchanged, skip report")
            return
        }
        reportToken(context, pending)
    }

    private fun reportToken(context: Context, token: String) {
        val req = HashMap<String, String>()
        req["fcm_token"] = token

        TLog.i(TAG, "report fcm_token to backend, openid=${UserMgr.getInstance().openid} token=$token")
        CoreNet.getInstance().post("game/report_fcm_token", req, object : INetCallback<Result?> {
            override fun onResponse(code: Int, msg: String, reply: Result?) {
                if (code == 0) {
                    // Stores the token that was sent, not the current pending value, so a newer
                    // pending token still differs and is reported on a later flush.
                    MMKVUtil.encodeString("widget_push_token_reported", token)
                    TLog.i(TAG, "report fcm_token success")
                } else {
                    // 失败不缓存 reported，下次 lobby 进入时重试
                    TLog.w(TAG, "report fcm_token failed code=$code msg=$msg, will retry on next lobby enter")
                }
            }
        }, true)
    }
}
