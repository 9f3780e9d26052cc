/*
 * Helpers for recorded video files. They read frame size through MediaMetadataRetriever and map it
 * to a quality level, and they estimate remaining record time from free storage and the bit rate
 * of the saved quality setting. They also delete files, trim a folder to its newest files and ask
 * the media scanner to index a new file. Trimming walks the tree with getFiles, sorts the
 * collected files newest first with listFileSortByModifyTime, then deletes everything past the
 * kept count.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class VideoUtil {
    private static final String TAG = "PSR VideoUtil";

    /**
     * Rates a video by its shorter side: 1920x1080 gives 1080 and so 3, 960x540 gives 2, and
     * anything under 540 gives 1. An empty path or an unreadable size gives -1.
     */
    public static int getVideoQualityByPath(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }

        Point point = getRetrieverVideoWidthHeight(url);

        if (point != null) {
            int size = Math.min(point.x, point.y);
            if (size >= 720) {
                return 3;
            } else if (size >= 540) {
                return 2;
            } else {
                return 1;
            }
        }

        return -1;
    }

    public static Point getRetrieverVideoWidthHeight(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // When PlatformUtil.version() is below 10, no size is read and null is returned.
        if (PlatformUtil.version() >= 10) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Point point = null;
            try {
                // Any failure here is caught and leaves point null, including missing width or
                // height metadata that makes parseInt throw; release runs in every case.
                retriever.setDataSource(url);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                int widthInt = Integer.parseInt(width);
                int heightInt = Integer.parseInt(height);
                point = new Point(widthInt, heightInt);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                retriever.release();
            }
            return point;
        }

        return null;
    }

    public interface OnTransCodeListener {
        /**
         * Callback carrying a single result url.
         */
        void onTransResult(String url);
    }

    /**
     * 获取可用时间
     *
     * @param availableStorage 剩余空间大小
     * @return 可录制时长的文字描述
     */
    public static String getAvailableTime(double availableStorage) {
        // Setting KEY_QUALITY_FLAG holds the quality level and defaults to 2 when unset.
        int videoQuality = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
        float rate = MediaInfo.getBitRate(new VideoQuality(videoQuality).mType);
        // Treating rate as bits per second, bytes is megabytes per minute, rate × 60 ÷ 8 ÷ 10^6,
        // so a rate of 8,000,000 gives 60.
        float bytes = rate * 60 / (8 * 1000 * 1000);
        // availableStorage must be in the same megabyte unit; minutes are rounded half-up to two
        // places, so 30 / 60 gives 0.5.
        double M = new BigDecimal(availableStorage / bytes).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Under one minute the value becomes seconds, so 0.5 turns into 30.0 with the 秒 suffix;
        // otherwise minutes are returned with 分钟, as in 2.0分钟.
        if (M < 1) {
            return (M * 60) + "秒";
        }

        return M + "分钟";
    }

    public static boolean deleteVideoByPath(String videoPath) {
        // Returns false for null, for a missing file, or when delete fails.
        if (videoPath == null) {
            return false;
        }
        File file = new File(videoPath);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    public static String getUUID() {
        // Gives the 32 hex digits of a random UUID with the hyphens removed.
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replaceAll("-", "");
    }

    private static void keepVideoPoolCache(String poolDir, int keepCount) {
        // Keeps the first keepCount files of the newest-first list and deletes the rest, counting
        // files in all subfolders together. With five files and keepCount 3, the two oldest go; a
        // keepCount of 0 or less deletes every file, and folders themselves are never deleted.
        List<File> list = listFileSortByModifyTime(poolDir);
        int length = list.size();
        for (int i = 0; i < length; i++) {
            if (i >= keepCount) {
                File file = list.get(i);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private static List<File> listFileSortByModifyTime(String path) {
        List<File> lstFile = new ArrayList<>();
        List<File> files = getFiles(path, lstFile);

        if (files != null && files.size() > 0) {
            // Sorts descending by lastModified so the newest file comes first; equal times keep
            // their walk order because Collections.sort is stable.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File newFile) {
                    if (file.lastModified() > newFile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }

            });
        }

        return files;
    }

    private static List<File> getFiles(String realpath, List<File> files) {

        // Depth-first walk that appends regular files to the caller's list and returns that same
        // list. A path that is not a directory adds nothing, and a folder whose listing is null
        // stops that branch.
        File realFile = new File(realpath);
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            if (subfiles == null) {
                return files;
            }
            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * 扫描刚产生的文件
     *
     * @param path
     */
    public static void scanFile(Context context, String path) {

        // Scanning runs asynchronously; the listener only logs the path and the resulting uri, and
        // passing null mime types leaves the type to the scanner.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i(TAG, "scanFile completed " + path + "->" + " uri=" + uri);
            }
        });

    }
}
