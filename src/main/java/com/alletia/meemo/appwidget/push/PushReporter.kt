/*
 * Sends push analytics events through ReportUtil under the event name widget_push, with one public
 * method per scene. Each method forwards to sendEvent with its scene and a fixed or passed-in from
 * value.
 */
package com.alletia.meemo.appwidget.push

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.report.ReportUtil

/**
 * 推送埋点上报通道
 * 通过 ReportUtil.reportEvent("ei", ...) 上报，事件名 widget_push，scence 字段为场景
 *
 * 上报场景：
 *   show          ：通知展示成功
 *   forward       ：转发成功
 *   dismiss       ：用户点击关闭按钮
 *   cancel        ：API 取消通知
 *   receive       ：收到推送消息
 *   swipe_dismiss ：用户侧滑移除
 */
object PushReporter {
    private const val EVENT_NAME = "widget_push"

    /** 通知展示成功 */
    fun reportShow(msg: LocalPushMessage) {
        sendEvent("show", msg.msgId, msg.type.wire, null, null)
    }

    /** 转发成功 */
    fun reportForward(msgId: String?, type: String?) {
        // A null msgId is sent as an empty id rather than dropped.
        sendEvent("forward", msgId ?: "", type, "success", null)
    }

    /** 用户主动关闭（含 type 维度） */
    fun reportDismiss(msgId: String, type: String?) {
        sendEvent("dismiss", msgId, type, "close_btn", null)
    }

    /** 取消通知 */
    fun reportCancel(msg: LocalPushMessage, from: String = "api") {
        // from defaults to "api", but callers can name another source.
        sendEvent("cancel", msg.msgId, msg.type.wire, from, null)
    }

    /** 收到推送消息 */
    fun reportReceive(msg: LocalPushMessage) {
        sendEvent("receive", msg.msgId, msg.type.wire, null, null)
    }

    /** 侧滑删除事件，携带 type 维度 */
    fun reportSwipeDismiss(msgId: String, type: String?) {
        sendEvent("swipe_dismiss", msgId, type, "swipe", null)
    }

    /**
     * 统一上报入口，吞异常避免影响调用方
     * type/from/extra 为 null 时不写入该字段
     */
    private fun sendEvent(
        scene: String,
        id: String,
        type: String?,
        from: String?,
        extra: String?
    ) {
        try {
            // Example: reportDismiss("m1", null) produces {name=widget_push, scence=dismiss,
            // id=m1, from=close_btn}, with no type or extra key.
            val map = HashMap<String, String>()
            map["name"] = EVENT_NAME
            map["scence"] = scene
            map["id"] = id
            if (type != null) map["type"] = type
            if (from != null) map["from"] = from
            if (extra != null) map["extra"] = extra
            ReportUtil.reportEvent("ei", map)
        } catch (t: Throwable) {
            // The failure is logged and swallowed so that a reporting error does not propagate to
            // the caller.
            TLog.w("PushReporter", "report exception scene=$scene msgId=$id, ${t.message}")
        }
    }
}
