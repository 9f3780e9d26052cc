package com.alletia.meemo.appwidget.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alletia.flutter.im.R
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.MMKVUtil

/**
 * Invites the player, once, to put the club's widget on the home screen; shown on entering the
 * lobby while no widget of the SDK is installed.
 */
class WidgetGuideDialogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { setText(R.string.widget_guide_text) })
            addView(Button(context).apply {
                setText(R.string.widget_guide_add)
                setOnClickListener {
                    AppWidgetHelper.installWidgetFromDartType(this@WidgetGuideDialogActivity, 1)
                    finish()
                }
            })
        })
    }

    companion object {
        private const val KEY_SHOWN = "widget_guide_shown"

        fun tryShowGuide(context: Context) {
            if (MMKVUtil.decodeBool(KEY_SHOWN, false) || AppWidgetHelper.getInstalledWidgetTypes(context) != 0) return
            MMKVUtil.encodeBool(KEY_SHOWN, true)
            context.startActivity(Intent(context, WidgetGuideDialogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
