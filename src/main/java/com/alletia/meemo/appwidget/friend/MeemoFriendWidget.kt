package com.alletia.meemo.appwidget.friend

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.LayoutIds
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.util.NewCommWidgetHelper
import com.google.gson.Gson

/** The friend widget: the signed-in user's friends, from [FriendReqService]. */
class MeemoFriendWidget : BaseAppWidget<WidgetReply>() {
    override fun getWidgetInternalType() = WidgetCommonType.WidgetInternalType.TYPE_FRIEND
    override fun getWidgetType() = WidgetCommonType.WidgetType.TYPE_FRIEND
    override fun getWidgetTypeStr() = "friend"

    override fun onSystemUpdateReq(id: Int) {
        val context = this.context ?: return
        FriendReqService().refreshDataAsync(context, id, "update_widget_data", Bundle.EMPTY)
    }

    override fun getCacheRsp(id: Int): String = FriendReqService.readCachedRsp()

    override fun deserializeReply(json: String?): WidgetReply? = try {
        json?.let { Gson().fromJson(it, WidgetReply::class.java) }
    } catch (e: Throwable) {
        TLog.e("MeemoFriendWidget", "deserializeReply failed", e)
        null
    }

    override fun getRemoteViews(context: Context, isNoAuth: Boolean, id: Int, reply: WidgetReply?, loading: Boolean, from: String?): RemoteViews {
        if (isNoAuth) return NewCommWidgetHelper.noAuthViews(context, id, getWidgetInternalType())
        val views = RemoteViews(context.packageName, LayoutIds.friendLayout)
        val service = Intent(context, FriendWidgetListService::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .setData(Uri.parse("friend/$id"))
        views.setRemoteAdapter(IdRes.friendList, service)
        views.setEmptyView(IdRes.friendList, IdRes.friendEmpty)
        AppWidgetHelper.getOpenIntent(context, id + 406000, null, true)?.let { views.setPendingIntentTemplate(IdRes.friendList, it) }
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(id, IdRes.friendList)
        return views
    }

    override fun onBindRemoteViewEvent(hasReply: Boolean, loading: Boolean, remoteViews: RemoteViews, context: Context, id: Int, isNoAuth: Boolean, from: String?) {
    }
}
