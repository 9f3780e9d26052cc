/*
 * Answers pre-download switch commands given as JSON. When the manufacturer matches, the action
 * field picks reading the switch, writing it or checking support, through a system content
 * provider or package metadata. Each reply is a JSON string such as {"state":true}. Other devices
 * hand the raw command to VendorSync, and any failure ends in "".
 */
package com.belmeno.mgpa.gradish;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VivoPreDownloadHelper {
    public static String dispatchCommand(String commandJsonStr) {
        try {
            // Lowercasing makes the manufacturer match case-insensitive. The Throwable catch below
            // turns any error here or in parsing, including invalid JSON, into "".
            String vendor = DeviceUtil.getProductManufacture().toLowerCase();
            if ("vivo".equals(vendor)) {
                return handleVivoCommand(commandJsonStr);
            } else {
                return VendorSync.getPreDownloadSwitch(commandJsonStr);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String handleVivoCommand(String commandJsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(commandJsonStr);
        String action = jsonObject.optString("action", "");
        // A missing or unknown action falls out of the switch and yields "".
        switch (action) {
            case "getState":// 获取开关状态
                return querySwitchStatus();
            case "setState":// 设置开关状态
                // A missing state defaults to false, so the switch is turned off.
                boolean state = jsonObject.optBoolean("state", false);
                return setSwitchStatus(state);
            case "isSupport":// 是否支持
                return getSupportState();
        }
        return "";
    }

    /**
     * The switch value is the first column of the first row: 1 maps to true and any other value to
     * false. An empty or null cursor gives "", and the cursor is closed on every path.
     */
    public static String querySwitchStatus() {
        String uri = "content://com.vivo.game.idle.predownload/pre_download?query=switchStatus&pkgName=" + AppUtil.getGamePackageName();
        ContentProviderClient client = AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient("com.vivo.game.idle.predownload");
        Cursor cursor = null;
        try {
            cursor = client.query(Uri.parse(uri), null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return "";
            }
            int switchStatus = cursor.getInt(0);
            JSONObject vResult = new JSONObject();
            boolean vState = switchStatus == 1;
            vResult.put("state", vState);
            return vResult.toString();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(cursor);
        }
        return "";
    }

    /**
     * Support means the checked package's metadata holds the integer 1 under
     * SUPPORT_TGPA_DOWNLOAD. If that package is not installed, the reply is {"state":false} rather
     * than an error.
     */
    public static String getSupportState() throws JSONException {
        boolean isSupport = false;
        try {
            ApplicationInfo applicationInfo = AppUtil.getAppContext().getPackageManager().getApplicationInfo("com.vivo.game", PackageManager.GET_META_DATA);
            isSupport = 1 == applicationInfo.metaData.getInt("SUPPORT_TGPA_DOWNLOAD");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject vResult = new JSONObject();
        vResult.put("state", isSupport);
        return vResult.toString();
    }

    /**
     * Writes "1" or "0" for this game's package, then re-reads through querySwitchStatus, so the
     * reply shows what the provider stored rather than the requested value.
     */
    public static String setSwitchStatus(boolean vState) {
        ContentProviderClient client = AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient("com.vivo.game.idle.predownload");
        try {
            String uri = "content://com.vivo.game.idle.predownload/pre_download?";
            ContentValues values = new ContentValues();
            String switchStatus = vState ? "1" : "0";
            values.put("switchStatus", switchStatus);
            values.put("pkgName", AppUtil.getGamePackageName());
            client.update(Uri.parse(uri),
                    values, null, null);
            return querySwitchStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // ContentProviderClient.close() exists only from API 24 (N), hence the version check
            // before releasing the client.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                CloserUtil.close(client);
            }
        }
        return "";
    }
}
