package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

/** The friend widget's answer: the friends to list. */
@Keep
class WidgetReply : BaseWidgetReply() {
    var friends: List<FriendItem>? = null
    var statCookie: String = ""
}

@Keep
class FriendItem {
    var nickname: String = ""
    var avatar: String = ""
    /** What the friend is doing, e.g. "In a match". */
    var status: String = ""
    var jump: String = ""
}
