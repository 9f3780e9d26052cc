package com.belmeno.mgpa.gradish;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves pre-downloaded game resources through the content provider at content://mk_ex.
 */
public class PreDownloadProvider implements FileMover {

    /**
     * Set once a load completes, or when the provider returns no cursor or lacks required columns;
     * after that ensureLoaded never queries again. A null client or an exception leaves it false,
     * so the next copyFile call retries the load.
     */
    private volatile boolean exhausted = false;
    /**
     * Keys are lowercased md5 strings, so "AB12" and "ab12" reach the same entry. A later row with
     * the same md5 replaces an earlier one.
     */
    private final ConcurrentHashMap<String, CacheEntry> entriesByMd5 = new ConcurrentHashMap<>();
    /**
     * Holds only rows whose md5, fileName and fileId are all non-empty.
     */
    private final ConcurrentHashMap<String, String> fileIdsByName = new ConcurrentHashMap<>();

    @Override
    public void setEnabled(boolean enable) {
        // Intentionally empty.
    }

    @Override
    public boolean isEnabled() {
        LogUtil.d(fileMoverKey, "[isSupportPreDownload]: check NEW protocol");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        // The provider must explicitly answer 1; a missing client, an empty result or any
        // exception counts as unsupported.
        return isSupportNewProtocol();
    }

    @Override
    public void setOverwrite(boolean overwrite) {
        // Intentionally empty.
    }

    /**
     * Returns the provider's fileUri instead of copying anything, with "none" as the miss value.
     */
    @Override
    public String copyFile(String fileMd5, String fileName) {
        // fileName is not used by this provider.
        LogUtil.d(fileMoverKey, "[getPreDownloadFilePath]: fileMd5: " + fileMd5);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "none";
        }
        if (TextUtils.isEmpty(fileMd5)) {
            return "none";
        }

