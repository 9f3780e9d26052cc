/*
 * Turns a push payload's string key/value map into a typed notification message and decodes the
 * compact text fields that message carries. parse checks the type and the title/body first, then
 * copies each optional key, dropping blank values and filling defaults. It never throws; on bad
 * input it logs and returns null. The list fields (segments, points, actions) are kept as raw
 * strings and only decoded when parseSegments, parsePoints or parseActions is called. All color
 * text goes through parseColor.
 */
package com.alletia.meemo.appwidget.push

import android.graphics.Color
import androidx.annotation.Keep
import com.alletia.common.log.TLog

/**
 * 推送的结构化消息，[biz] 决定走哪个后台分支（默认 [BIZ_WIDGET]）。
 *
 * 可选字段都支持省略。
 */
@Keep
data class LocalPushMessage(
    /** 后台分支标识，默认 widget */
    val biz: String,
    /** 通知类型 */
    val type: Type,
    /** 同一通知更新标识，相同 msgId 视为同一条通知 */
    val msgId: String,
    /** 标题 */
    val title: String,
    /** 正文 */
    val body: String,
    /** 点击跳转（可为空） */
    val deeplink: String? = null,
    /** 大图 URL */
    val bigImage: String? = null,
    /** 大图标 URL */
    val largeIcon: String? = null,
    /** 子文案 */
    val subText: String? = null,
    /** 进度当前值：-1 表示不确定进度；0..progressMax 表示确定进度 */
    val progress: Int = INDETERMINATE,
    /** 进度上限，默认 100 */
    val progressMax: Int = 100,
    /** 状态文案 */
    val statusText: String? = null,
    /** 是否常驻（不可清除），默认 true */
    val ongoing: Boolean = true,
    /** 色段，格式 `权重:hex,权重:hex`，权重为正整数 */
    val segments: String? = null,
    /** 节点，格式 `位置:hex,位置:hex`，位置为非负整数 */
    val points: String? = null,
    /** 任务是否完成 */
    val finished: Boolean = false,
    /** 强调色，hex */
    val color: String? = null,
    /** 轨道色，hex */
    val trackColor: String? = null,
    /** 进度条滑块颜色，hex */
    val trackerColor: String? = null,
    /** 起点图标 URL */
    val startIcon: String? = null,
    /** 滑块图标 URL */
    val trackerIcon: String? = null,
    /** 终点图标 URL */
    val endIcon: String? = null,
    val actions: List<PushAction> = emptyList(),
    /** 原始 data 键值对，方便后续扩展 */
    val raw: Map<String, String> = emptyMap(),
) {

    /** 强调色 ARGB；未指定或解析失败返回 null */
    fun colorArgb(): Int? = parseColor(color)

    /** 轨道色 ARGB；未指定返回 null */
    fun trackColorArgb(): Int? = parseColor(trackColor)

    /** 滑块颜色 ARGB；未指定返回 null */
    fun trackerColorArgb(): Int? = parseColor(trackerColor)

    /**
     * 通知类型。
     *
     * - [MESSAGE]: 普通 Notification（"lockscreen" 也视为此类型）
     * - [LIVE_UPDATE]: Live Update（含大图与进度条）
     *
     * 未知类型解析为 null。
     */
    @Keep
    enum class Type(val wire: String) {
        // The wire strings are what fromWire matches against the type key, exactly and
        // case-sensitively.
        MESSAGE("message"),
        LIVE_UPDATE("liveupdate");

        companion object {
            /**
             * A null or unmatched value, such as "Message", yields null, and parse then drops the
             * payload.
             */
            fun fromWire(value: String?): Type? = when (value) {
                MESSAGE.wire,
                "lockscreen",
                    -> MESSAGE
                LIVE_UPDATE.wire -> LIVE_UPDATE
                else -> null
            }
        }
    }

    /**
     * 操作按钮。
     */
    @Keep
    data class PushAction(
        val label: String,
        val deeplink: String? = null,
    )

    /**
     * The hash is masked to its low 16 bits (0..65535) and added to 0x2100 (8448), so the ids fall
     * in 8448..73983. The same msgId always gives the same id. For example, "a".hashCode() is 97,
     * so the id is 8545.
     */
    val notificationId: Int
        get() = BASE_NOTIFY_ID + (msgId.hashCode() and 0xFFFF)

    /**
     * Every negative value counts, not only -1, because parse passes negative numbers through
     * unchanged.
     */
    val isIndeterminate: Boolean get() = progress < 0
    val isLiveUpdate: Boolean get() = type == Type.LIVE_UPDATE

    /**
     * 色段列表：(权重, colorArgb)，权重为正整数；解析失败的片段会被丢弃。
     */
    fun parseSegments(): List<Pair<Int, Int>> {
        // A missing or blank segments string gives an empty list rather than an error.
        val raw = segments?.takeIf { it.isNotBlank() } ?: return emptyList()
        val out = ArrayList<Pair<Int, Int>>()
        // For "2:#FF0000, 1:00FF00" the result is (2, 0xFFFF0000) and (1, 0xFF00FF00). A piece
        // such as "0:#FF0000" is skipped because its weight is not positive.
        for (pair in raw.split(",")) {
            // limit = 2 puts everything after the first colon into the color part, so any extra
            // colon makes the color fail to parse and drops that piece.
            val parts = pair.split(":", limit = 2)
            val weight = parts.getOrNull(0)?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: continue
            val color = parseColor(parts.getOrNull(1)?.trim()) ?: continue
            out.add(weight to color)
        }
        return out
    }

    /**
     * 节点列表：(位置, colorArgb)，位置为非负整数；解析失败的片段会被丢弃。
     */
    fun parsePoints(): List<Pair<Int, Int>> {
        val raw = points?.takeIf { it.isNotBlank() } ?: return emptyList()
        val out = ArrayList<Pair<Int, Int>>()
        for (pair in raw.split(",")) {
            val parts = pair.split(":", limit = 2)
            // Unlike segment weights, zero is a valid position. Nothing checks the position
            // against progressMax.
            val position = parts.getOrNull(0)?.trim()?.toIntOrNull()?.takeIf { it >= 0 } ?: continue
            val color = parseColor(parts.getOrNull(1)?.trim()) ?: continue
            out.add(position to color)
        }
        return out
    }

    /**
     * Because the companion has a name, its members can be reached both as LocalPushMessage.parse
     * and as LocalPushMessage.PushParser.parse.
     */
    companion object PushParser {

        private const val TAG = "LocalPushMessage"

        /** 不确定进度哨兵值（progress < 0 即视为不确定） */
        const val INDETERMINATE: Int = -1

        /** 通知基准 ID，所有 [LocalPushMessage.notificationId] 基于此偏移避免冲突 */
        private const val BASE_NOTIFY_ID: Int = 0x2100

        /** 默认后台分支：桌面小组件 */
        const val BIZ_WIDGET: String = "widget"

        // ───────────────────── data 键常量 ─────────────────────

        const val KEY_TO: String = "to"
        const val KEY_TYPE: String = "type"
        const val KEY_MSG_ID: String = "msg_id"
        const val KEY_TITLE: String = "title"
        const val KEY_BODY: String = "body"
        const val KEY_DEEPLINK: String = "deeplink"
        const val KEY_BIG_IMAGE: String = "big_image"
        const val KEY_LARGE_ICON: String = "large_icon"
        const val KEY_SUB_TEXT: String = "sub_text"
        const val KEY_PROGRESS: String = "progress"
        const val KEY_PROGRESS_MAX: String = "progress_max"
        const val KEY_STATUS_TEXT: String = "status_text"
        const val KEY_ONGOING: String = "ongoing"
        const val KEY_SEGMENTS: String = "segments"
        const val KEY_POINTS: String = "points"
        const val KEY_FINISHED: String = "finished"
        const val KEY_COLOR: String = "color"
        const val KEY_TRACK_COLOR: String = "track_color"
        const val KEY_TRACKER_COLOR: String = "tracker_color"
        const val KEY_START_ICON: String = "start_icon"
        const val KEY_TRACKER_ICON: String = "tracker_icon"
        const val KEY_END_ICON: String = "end_icon"
        const val KEY_ACTIONS: String = "actions"

        /**
         * 解析推送 data 键值对为 [LocalPushMessage]。
         *
         * 解析失败返回 null（同时记录日志）。
         */
        fun parse(data: Map<String, String>?): LocalPushMessage? {
            if (data == null) {
                TLog.w(TAG, "parse: data is null")
                return null
            }
            return try {
                // The type is checked before anything else, so a payload with an unknown type is
                // dropped even if it has text.
                val type = Type.fromWire(data[KEY_TYPE])
                if (type == null) {
                    TLog.w(TAG, "parse: unknown type=${data[KEY_TYPE]}")
                    return null
                }
                // Without a usable msg_id, the id becomes the hash of title and body joined
                // together. Identical text therefore maps to the same id. For example, title "a"
                // with no body gives "97".
                val msgId = data[KEY_MSG_ID]?.takeIf { it.isNotBlank() }
                    ?: (data[KEY_TITLE].orEmpty() + data[KEY_BODY].orEmpty()).hashCode().toString()
                val title = data[KEY_TITLE].orEmpty()
                val body = data[KEY_BODY].orEmpty()
                // Two blank texts are rejected only after msgId has been derived, so a payload
                // with neither text nor msg_id still returns null here.
                if (title.isBlank() && body.isBlank()) {
                    TLog.w(TAG, "parse: both title & body blank, drop")
                    return null
                }
                LocalPushMessage(
                    biz = data[KEY_TO] ?: BIZ_WIDGET,
                    type = type,
                    msgId = msgId,
                    title = title,
                    body = body,
                    raw = data,
                    deeplink = data[KEY_DEEPLINK]?.takeIf { it.isNotBlank() },
                    bigImage = data[KEY_BIG_IMAGE]?.takeIf { it.isNotBlank() },
                    largeIcon = data[KEY_LARGE_ICON]?.takeIf { it.isNotBlank() },
                    subText = data[KEY_SUB_TEXT]?.takeIf { it.isNotBlank() },
                    progress = data[KEY_PROGRESS]?.toIntOrNull() ?: INDETERMINATE,
                    progressMax = data[KEY_PROGRESS_MAX]?.toIntOrNull()?.takeIf { it > 0 } ?: 100,
                    statusText = data[KEY_STATUS_TEXT]?.takeIf { it.isNotBlank() },
                    ongoing = (data[KEY_ONGOING] ?: "1") != "0",
                    segments = data[KEY_SEGMENTS]?.takeIf { it.isNotBlank() },
                    points = data[KEY_POINTS]?.takeIf { it.isNotBlank() },
                    finished = data[KEY_FINISHED] == "1",
                    color = data[KEY_COLOR]?.takeIf { it.isNotBlank() },
                    trackColor = data[KEY_TRACK_COLOR]?.takeIf { it.isNotBlank() },
                    trackerColor = data[KEY_TRACKER_COLOR]?.takeIf { it.isNotBlank() },
                    startIcon = data[KEY_START_ICON]?.takeIf { it.isNotBlank() },
                    trackerIcon = data[KEY_TRACKER_ICON]?.takeIf { it.isNotBlank() },
                    endIcon = data[KEY_END_ICON]?.takeIf { it.isNotBlank() },
                    actions = parseActions(data[KEY_ACTIONS]),
                )
            } catch (t: Throwable) {
                // Catching Throwable means any failure while building the message ends as a logged
                // null rather than a crash in the push handler.
                TLog.e(TAG, "parse error", t)
                null
            }
        }

        /**
         * 解析动作按钮，格式 `label:deeplink|label:deeplink`，deeplink 可省略。
         * label 为空的片段会被丢弃。
         */
        fun parseActions(value: String?): List<PushAction> {
            // For "Reply:reply|Skip" the result is PushAction("Reply", "reply") and
            // PushAction("Skip", null). With limit = 2, a deeplink that itself contains colons is
            // kept whole.
            val raw = value?.takeIf { it.isNotBlank() } ?: return emptyList()
            val out = ArrayList<PushAction>()
            for (item in raw.split("|")) {
                val parts = item.split(":", limit = 2)
                // A piece whose label is blank after trimming, such as ":target", is dropped even
                // if it has a deeplink.
                val label = parts.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: continue
                val deeplink = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                out.add(PushAction(label, deeplink))
            }
            return out
        }

        /** 解析 hex 色字符串（#RRGGBB / #AARRGGBB，可省略 `#` 前缀）；解析失败返回 null */
        fun parseColor(hex: String?): Int? {
            // Null and blank input return null before any Color call, so unset optional colors
            // cost nothing.
            if (hex.isNullOrBlank()) return null
            val trimmed = hex.trim()
            return try {
                // "#" is added when it is missing, so "FF0000" and "#FF0000" parse to the same
                // ARGB value.
                val norm = if (trimmed.startsWith("#")) trimmed else "#$trimmed"
                Color.parseColor(norm)
            } catch (t: Throwable) {
                // Color.parseColor throws IllegalArgumentException on unknown formats. Returning
                // null here is what lets the list parsers skip bad pieces.
                null
            }
        }
    }
}
