package com.alletia.meemo.appwidget.commercial

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

/** The commercial (campaign) widget's answer: up to three tabs, and the tab the server puts on top. */
@Keep
class CommercialReply : BaseWidgetReply() {
    var topInfo: CommercialTab? = null
    var infos: List<PCWidgetInfo>? = null
    var statCookie: String = ""
}

@Keep
enum class CommercialTab { TAB_FIRST, TAB_SECOND, TAB_THIRD }

/** One tab: header, title and reward items on the left, details on the right. [mode] 1 is a running campaign. */
@Keep
class PCWidgetInfo {
    var hasRedDot: Boolean = false
    var tabIcon: String = ""
    var tabIconSelected: String = ""
    var bgImage: String = ""
    var jump: String = ""
    var activityId: String = ""
    var mode: Int = 0
    var launchButton: LaunchButton? = null
    var items: PCWidgetItems? = null
    var details: PCWidgetDetails? = null
}

@Keep
class LaunchButton {
    var text: String = ""
    var jump: String = ""
}

@Keep
class PCWidgetItems {
    var msgId: String = ""
    var itemList: List<PCWidgetItem>? = null
    var isAchievable: Boolean = false
    var title: String = ""
    var extText: String = ""
    var subtitleIcon: String = ""
    var subtitleIconColor: String = ""
    var subtitle: String = ""
    var jump: String = ""
}

/** A reward: [claimStat] 1 claimed, 2 claimable. */
@Keep
class PCWidgetItem {
    var itemBgImage: String = ""
    var itemImage: String = ""
    var claimStat: Int = 0
    var itemNum: Int = 0
    var itemDesc: String = ""
    var shouldHighlight: Boolean = false
    var hasAchieved: Boolean = false
    var levelText: String = ""
}

@Keep
class PCWidgetDetails {
    var playerAvatar: String = ""
    var playerName: String = ""
    var centerImage: String = ""
    /** 1 marks a time-limited campaign. */
    var timeLimited: Int = 0
    var progress: PCWidgetProgress? = null
}

@Keep
class PCWidgetProgress {
    var icon: String = ""
    var total: Int = 1
    var stat: Int = 0
}