        // NEW protocol: lazy load + md5 / fileUri hit check.
        ensureLoaded();
        CacheEntry entry = entriesByMd5.get(fileMd5.toLowerCase());
        // Only entries in state 1 with a non-empty fileUri are hits; every other state falls
        // through to "none".
        if (entry != null && entry.state == 1 && !TextUtils.isEmpty(entry.fileUri)) {
            LogUtil.d(fileMoverKey, "[getPreDownloadFilePath]: hit fileUri: " + entry.fileUri + " md5: " + fileMd5);
            return entry.fileUri;
        }
        return "none";
    }

    @Override
    public boolean removeFiles(List fileNameList) {
        if (fileNameList == null || fileNameList.isEmpty()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        // The list is passed on unchecked, so non-String elements would fail inside the loop and
        // be caught there as an exception.
        return deleteFilesFromStore(fileNameList);
    }

    @Override
    public String getTargetDir() {
        // The target directory name is the device manufacturer in lower case.
        return DeviceUtil.getProductManufacture().toLowerCase();
    }

    @Override
    public void moveFile(String md5, boolean result, String message) {
        // Only logs, because this protocol sends no per-file report.
        LogUtil.d(fileMoverKey, "[reportToAppStore]: NEW protocol no-op. md5: " + md5 + " result: " + result);
    }

    private boolean isSupportNewProtocol() {
        Cursor cursor = null;
        ContentProviderClient unstableClient = null;
        try {
            unstableClient = acquireClient("content://mk_ex");
            if (unstableClient == null) {
                LogUtil.d(fileMoverKey, "[isSupportNewProtocol]: unstableClient get null.");
                return false;
            }
            Uri uri = Uri.parse("content://mk_ex/game_resource/support");
            cursor = unstableClient.query(uri, null, null, null, null);
            // Only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("isSupport");
                int isSupport;
                // Falls back to column 0 when the cursor has no isSupport column.
                if (index >= 0) {
                    isSupport = cursor.getInt(index);
                } else {
                    isSupport = cursor.getInt(0);
                }
                LogUtil.d(fileMoverKey, "[isSupportNewProtocol]: isSupport: " + isSupport);
                return isSupport == 1;
            }
        } catch (Exception e) {
            LogUtil.d(fileMoverKey, "[isSupportNewProtocol]: not support. " + e.getMessage());
            return false;
        } finally {
            CloserUtil.close(cursor);
            releaseClient(unstableClient);
        }
        // Reached when the cursor is null or has no rows.
        return false;
    }

    /**
     * Double-checked locking: the volatile flag lets callers skip the lock after a finished load,
     * while the lock keeps two threads from loading at once.
     */
    private void ensureLoaded() {
        if (exhausted) {
            return;
        }
        synchronized (this) {
            if (exhausted) {
                return;
            }
            loadNewProtocolFiles();
        }
    }

    private void loadNewProtocolFiles() {
        Cursor cursor = null;
        ContentProviderClient unstableClient = null;
        try {
            unstableClient = acquireClient("content://mk_ex");
            if (unstableClient == null) {
                return;
            }
            Uri uri = Uri.parse("content://mk_ex/game_resource/file");
            cursor = unstableClient.query(uri, null, null, null, null);
            if (cursor == null) {
                LogUtil.d(fileMoverKey, "[loadNewProtocolFiles]: cursor is null, no resource.");
                exhausted = true;
                return;
            }

            int fileIdIndex = cursor.getColumnIndex("fileId");
            int fileNameIndex = cursor.getColumnIndex("fileName");
            int fileUriIndex = cursor.getColumnIndex("fileUri");
            int md5Index = cursor.getColumnIndex("md5");
            int stateIndex = cursor.getColumnIndex("state");
            // The fileId and fileName columns are optional; without them those values stay "" and
            // no name-to-id mapping is recorded.
            if (md5Index < 0 || fileUriIndex < 0 || stateIndex < 0) {
                LogUtil.d(fileMoverKey, "[loadNewProtocolFiles]: required columns missing.");
                exhausted = true;
                return;
            }

            // Rows are read in cursor order, so on duplicate md5 or file names the last row wins.
            while (cursor.moveToNext()) {
                String fileId = "";
                String fileName = "";
                if (fileIdIndex >= 0) {
                    fileId = cursor.getString(fileIdIndex);
                }
                if (fileNameIndex >= 0) {
                    fileName = cursor.getString(fileNameIndex);
                }
                String fileUri = cursor.getString(fileUriIndex);
                String md5 = cursor.getString(md5Index);
                int state = cursor.getInt(stateIndex);

                LogUtil.d(fileMoverKey, "[loadNewProtocolFiles]: fileName: " + fileName + " md5: " + md5 + " state: " + state + " fileUri: " + fileUri);
                // Rows with an empty md5 are skipped entirely, because copyFile looks entries up
                // by md5 alone.
                if (!TextUtils.isEmpty(md5)) {
                    entriesByMd5.put(md5.toLowerCase(), new CacheEntry(fileId, fileName, fileUri, md5, state));
                    if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileId)) {
                        fileIdsByName.put(fileName, fileId);
                    }
                }
            }
            // Set only after every row has been read. An exception mid-cursor leaves the maps
            // partly filled and the flag false, so the next call reloads and overwrites existing
            // keys.
            exhausted = true;
        } catch (Exception e) {
            LogUtil.error("[loadNewProtocolFiles]", e);
        } finally {
            CloserUtil.close(cursor);
            releaseClient(unstableClient);
        }
    }

    private boolean deleteFilesFromStore(List<String> fileNameList) {
        ContentProviderClient unstableClient = null;
        try {
            unstableClient = acquireClient("content://mk_ex");
            if (unstableClient == null) {
                return false;
            }
            boolean deletedAny = false;
            Uri uri = Uri.parse("content://mk_ex/game_resource/notify");
            for (String fileName : fileNameList) {
                // Names that were never loaded, or loaded without an id, are skipped and don't
                // count as failures.
                String fileId = fileIdsByName.get(fileName);
                if (TextUtils.isEmpty(fileId)) {
                    LogUtil.d(fileMoverKey, "[deleteFileInAppStoreNew]: no fileId for fileName: " + fileName);
                    continue;
                }
                ContentValues values = new ContentValues();
                // Each update sends a success notice for a single fileId to the notify URI.
                values.put("result", Boolean.TRUE);
                values.put("fileId", fileId);
                values.put("message", "success");
                int count = unstableClient.update(uri, values, null, null);
                LogUtil.d(fileMoverKey, "[deleteFileInAppStoreNew]: fileName: " + fileName + " fileId: " + fileId + " deleted count: " + count);
                // The result is true if at least one update touched a row, even when other names
                // failed. For example, two names with counts 0 and 1 return true.
                if (count > 0) {
                    deletedAny = true;
                }
            }
            return deletedAny;
        } catch (Exception e) {
            // An exception stops the remaining names and returns false, even if earlier updates
            // succeeded.
            LogUtil.error("[deleteFileInAppStoreNew]", e);
            return false;
        } finally {
            releaseClient(unstableClient);
        }
    }

    private ContentProviderClient acquireClient(String authority) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        ContentResolver resolver = AppUtil.getAppContext().getContentResolver();
        if (resolver == null) {
            return null;
        }
        // May return null when no provider serves the authority; every caller treats null as
        // unavailable.
        return resolver.acquireUnstableContentProviderClient(Uri.parse(authority));
    }

    private void releaseClient(ContentProviderClient client) {
        // Mirrors the version check in acquireClient, so clients are only closed on versions where
        // they could have been acquired.
        if (client == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            CloserUtil.close(client);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Immutable snapshot of one provider row; copyFile reads only state and fileUri from it.
     */
    private static class CacheEntry {
        final String fileId;
        final String fileName;
        final String fileUri;
        final String md5;
        final int state;

        CacheEntry(String fileId, String fileName, String fileUri, String md5, int state) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.fileUri = fileUri;
            this.md5 = md5;
            this.state = state;
        }
    }
}
