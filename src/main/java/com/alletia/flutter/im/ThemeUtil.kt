/*
 * Puts an activity's window into sticky immersive fullscreen, hiding the status and navigation
 * bars while laying content out behind them; any failure is only logged.
 */
package com.alletia.flutter.im

import android.app.Activity
import android.util.Log
import android.view.View

object ThemeUtil {

    /**
     * 设置全屏
     */
    @JvmStatic
    fun setFullScreen(activity: Activity) {

        try {
            val decorView = activity.window.decorView
            // The assignment replaces every flag already set on the decor view with exactly this
            // set.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } catch (t: Throwable) {
            Log.e("ThemeUitl", "fullScreen: e=${t}")
        }
    }


}
