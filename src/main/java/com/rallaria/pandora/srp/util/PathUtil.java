/*
 * Builds and creates the folders and file paths used for screen recordings, frame images and
 * screenshots, and loads bitmaps from assets or files. getVideoPathDir is the hub: it maps a
 * record-type number to a subfolder under getVideoRootPath, optionally adds a TMP level, and
 * creates the folder before returning it with a trailing separator. The create* methods add
 * timestamped names to those folders, and cleanWorkFolders empties four of them. Every path call
 * goes through SRCommon.getContext(), so that context must be available before any of them run.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtil {
    public static final String DEFAULT_TMP = "TMP";
    public static final String SUFFIX_MP4 = ".mp4";
    public static final String SUFFIX_TMP = ".tmp";
    public static final String SUFFIX_TMP_MP4 = "_tmp.mp4";
    private static final String COMMON_DATE = "yyyyMMddHHmmss";
    private static final String JUDGEMENT_FILE_NAME = "JudgementScreenRecord";
    private static final String CUT_MERGE_FILE_NAME = "CutMerge";
    private static final String MOMENT_FILE_NAME = "ScreenRecord";
    private static final String AR_FILE_NAME = "ArRecord";
    private static final String MANUAL_FILE_NAME = "ManualScreenRecord";
    private static final String IMAGE_FILE_NAME = "ScreenRecordImg";     // 桢图根目录
    private static final String IMAGE_FILE_NAME_OLD = "ScreenRcordImg";     // 旧版桢图目录名
    private static final String SCREEN_RECORD_ROOT = "GameJoyRecorder"; // 一键录屏服务根目录
    private static String TAG = "PSR PathUtil";

    /**
     * 清除工作目录（手动录屏、录屏、剪切合成、截图）
     */
    public static void cleanWorkFolders(int id) {
        try {
            // Types 2, 1, 5 and 7 map to the manual, moment, cut-merge and image folders.
            // getVideoPathDir creates each folder if it is missing, so a folder that does not
            // exist yet is created first rather than causing an error. An exception stops the
            // loop, so the folders after the failing one are left alone.
            String[] paths = {getVideoPathDir(2, false), getVideoPathDir(1, false), getVideoPathDir(5, false), getVideoPathDir(7, false)};
            for (String path : paths) {
                FileUtil.delete(new File(path), true);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "cleanWorkFolders failed: " + e.getMessage());
        }
    }

    public static String createImgPath(int width, int height) {
        final SimpleDateFormat sdf = new SimpleDateFormat(COMMON_DATE);
        final long time = System.currentTimeMillis();
        final String date = sdf.format(new Date(time));
        // The milliseconds are appended unpadded, so 7 ms gives "<14-digit stamp>7" and 70 ms
        // gives "<stamp>70". The full name looks like "<stamp>7-1080x1920.png".
        String fileName = date + (time % 1000);
        return getVideoPathDir(7, false) + fileName + "-" + width + "x" + height + ".png";
    }


    /**
     * 从视频文件路径获取对应的图片路径
     */
    public static String createImgPathFromVideoFile(String videoFile, int width, int height) {

        if (videoFile == null) {
            return null;
        }
        String fileName = PathUtil.getFileName(videoFile);
        if (fileName == null) {
            return null;
        }
        // Strips the last extension and appends the size, so "a.mp4" with 720x1280 becomes
        // "a-720x1280.png".
        int pointIndex = fileName.lastIndexOf(".");
        fileName = fileName.substring(0, pointIndex);
        fileName += "-" + width + "x" + height + ".png";

        // The folder is cut at the last separator, so "/x/y/a.mp4" becomes "/x/y/ScreenRecordImg".
        String folder = File.separator;
        int lastIndexOfSeparator = videoFile.lastIndexOf(folder);
        String filePath = videoFile.substring(0, lastIndexOfSeparator); // 去除文件名
        filePath += folder;
        filePath += IMAGE_FILE_NAME; //  在视频文件所在目录创建桢图目录
        try {
            File file = new File(filePath);
            file.mkdir();
        } catch (Exception e) {
            // If creating the folder beside the video throws, the image goes to the screenshot
            // folder (type 7) instead.
            filePath = PathUtil.getVideoPathDir(7, false);// 存储为截图目录
        }
        File file = new File(filePath);
        // mkdir creates only the last level, so the video's own folder must already exist.
        file.mkdir();
        filePath += File.separator + fileName;
        return filePath;
    }

    /**
     * 拼接视频源文件存储路径
     */
    public static String createVideoFilePath(int recordType, boolean isTmp) {
        final SimpleDateFormat sdf = new SimpleDateFormat(COMMON_DATE);
        final long time = System.currentTimeMillis();
        final String date = sdf.format(new Date(time));
        // The timestamp has one-second precision, so two calls with the same type in the same
        // second return the same path.
        return getVideoPathDir(recordType, isTmp) + date + SUFFIX_MP4;
    }

    /**
     * 拼接视频源文件存储路径
     */
    public static String createVideoFilePathTmp(int recordType) {
        return createVideoFilePath(recordType, true);
    }

    /**
     * 删除目录下的所有文件（保留目录本身）
     */
    public static void deleteFile(File file) {
        // Only directories are processed. A directory whose listing fails returns quietly.
        File[] childFiles = null;
        if (file.isDirectory()) {
            childFiles = file.listFiles();
        } else {
            return;
        }
        if (childFiles == null) {
            return;
        }
        // Files are deleted and subdirectories are emptied recursively. The directories themselves
        // are kept.
        for (File childFile : childFiles) {
            if (childFile.isFile()) {
                childFile.delete();
            } else if (file.isDirectory()) {
                deleteFile(childFile);
            }
        }
    }

    /**
     * 获得文件所在目录
     *
     * @param filePath 文件路径
     * @return 文件所在目录
     */
    public static String getFileDir(String filePath) {
        if (filePath != null) {
            final File file = new File(filePath);
            // Returns null for a path that does not exist on disk, unlike getFileName, which falls
            // back to string parsing.
            if (file.exists()) {
                return file.getParent();
            }
        }
        return null;
    }

    /**
     * 获得文件名
     */
    public static String getFileName(String path) {
        if (path != null) {
            final File file = new File(path);
            if (file.exists()) {
                return file.getName();
            } else {
                // For a missing file, the name is whatever follows the last separator, so
                // "/a/b.mp4" gives "b.mp4". A bare "b.mp4" with no separator gives null.
                String folder = File.separator;
                if (path != null && path.contains(folder)) {
                    return path.substring(path.lastIndexOf(folder) + 1);
                }
            }

        }
        return null;
    }

    /**
     * 从apk Asset中获取图片
     */
    public static final Bitmap getImageFromAsset(Context context, String strName) {
        InputStream in = null;
        Bitmap image = null;
        try {
            in = context.getResources().getAssets().open(strName);
            // A missing asset or a decode error is swallowed and yields null. The stream is closed
            // in finally either way.
            image = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
        }

        return image;
    }

    /**
     * 从SDCARD中获取图片
     */
    public final static Bitmap getImageFromExtStorage(Context context, String strName) {
        File file = new File(strName);
        InputStream in = null;
        Bitmap image = null;
        try {
            // A missing file returns null before any stream is opened.
            if (!file.exists()) {
                return null;
            }
            in = new FileInputStream(file);
            image = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
        }
        return image;
    }

    /**
     * 获取QT在手机存储路径的根
     */
    public static String getQTVideoRootPath() {
        String filePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        // The lower-case folder name is used only if that folder already exists; otherwise the
        // capitalized name is used.
        File folder = new File(filePath + File.separator + "tencent");
        String path = "tencent";
        if (!folder.exists()) {
            path = "Tencent";
        }

        String folderPath = filePath + File.separator + path + File.separator;
        folder = new File(folderPath);
        if (!folder.exists()) {
            boolean makeSuccess = folder.mkdirs();
            if (!makeSuccess) {
                LogUtil.e(TAG, "create video root path failed :" + folderPath);
            }
        }
        // The path is returned with a trailing separator even when mkdirs failed; the failure is
        // only logged.
        return folderPath;
    }

    /**
     * @param defaultPath 默认路径
     * @return 完整的路径
     */
    public static String getStorePath(Context context, String defaultPath) {
        String resultPath;
        // External storage is used only when it is mounted and writable. Otherwise the app's
        // internal files directory is used, and defaultPath is ignored.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().canWrite()) {
            // defaultPath is concatenated directly, so it must begin with a separator, for example
            // "/media".
            File path = new File(Environment.getExternalStorageDirectory().getPath() + defaultPath);
            if (!path.exists()) {
                path.mkdirs();
            }
            resultPath = path.getAbsolutePath();
            if (!resultPath.endsWith("/")) {
                resultPath += "/";
            }
        } else {
            resultPath = context.getFilesDir().getAbsolutePath();
            if (!resultPath.endsWith("/")) {
                resultPath += "/";
            }
        }
        return resultPath;
    }

    /**
     * @param videorType 路径类型
     * @return 对应类型文件的存储文件夹
     */
    public static String getVideoPathDir(int videorType, boolean withTMP) {
        // The root already ends with a separator, so the subfolder name can be appended directly.
        final StringBuilder sb = new StringBuilder(getVideoRootPath());

        switch (videorType) {
            case 2:
                sb.append(MANUAL_FILE_NAME);
                break;
            case 3:
                sb.append(JUDGEMENT_FILE_NAME);
                break;
            case 1:
                sb.append(MOMENT_FILE_NAME);
                break;
            case 4:
                sb.append(AR_FILE_NAME);
                break;
            case 5:
                sb.append(CUT_MERGE_FILE_NAME);
                break;
            case 7:
                sb.append(IMAGE_FILE_NAME);
                break;
            default:
                // default 为历史目录
                sb.append("6");
                break;
        }
        final String dirSuffix = File.separator;
        sb.append(dirSuffix);
        // For example, type 1 with withTMP gives root + "ScreenRecord/TMP/".
        if (withTMP) {
            sb.append(PathUtil.DEFAULT_TMP);
            sb.append(dirSuffix);
        }
        final File tmpFile = new File(sb.toString());
        // The folder is checked and created on every call. If creation fails, the path is still
        // returned, and later writes to it will fail.
        if (!tmpFile.exists()) {
            if (!tmpFile.mkdirs()) {
                LogUtil.e(TAG, "create source video file path fail : " + sb);
            }
        }
        return sb.toString();
    }

    /**
     * 获取录屏服务根路径
     */
    public static String getVideoRootPath() {
        // Points to the app-specific external files directory under the "GameJoyRecorder"
        // subfolder, with a separator appended.
        return SRCommon.getContext().getExternalFilesDir(SCREEN_RECORD_ROOT).getAbsolutePath() + File.separator;

    }

    /**
     * 拼接视频源文件存储路径
     */
    public static String createVideoFilePath(int countIndex, int recordType) {
        final String tmpPath = createVideoFilePath(recordType, false);
        // Inserts the index before the extension: "<stamp>.mp4" with countIndex 3 becomes
        // "<stamp>_3.mp4". This overload takes two ints; the one it calls takes an int and a
        // boolean.
        final int lastIndexOfPoint = tmpPath.lastIndexOf(".");
        return tmpPath.substring(0, lastIndexOfPoint) + "_" + countIndex
                + SUFFIX_MP4;
    }

}
