/*
 * Answers queries about whether a game's large-package pre-download is supported and switched on.
 * The result is JSON such as {"state":true}, or a negative code string on failure.
 * queryPreDownloadState routes by device manufacturer: the manufacturer named in the check is
 * served locally by the action field of the JSON parameter, and every other one goes to
 * VendorSync. reportPreDownloadSupport runs both local queries once and passes the two booleans
 * plus a failure reason to PreDownloadReporter.
 */
package com.belmeno.mgpa.gradish;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询游戏大包的预下载状态
 */
public abstract class PreDownloadStatus {
    private static volatile boolean checked = false;

    public static String queryPreDownloadState(String jsonParam) {
        try {
            String manufacture = DeviceUtil.getProductManufacture().toLowerCase();
            if (! "vivo".equals(manufacture)) {
                return VendorSync.getPreDownloadSwitch(jsonParam);
            } else {
                return dispatchVivoQuery(jsonParam);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return "-1";
        }
    }

    private static String dispatchVivoQuery(String jsonParam) throws JSONException {
        JSONObject param = new JSONObject(jsonParam);
        // A missing action defaults to the empty string, which falls to the default branch and
        // yields "-1".
        String action = param.optString("action", "");

        switch (action) {
            case "isSupport":
                return querySupportMetaData();
            case "getState":
                return queryContentProviderState();
            default:
                return "-1";
        }
    }

    public static void reportPreDownloadSupport() {
        // Checked before the try, so a repeated call reports nothing again.
        if (checked) {
            return;
        }
        // Both flags start false and the reason starts empty, so the report always carries
        // false/false plus whichever reason stopped the check, unless both parses complete.
        boolean state = false, support = false;
        String reason = "";
        try {
            // 读取设备是否支持大包预下载
            String isSupportJson = queryPreDownloadState("{\"action\":\"isSupport\"}");
            String stateJson = queryPreDownloadState("{\"action\":\"getState\"}");

            // An empty response is reported as "-1". A response that isJSONValid rejects is passed
            // on unchanged as the reason, so a negative code returned by a query reaches the
            // reporter as is.
            if (StringUtil.isEmpty(isSupportJson) || StringUtil.isEmpty(stateJson)) {
                reason = "-1";
                checked = true;
                return;
            }
            if (!StringUtil.isJSONValid(isSupportJson)) {
                reason = isSupportJson;
                checked = true;
                return;
            }
            if (!StringUtil.isJSONValid(stateJson)) {
                reason = stateJson;
                checked = true;
                return;
            }

            JSONObject isSupportContent = new JSONObject(isSupportJson);
            JSONObject stateContent = new JSONObject(stateJson);
            support = isSupportContent.optBoolean("state", false);
            // 读取预下载的状态
            state = stateContent.optBoolean("state", false);
            // checked is set only on the return paths and on normal completion; after an exception
            // it stays false, so a later call tries and reports again.
            checked = true;
        } catch (Throwable throwable) {
            reason = "-4";
            throwable.printStackTrace();
        } finally {
            // Runs on every path past the checked test, including the early returns and the
            // exception path with reason "-4".
            PreDownloadReporter.reportSupport(support, state, reason);
        }
    }

    /**
     * 仅vivo使用
     */
    public static String queryContentProviderState() {
        // Asks the provider for this game's switch status; a value of 1 in the first column of the
        // first row means switched on.
        String uriStr = "content://com.vivo.game.idle.predownload/pre_download?" +
                "query=switchStatus&pkgName="
                + AppUtil.getGamePackageName();

        ContentResolver contentResolver = AppUtil.getAppContext().getContentResolver();
        ContentProviderClient contentProviderClient = contentResolver
                .acquireUnstableContentProviderClient("com.vivo.game.idle.predownload");
        Uri uri = Uri.parse(uriStr);
        Cursor cursor = null;
        try {
            cursor = contentProviderClient.query(uri, null, null, null, null);
            // With no cursor or no rows, nothing is returned here, so the method reaches return ""
            // after the cursor is closed; reportPreDownloadSupport reports that empty string as
            // reason "-1".
            if (cursor == null || !cursor.moveToFirst()) {

            } else {
                int switchStatus = cursor.getInt(0);
                boolean switchState = switchStatus == 1;
                JSONObject preDownInfo = new JSONObject();
                preDownInfo.put("state", switchState);
                return preDownInfo.toString();
            }
        } catch (RemoteException r) {
            r.printStackTrace();
            return "-3";
        } catch (JSONException j) {
            j.printStackTrace();
            return "-2";
        } catch (Exception u) {
            u.printStackTrace();
            return "-1";
        } finally {
            CloserUtil.close(cursor);
        }
        return "";
    }

    /**
     * 检测com.vivo.game的清单文件<application></application>中是否设置支持大包下载
     * 仅在vivo上使用
     */
    public static String querySupportMetaData() {
        try {
            ApplicationInfo info = AppUtil.getAppContext()
                    .getPackageManager()
                    .getApplicationInfo("com.vivo.game", PackageManager.GET_META_DATA);
            // A package that is not installed makes getApplicationInfo throw, and a null metaData
            // bundle throws on getInt; both end in "-1". A missing key reads as 0, giving state
            // false.
            Bundle bundle = info.metaData;
            int metaSupportDownload = bundle.getInt("SUPPORT_TGPA_DOWNLOAD");
            boolean hasMetaData = (1== metaSupportDownload);
            JSONObject content = new JSONObject();
            content.put("state", hasMetaData);
            return content.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }
}
