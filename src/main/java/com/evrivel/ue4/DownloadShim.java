package com.evrivel.ue4;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Checks the game's expansion (OBB) files.
 */
public class DownloadShim
{
    /**
     * True when the main expansion file of the installed version, main.<versionCode>.<package>.obb,
     * is in the app's OBB directory and not empty.
     */
    public static boolean expansionFilesDelivered(Activity activity)
    {
        try {
            String packageName = activity.getPackageName();
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
            File obb = new File(activity.getObbDir(), "main." + info.versionCode + "." + packageName + ".obb");
            return obb.isFile() && obb.length() > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
