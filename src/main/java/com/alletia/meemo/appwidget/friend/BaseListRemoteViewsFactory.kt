package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.DimenRes
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.LayoutIds
import com.google.gson.Gson

/** Rows of the friend list from the kept friend answer; a tap opens the game on the friend's link. */
open class BaseListRemoteViewsFactory(
    private val context: Context,
    private val intent: Intent
) : RemoteViewsService.RemoteViewsFactory {
    private var reply: WidgetReply? = null

    override fun onCreate() = load()
    override fun onDataSetChanged() = load()
    override fun onDestroy() {
        reply = null
    }

    private fun load() {
        reply = try {
            FriendReqService.readCachedRsp().ifEmpty { null }?.let { Gson().fromJson(it, WidgetReply::class.java) }
        } catch (e: Throwable) {
            TLog.e("FriendListFactory", "bad cached friends", e)
            null
        }
    }

    private fun friends(): List<FriendItem> = reply?.friends.orEmpty()

    override fun getCount(): Int = friends().size

    override fun getViewAt(position: Int): RemoteViews {
        val friend = friends().getOrNull(position) ?: return RemoteViews(context.packageName, LayoutIds.calendarEmptyItem)
        val views = RemoteViews(context.packageName, LayoutIds.friendItem)
        views.setTextViewText(IdRes.friendName, friend.nickname)
        views.setTextViewText(IdRes.friendStatus, friend.status)
        if (friend.avatar.isNotEmpty()) {
            val size = context.resources.getDimensionPixelSize(DimenRes.avatarSize)
            CloudInfinite.syncGetBitmapV2(context, friend.avatar, size, size, true, WidgetImageFailedScene.NOT_SET, size / 2)
                ?.let { views.setImageViewBitmap(IdRes.friendAvatar, it) }
        }
        val link = AppWidgetHelper.getFinalJumpUri(friend.jump, reply?.statCookie, null, mapOf("from" to "app_widget", "scene" to "friend"))
        views.setOnClickFillInIntent(IdRes.friendRoot, Intent().apply { data = link })
        return views
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
}
