/*
 * Looks up pre-delivered files through another app's content provider and reports update and
 * resource actions back to it. The first copyFile call loads a map from file name to PreFileInfo
 * with one "queryDetail" call. Every later call reads only that map and returns the stored URI or
 * "none". isEnabled allows use only when the installed store package's version code reaches a
 * fixed threshold, and it caches that code. setEnabled(true) and setOverwrite each acquire a
 * provider client, make one call and close the client. moveFile and removeFiles do nothing.
 */
package com.belmeno.mgpa.gradish;

import android.content.ContentProviderClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;
import java.util.List;

public class HuaweiPreFileManager implements FileMover {
    /**
     * -1 means the version code has not been read yet; isEnabled stores it after the first
     * successful lookup.
     */
    private long cachedVersionCode = -1;
    /**
     * Keyed by file name with PreFileInfo values; if the provider lists a name twice, the later
     * entry replaces the earlier one.
     */
    public HashMap preFiles = new HashMap();
    /**
     * Set when loading starts, not when it succeeds, so a failed or empty query is never retried
     * and copyFile then returns "none" for every name.
     */
    public boolean initStarted = false;

    static class PreFileInfo {
        String fileName;
        long length;
        String uri;

        public PreFileInfo(String uri, String fileName, long length) {
            this.uri = uri;
            this.fileName = fileName;
            this.length = length;
        }

        @Override
        public String toString() {
            return "HuaweiPreFileInfo{uri='" + this.uri + '\'' + ", fileName='" + this.fileName + '\'' + ", length=" + this.length + '}';
        }
    }

    private ContentProviderClient acquireProviderClient() {
        Uri uri = Uri.parse("content://com.huawei.appgallery.game.CONTENT_URI");
        // Gives null below API level 24; callers use the client only when the level is at least
        // 24.
        return Build.VERSION.SDK_INT < 24 ? null : AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient(uri);
    }

    private void loadPreFiles() {
        int returnCode;
        if (Build.VERSION.SDK_INT >= 24) {
            ContentProviderClient contentProviderClient = null;
            try {
                try {
                    this.initStarted = true;
                    contentProviderClient = acquireProviderClient();
                    Bundle reply = contentProviderClient.call("queryDetail", "", null);
                    if (reply != null) {
                        returnCode = reply.getInt("returnCode");
                    } else {
                        // A missing reply is treated as failure code 1, so nothing is loaded.
                        returnCode = 1;
                    }
                    LogUtil.d(fileMoverKey, "[init]: returnCode: " + returnCode);
                    if (returnCode != 0) {
                        return;
                    }
                    // The three arrays are parallel: the same index describes one file.
                    String[] fileUris = reply.getStringArray("fileUris");
                    long[] fileLengths = reply.getLongArray("fileLengths");
                    String[] fileNames = reply.getStringArray("fileNames");
                    if (fileUris == null || fileLengths == null || fileNames == null) {
                        return;
                    }
                    // Only indexes present in all three arrays are used; for example, 3 URIs, 3
                    // lengths and 2 names give 2 entries.
                    int min = Math.min(Math.min(fileUris.length, fileLengths.length), fileNames.length);
                    for (int index = 0; index < min; index++) {
                        PreFileInfo preFileInfo = new PreFileInfo(fileUris[index], fileNames[index], fileLengths[index]);
                        this.preFiles.put(fileNames[index], preFileInfo);
                        LogUtil.d(fileMoverKey, "[init]: add PreFile Info: " + preFileInfo);
                    }
                } catch (Exception e) {
                    // On any exception, entries added before the failure stay in the map.
                    e.printStackTrace();
                }
            } finally {
                // The client is closed on every path, including the early returns.
                CloserUtil.close(contentProviderClient);
            }
        }
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public String copyFile(String md5, String fileName) {
        try {
            if (!this.initStarted) {
                loadPreFiles();
            }
            // The md5 argument is not used; the lookup goes by file name alone.
            PreFileInfo preFileInfo = (PreFileInfo) this.preFiles.get(fileName);
            return preFileInfo == null ? "none" : preFileInfo.uri;
        } catch (Exception e) {
            LogUtil.e(fileMoverKey, e.getMessage());
            return "none";
        }
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public String getTargetDir() {
        return DeviceUtil.getProductManufacture().toLowerCase();
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public boolean isEnabled() {
        try {
            if (this.cachedVersionCode == -1) {
                // If this lookup throws, for example because the package is not installed, the
                // cache stays -1 and the next call tries again.
                this.cachedVersionCode = AppUtil.getAppContext().getPackageManager().getPackageInfo("com.huawei.appmarket", 0).versionCode;
            }
            return this.cachedVersionCode >= 120101302;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public void moveFile(String path, boolean fileType, String targetDir) {
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public boolean removeFiles(List exclude) {
        return false;
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public void setEnabled(boolean enabled) {
        // Only enabling is reported; a false argument or an API level below 24 sends nothing.
        if (!enabled || Build.VERSION.SDK_INT < 24) {
            return;
        }
        ContentProviderClient contentProviderClient = null;
        try {
            contentProviderClient = acquireProviderClient();
            Bundle bundle = new Bundle();
            bundle.putInt("result", 0);
            contentProviderClient.call("submitUpdateResult", "", bundle);
        } catch (Exception e) {
            LogUtil.e(fileMoverKey, e.getMessage());
        } finally {
            CloserUtil.close(contentProviderClient);
        }
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public void setOverwrite(boolean begin) {
        ContentProviderClient client = acquireProviderClient();
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Bundle bundle = new Bundle();
                // true sends "BEGIN", false sends "END".
                bundle.putString("action", begin ? "BEGIN" : "END");
                client.call("submitResAction", "", bundle);
            } catch (Exception e) {
                LogUtil.e(fileMoverKey, e.getMessage());
            } finally {
                CloserUtil.close(client);
            }
        }
    }
}
