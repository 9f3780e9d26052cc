/*
 * Implements FileMover against a system preload content provider. It reports whether preloading is
 * supported, deletes recorded preload entries and looks up the URI of a finished package by MD5.
 * Below API 24 each working method returns a default before touching the provider. Every call
 * acquires its own client and closes it, with any cursor, in a finally block, and the overwrite,
 * remove and move operations do nothing.
 */
package com.belmeno.mgpa.gradish;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;
import java.util.List;

public class XiaomiPreloadProvider implements FileMover {

    /**
     * Returns null below API 24, and callers treat that as an unavailable provider.
     */
    private ContentProviderClient acquireProviderClient() {
        Uri uri = Uri.parse("content://com.xiaomi.gamecenter.preload/");
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient(uri)
                : null;
    }

    @Override
    public void setOverwrite(boolean overwrite) {

    }

    /**
     * The first column of the support query decides: any value other than 2 counts as enabled. An
     * empty cursor, a null client or an exception gives false.
     */
    @Override
    public boolean isEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        ContentProviderClient providerClient = null;
        Cursor cursor = null;
        try {
            providerClient = acquireProviderClient();
            if (providerClient == null) {
                return false;
            }
            //查询系统运行游戏预加载
            cursor = providerClient.query(Uri.parse("content://com.xiaomi.gamecenter.preload/game_source?query=support"), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) != 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(cursor);
            CloserUtil.close(providerClient);
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        ContentProviderClient providerClient = null;
        try {
            if (FileUtil.isFileExsits(new File(SdkUtil.getPreDownloadDir() + File.separator + "noDeletePD.tmp"))) {
                return;//出现此文件，说明应该不删除附加包
            }
            providerClient = acquireProviderClient();
            // Enabling deletes entries addressed with finished=true and disabling those with
            // finished=false. Any exception, including one from a null client, is only printed.
            providerClient.delete(Uri.parse(enabled ? "content://com.xiaomi.gamecenter.preload/game_source?finished=true" : "content://com.xiaomi.gamecenter.preload/game_source?finished=false"), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(providerClient);
        }
    }

    /**
     * Copies nothing. It returns the provider's fileUri for a matching package, or "none" when the
     * API level is too low, the provider is unavailable or nothing matches.
     */
    @Override
    public String copyFile(String md5, String fileName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "none";
        }

        ContentProviderClient providerClient = null;
        Cursor cursor = null;
        try {
            providerClient = acquireProviderClient();
            if (providerClient == null) {
                return "none";
            }

            // The MD5 goes in as a query parameter, and each returned row is still compared
            // case-insensitively below.
            cursor = providerClient.query(
                    Uri.parse("content://com.xiaomi.gamecenter.preload/game_source?query=list").
                            buildUpon().appendQueryParameter("md5", md5).build(), null, null, null, null);
            if (cursor == null) {
                return "none";
            }

            int md5Index = cursor.getColumnIndex("md5");
            int fileUriIndex = cursor.getColumnIndex("fileUri");
            int stateIndex = cursor.getColumnIndex("state");
            // If the provider omits any of the three columns, getColumnIndex gives -1 and the
            // lookup stops with "none".
            if (md5Index < 0 || fileUriIndex < 0 || stateIndex < 0) {
                return "none";
            }

            // Starting from before the first row, moveToNext visits every row and the first match
            // is returned.
            while (cursor.moveToNext()) {
                String md5Result = cursor.getString(md5Index);
                String fileUri = cursor.getString(fileUriIndex);
                int state = cursor.getInt(stateIndex);
                //找到已下载完成的包文件
                if (md5.equalsIgnoreCase(md5Result) && state == 2 && !TextUtils.isEmpty(fileUri)) {
                    return fileUri;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(cursor);
            CloserUtil.close(providerClient);
        }
        return "none";
    }

    /**
     * Always reports that nothing was removed.
     */
    @Override
    public boolean removeFiles(List files) {
        return false;
    }

    @Override
    public void moveFile(String srcMd5, boolean valid, String toSavePath) {
    }

    /**
     * The lowercased manufacturer name serves as the target directory name.
     */
    @Override
    public String getTargetDir() {
        return DeviceUtil.getProductManufacture().toLowerCase();
    }
}
