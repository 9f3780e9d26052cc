package com.alletia.meemo.appwidget.pk

import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.LayoutIds
import com.alletia.meemo.appwidget.WidgetCommonType
import com.google.gson.Gson

/** The PK (versus) widget: the PK each instance follows, from [PkInfoReqService]; signed out, a tap opens the game. */
class MeemoPkWidget : BaseAppWidget<PK.PKWidgetReply>() {
    override fun getWidgetInternalType() = WidgetCommonType.WidgetInternalType.TYPE_PK
    override fun getWidgetType() = WidgetCommonType.WidgetType.TYPE_PK
    override fun getWidgetTypeStr() = "pk"

    override fun onSystemUpdateReq(id: Int) {
        val context = this.context ?: return
        PkInfoReqService().refreshDataAsync(context, id, "update_widget_data", Bundle.EMPTY)
    }

    override fun getCacheRsp(id: Int): String = PkInfoReqService.readCachedRsp(id)

    override fun deserializeReply(json: String?): PK.PKWidgetReply? = try {
        json?.let { Gson().fromJson(it, PK.PKWidgetReply::class.java) }
    } catch (e: Throwable) {
        TLog.e("MeemoPkWidget", "deserializeReply failed", e)
        null
    }

    override fun getRemoteViews(context: Context, isNoAuth: Boolean, id: Int, reply: PK.PKWidgetReply?, loading: Boolean, from: String?): RemoteViews {
        val views = RemoteViews(context.packageName, LayoutIds.pkLayout)
        if (!isNoAuth && reply != null) PkWidgetHelper.updateNormalUI(context, views, id, reply, PkInfoReqService.getPkWidgetType(id))
        PkWidgetHelper.bindOpenGameEvent(context, id, isNoAuth, views, reply?.pkInfo?.jump, reply?.pkInfo?.pkRound?.pkStatus, reply)
        PkWidgetHelper.bindSettingEvent(context, id, views)
        return views
    }

    override fun onBindRemoteViewEvent(hasReply: Boolean, loading: Boolean, remoteViews: RemoteViews, context: Context, id: Int, isNoAuth: Boolean, from: String?) {
    }
}
