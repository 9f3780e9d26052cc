package com.alletia.meemo.appwidget.pk

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.WidgetCommonType

/** Settings of a PK widget instance: which PK it follows; the widget then fetches that PK. */
class PkConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setTitle(R.string.meemo_pk_config_title)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for ((type, label) in listOf(PK.PKWidgetType.FOR_POPULARITY_PK to R.string.meemo_pk_popularity, PK.PKWidgetType.FOR_HOMESTEAD_PK to R.string.meemo_pk_homestead)) {
            root.addView(Button(this).apply {
                setText(label)
                setOnClickListener {
                    PkInfoReqService.savePKPlayerInfo(appWidgetId, listOf(type.name))
                    sendBroadcast(AppWidgetHelper.getRefreshIntent(this@PkConfigActivity, WidgetCommonType.WidgetInternalType.TYPE_PK).putExtra("widgetId", appWidgetId))
                    setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
                    finish()
                }
            })
        }
        setContentView(root)
    }
}
