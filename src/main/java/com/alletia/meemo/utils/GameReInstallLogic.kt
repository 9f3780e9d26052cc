/*
 * Decides whether this run counts as a first install, using the persisted "game_install_flag"
 * value in MMKV. The first call of isFirstInstall always writes that flag, so later calls return
 * false. When earlier stored keys suggest prior use, the stored version is prefixed with "-".
 */
package com.alletia.meemo.utils

import android.text.TextUtils
import com.alletia.common.log.TLog

object GameReInstallLogic {
    fun getGameInstallFlag(): String {
        return MMKVUtil.decodeString("game_install_flag")
    }

    fun isCommunityRuleConfirmed(): Boolean {
        val confirmKey = "confirmCommunityRule${UserMgr.getInstance().openid}"
        val allKeys = MMKVUtil.getAll()

        // True if any of these keys already exists in storage; the key names the current user's
        // openid, so it differs per account.
        return allKeys?.contains("req_cfg_first") == true || allKeys?.contains(confirmKey) == true || allKeys?.contains(
            "confirmCommunityRule") == true || MMKVUtil.hasKey("pb_config_key_ENV.RELEASE")
    }

    fun isFirstInstall(): Boolean {
        val curAppVersion = AppInfoUtil.getVersionName()
        TLog.d("GameReInstallLogic", "curAppVersion: $curAppVersion")

        // Once any value is stored the answer is false for good, so true can come only from the
        // call that first writes the flag.
        if (!TextUtils.isEmpty(MMKVUtil.decodeString("game_install_flag"))) {
            return false
        }

        if (isCommunityRuleConfirmed()) {
            // For version "1.2.0" this stores "-1.2.0", which getGameInstallFlag returns as is.
            MMKVUtil.encodeString("game_install_flag", "-${curAppVersion}")
            return false
        } else {
            MMKVUtil.encodeString("game_install_flag", curAppVersion)
        }
        return true
    }
}
