package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent

/**
 * 小组件好友列表适配器 RemoteViewsFactory，独立于 [FriendWidgetListFactory] 的另一个实现类
 */
class FriendWidgetListFactoryB(
    private val context: Context,
    private val intent: Intent
) : BaseListRemoteViewsFactory(context, intent)
