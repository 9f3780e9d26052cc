/*
 * Invisible trampoline opened by a home-screen shortcut; it forwards to the right screen and
 * always closes itself. It takes the payload URI from the intent, or else from the sns_info string
 * saved in MMKV; with neither, it opens the app's launcher activity. The payload is tagged with
 * game_scene=shortcut. It goes to MeemoSDK.launchClub when remote resources are in use but none
 * are loaded yet, and otherwise to SNSFlutterActivity.
 */
package com.alletia.flutter.engine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.utils.AppEnvInfo
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil

@Keep
class ShortcutActivity : Activity() {
    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        try {

            super.onCreate(savedInstanceState)

            // Intent data wins over any saved sns_info, which is read only when the intent carries
            // none.
            var payloadUri = intent.data

            if(payloadUri == null) {

                // 读取保存的 sns_info
                val savedSnsInfo = MMKVUtil.decodeString("sns_info")
                // SNS框架启动打点
                ReportUtil.reportEvent(
                    "ei", mapOf(
                        "name" to "shortcut_launch",
                        "code" to (if (savedSnsInfo.isNotEmpty()) "1" else "0")
                    )
                )

                // 没有保存的 sns_info 时，直接启动游戏的 launcher activity
                if (savedSnsInfo.isNullOrEmpty()) {
                    val className = AppEnvInfo.getLauncherActivityName(applicationContext)
                    Log.i("ShortcutActivity", "start game activity :$className")
                    // A null launcher name starts nothing, but the activity still finishes.
                    if (className != null) {
                        val intent = Intent(Intent.ACTION_MAIN).apply {
                            addCategory(Intent.CATEGORY_LAUNCHER)
                            setComponent(ComponentName(applicationContext, className))
                        }
                        startActivity(intent);
                    }
                    finish();
                    return;
                } else {
                    payloadUri = Uri.parse(savedSnsInfo)
                }

            }

            // payload加上来源参数 game_scene=shortcut
            try {
                payloadUri = payloadUri!!.buildUpon()
                    .appendQueryParameter("game_scene", "shortcut").build()
            } catch (e:Throwable) {
                e.printStackTrace();
            }

            // 使用远程资源且当前没有已加载的资源时，走 launchClub
            if(EngineResMgr.isUseRemoteRes() && AssetsLoader.getInstance().getCurrentAssets() == null) {
                MeemoSDK.launchClub(applicationContext, payloadUri.toString())
            } else {

                // 从快捷方式打开
                val intent = Intent()
                // 限定在本应用包内
                intent.setPackage(applicationContext.packageName)
                // 设置 URI 数据
                intent.data = payloadUri
                // 跳转
                intent.action = Intent.ACTION_VIEW
                // The package and the explicit class keep the VIEW intent inside this app.
                intent.setClass(this, SNSFlutterActivity::class.java)
                startActivity(intent)

            }

        } catch (e:Throwable) {
            e.printStackTrace();
        }

        // This is reached after either branch and after any caught exception, so the shortcut
        // activity never stays open.
        finish();
    }

    companion object
}
