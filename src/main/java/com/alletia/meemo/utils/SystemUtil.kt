/*
 * Helpers for MIUI devices. gotoXiaomiPermSetting opens the MIUI permission editor, falling back
 * to the standard app-details screen. isMIUI detects MIUI from system properties and caches the
 * answer in MMKV. hasShortcut2Xiaomi asks AppOpsManager through reflection whether the shortcut
 * operation is allowed. Every method catches its own failures and answers false.
 */
package com.alletia.meemo.utils

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.belmeno.mgpa.gradish.SystemPropertyReader

object SystemUtil {

    /**
     * Returns true as soon as either screen starts, and false only when both startActivity calls
     * throw. This happens, for example, when no app handles the MIUI action and the fallback also
     * fails. No FLAG_ACTIVITY_NEW_TASK is set, so callers should pass an Activity context.
     */
    fun gotoXiaomiPermSetting(context: Context): Boolean {
        try {
            val localIntent = Intent("miui.intent.action.APP_PERM_EDITOR")
            localIntent.addCategory(Intent.CATEGORY_DEFAULT)
            localIntent.putExtra("extra_pkgname", context.packageName)
            context.startActivity(localIntent)
            return true
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e("SystemUtil", "gotoXiaomiPermSetting e:" + t)
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:" + context.packageName)
                context.startActivity(intent)
                return true
            } catch (t: Throwable) {
                Log.e("SystemUtil", "gotoXiaomiPermSetting new e:" + t)
            }
        }

        return false
    }

    /**
     * Caches a tri-state under "is_miui": -1 means not yet checked, 1 means MIUI and 0 means not
     * MIUI. Only the first successful call reads the ro.miui properties; later calls return the
     * stored answer, even after a system update. A failure returns false without caching anything.
     */
    fun isMIUI(): Boolean {
        try {
            val isMIUIOperatorKey = "is_miui"
            val value = MMKVUtil.decodeInt(isMIUIOperatorKey, -1)
            if (value == -1) {
                val miuiVersionCode = SystemPropertyReader.getWithDefault("ro.miui.ui.version.code", "")
                val miuiVersionName = SystemPropertyReader.getWithDefault("ro.miui.ui.version.name", "")
                // Either property being non-empty counts as MIUI. A null from getWithDefault
                // throws here, and the outer catch turns that into false.
                val isMIUI = miuiVersionCode!!.isNotEmpty() || miuiVersionName!!.isNotEmpty()
                MMKVUtil.encodeInt(isMIUIOperatorKey, if (isMIUI) 1 else 0)
                return isMIUI
            } else {
                return value == 1
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            Log.e("SystemUtil", "isMIUI e:" + th)
        }

        return false
    }

    @SuppressLint("WrongConstant")
    fun hasShortcut2Xiaomi(context: Context): Boolean {
        try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE)
            val opInstallShortcut = 10017
            if(appOps is AppOpsManager) {
                val pkg = context.applicationContext.packageName
                val uid = context.applicationInfo.uid
                val method = appOps.javaClass.getDeclaredMethod(
                    "checkOpNoThrow",
                    Integer.TYPE,
                    Integer.TYPE,
                    String::class.java
                )
                val mode = method.invoke(appOps, opInstallShortcut, uid, pkg)
                // Only the result MODE_ALLOWED (0) counts as true, and any other value or a failed
                // reflective call returns false.
                if (mode is Int) {
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        return true
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e("SystemUtil", "hasShortcut2Xiaomi e:" + t)
        }

        return false
    }
}
