package com.alletia.meemo.appwidget

import com.alletia.meemo.utils.config.PBConfigMgr

/** Widget switches of the remote config. */
object WidgetSwitch {
    /** Requests send the cached md5 so the server can skip unchanged content (remote "widget_md5_enable"). */
    val isWidgetMd5Enable: Boolean
        get() = PBConfigMgr.getInstance().getBoolean("widget_md5_enable", true)
}
