package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent

/**
 * 小组件好友列表适配器 RemoteViewsFactory
 */
class FriendWidgetListFactory(
    private val context: Context,
    private val intent: Intent
) : BaseListRemoteViewsFactory(context, intent) {
}
