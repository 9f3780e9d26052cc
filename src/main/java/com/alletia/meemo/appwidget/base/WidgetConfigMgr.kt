package com.alletia.meemo.appwidget.base

import com.alletia.meemo.utils.config.PBConfigMgr

/** Widget switches of the remote config. */
object WidgetConfigMgr {
    /** Whether the server's tab choice overrides the user's (remote "use_svr_tab"). */
    fun useSvrTab(): Boolean = PBConfigMgr.getInstance().getBoolean("use_svr_tab", false)
}
