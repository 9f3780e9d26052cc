package com.rallaria.pandora.srp.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies recordings and covers into the shared gallery, in an album folder, and reads, opens and
 * deletes gallery entries by their content Uri.
 */
public class GalleryUtils {
    private static final String TAG = "PSR GalleryUtils";

    public static void saveImage2Gallery(Context context, String path, String album,
                                         MediaScannerConnection.OnScanCompletedListener callback) {
        save2Gallery(context, path, album, callback, true);
    }

    public static void saveVideo2Gallery(Context context, String path, String album,
                                         MediaScannerConnection.OnScanCompletedListener callback) {
        save2Gallery(context, path, album, callback, false);
    }

    /**
     * From Android 10 the file is inserted through MediaStore and the callback gets the new Uri at
     * once; before that it is copied into the public folder and the scanner reports the Uri. A
     * failure reports a null Uri.
     */
    private static void save2Gallery(Context context, String path, String album,
                                     MediaScannerConnection.OnScanCompletedListener callback, boolean isImage) {
        File src = new File(path);
        String name = src.getName();
        String dir = isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        String folder = (album == null || album.isEmpty()) ? dir : dir + File.separator + album;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, isImage ? (name.endsWith(".png") ? "image/png" : "image/jpeg") : "video/mp4");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                Uri collection = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    callback.onScanCompleted(path, null);
                    return;
                }
                try (InputStream in = new FileInputStream(src); OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                callback.onScanCompleted(path, uri);
            } else {
                File destDir = new File(Environment.getExternalStoragePublicDirectory(dir), album == null ? "" : album);
                destDir.mkdirs();
                File dest = new File(destDir, name);
                try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, callback);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "save to gallery failed: " + e.getMessage());
            callback.onScanCompleted(path, null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** A readable file descriptor for the Uri, owned by the caller; -1 on failure. */
    public static int accessVideoFromUri(Context context, String uri) {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            return pfd == null ? -1 : pfd.detachFd();
        } catch (Exception e) {
            LogUtil.e(TAG, "accessVideoFromUri failed: " + e.getMessage());
            return -1;
        }
    }

    /** The file path behind a media Uri, or "" when it has none. */
    public static String getFilePathByUri(Context context, String uri) {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(uri),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getFilePathByUri failed: " + e.getMessage());
        }
        return "";
    }

    /** Rows deleted for the Uri, or -1 on failure. */
    public static int deleteVideoWithUri(Context context, String uri) {
        try {
            return context.getContentResolver().delete(Uri.parse(uri), null, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteVideoWithUri failed: " + e.getMessage());
            return -1;
        }
    }
}
