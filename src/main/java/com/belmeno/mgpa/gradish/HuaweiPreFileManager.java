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

/**
 * Serves files through a content provider instead of moving them: copyFile returns a content URI,
 * and moveFile and removeFiles do nothing.
 */
public class HuaweiPreFileManager implements FileMover {
    /**
     * -1 means the store version has not been read yet; isEnabled reads it once and reuses it.
     */
    private long cachedVersionCode = -1;
    public HashMap preFiles = new HashMap();
    public boolean initStarted = false;

    static class PreFileInfo {
        String fileName;
        long length;
        String uri;

        public PreFileInfo(String str, String str2, long j) {
            this.uri = str;
            this.fileName = str2;
            this.length = j;
        }

        @Override
        public String toString() {
            return "HuaweiPreFileInfo{uri='" + this.uri + '\'' + ", fileName='" + this.fileName + '\'' + ", length=" + this.length + '}';
        }
    }

    private ContentProviderClient acquireProviderClient() {
        Uri parse = Uri.parse("content://com.huawei.appgallery.game.CONTENT_URI");
        // Returns null below API 24, so every caller checks the SDK level first or catches the
        // resulting exception.
        return Build.VERSION.SDK_INT < 24 ? null : AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient(parse);
    }

    private void loadPreFiles() {
        int i;
        if (Build.VERSION.SDK_INT >= 24) {
            ContentProviderClient contentProviderClient = null;
            try {
                try {
                    // Set before the query, so a failed or empty query is never retried; later
                    // copyFile calls just miss.
                    this.initStarted = true;
                    contentProviderClient = acquireProviderClient();
                    Bundle call = contentProviderClient.call("queryDetail", "", null);
                    if (call != null) {
                        i = call.getInt("returnCode");
                    } else {
                        // A missing reply Bundle counts as a non-zero code, so nothing is loaded.
                        i = 1;
                    }
                    LogUtil.d(fileMoverKey, "[init]: returnCode: " + i);
                    if (i != 0) {
                        return;
                    }
                    String[] stringArray = call.getStringArray("fileUris");
                    long[] longArray = call.getLongArray("fileLengths");
                    String[] stringArray2 = call.getStringArray("fileNames");
                    if (stringArray == null || longArray == null || stringArray2 == null) {
                        return;
                    }
                    // Uses the shortest of the three arrays so a mismatched reply cannot index
                    // past an end; extra entries are dropped.
                    int min = Math.min(Math.min(stringArray.length, longArray.length), stringArray2.length);
                    for (int i2 = 0; i2 < min; i2++) {
                        PreFileInfo preFileInfo = new PreFileInfo(stringArray[i2], stringArray2[i2], longArray[i2]);
                        // Keyed by file name, so a duplicate name keeps the last entry.
                        this.preFiles.put(stringArray2[i2], preFileInfo);
                        LogUtil.d(fileMoverKey, "[init]: add PreFile Info: " + preFileInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                // Runs on the early returns too, so the client is always released.
                CloserUtil.close(contentProviderClient);
            }
        }
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public String copyFile(String str, String str2) {
        try {
            if (!this.initStarted) {
                loadPreFiles();
            }
            PreFileInfo preFileInfo = (PreFileInfo) this.preFiles.get(str2);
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
            // A failed lookup leaves the cache at -1, so the next call asks the package manager
            // again.
            if (this.cachedVersionCode == -1) {
                this.cachedVersionCode = AppUtil.getAppContext().getPackageManager().getPackageInfo("com.huawei.appmarket", 0).versionCode;
            }
            // Enabled only when the installed store's version code is at least 120101302.
            return this.cachedVersionCode >= 120101302;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public void moveFile(String str, boolean z, String str2) {
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public boolean removeFiles(List list) {
        return false;
    }

    @Override // com.belmeno.mgpa.gradish.FileMover
    public void setEnabled(boolean z) {
        // Only a true value is reported; false sends nothing.
        if (!z || Build.VERSION.SDK_INT < 24) {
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
    public void setOverwrite(boolean z) {
        // Acquired before the SDK check; below API 24 it is null and the block is skipped.
        ContentProviderClient acquireProviderClient = acquireProviderClient();
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Bundle bundle = new Bundle();
                // true marks the start of a resource action, false its end.
                bundle.putString("action", z ? "BEGIN" : "END");
                acquireProviderClient.call("submitResAction", "", bundle);
            } catch (Exception e) {
                LogUtil.e(fileMoverKey, e.getMessage());
            } finally {
                CloserUtil.close(acquireProviderClient);
            }
        }
    }
}
