package com.alletia.meemo.appwidget.commercial

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.LayoutIds
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.util.NewCommWidgetHelper
import com.google.gson.Gson

/**
 * The commercial (campaign) widget: the tab [CommercialHelper] resolves, from [CommercialReqService].
 * A broadcast without a tab (the data arriving) counts as a system update, which keeps the saved tab.
 */
class MeemoCommercialWidget : BaseAppWidget<CommercialReply>() {
    private var intent: Intent? = null

    override fun getWidgetInternalType() = WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL
    override fun getWidgetType() = WidgetCommonType.WidgetType.TYPE_COMMERCIAL
    override fun getWidgetTypeStr() = "commercial"

    override fun onReceive(context: Context, intent: Intent?) {
        this.intent = intent
        super.onReceive(context, intent)
    }

    override fun onSystemUpdateReq(id: Int) {
        val context = this.context ?: return
        CommercialReqService().refreshDataAsync(context, id, "update_widget_data", Bundle.EMPTY)
    }

    override fun getCacheRsp(id: Int): String = CommercialReqService.readCachedRsp()

    override fun deserializeReply(json: String?): CommercialReply? = try {
        json?.let { Gson().fromJson(it, CommercialReply::class.java) }
    } catch (e: Throwable) {
        TLog.e("MeemoCommercialWidget", "deserializeReply failed", e)
        null
    }

    override fun getRemoteViews(context: Context, isNoAuth: Boolean, id: Int, reply: CommercialReply?, loading: Boolean, from: String?): RemoteViews {
        if (isNoAuth) return NewCommWidgetHelper.noAuthViews(context, id, getWidgetInternalType())
        val views = RemoteViews(context.packageName, LayoutIds.commercialLayout)
        val tabIntent = intent?.takeIf { it.hasExtra("page_index") } ?: Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        val index = CommercialHelper.resolvePageIndex(reply, from.orEmpty(), tabIntent)
        reply?.infos?.getOrNull(index)?.let { CommercialHelper.bindWidget(context, id, views, index, from, reply, it) }
        val dark = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        CommercialHelper.bindRefreshButton(context, id, views, index, loading, reply, dark)
        return views
    }

    override fun onBindRemoteViewEvent(hasReply: Boolean, loading: Boolean, remoteViews: RemoteViews, context: Context, id: Int, isNoAuth: Boolean, from: String?) {
    }
}
