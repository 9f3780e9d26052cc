/*
 * Static helpers for closing resources, logging and storage queries. Space reads free space on
 * external storage through StatFs and turns the byte count into KB, MB or GB, rounded half-up to
 * two decimals; getFileSize does the MB conversion. getWX_APPID reads a string from the private
 * SharedPreferences file shareAuth under the key held in WX_APP_ID. The print helpers write each
 * element, or a whole array, to LogUtil under this class's tag, prefixed by the caller's tag.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.Closeable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class Utility {
    private static final String TAG = "PSR Utility";

    public static final String WX_APP_ID = "WX_APP_ID";

    /**
     * 静默关闭一个可关闭的资源对象。
     */
    public static boolean closeQuietly(Closeable object) {
        // Returns true only when a non-null object closes without throwing. Null input gives
        // false, and so does any Throwable from close, Errors included, which is swallowed.
        try {
            if (object != null) {
                object.close();
                return true;
            }
        } catch (Throwable throwable) {

        }

        return false;
    }

    /**
     * Builds a line such as Thread：1234name:main: from the kernel thread id and the Java thread
     * name, with no separator between the id and name.
     */
    public static String getThreadInfo() {

        StringBuffer sb = new StringBuffer();

        sb.append("Thread：");

        sb.append(android.os.Process.myTid());

        sb.append("name:");

        sb.append(Thread.currentThread().getName() + ":");

        return sb.toString();

    }

    public static String getWX_APPID(Context context) {

        // Returns null when the key has never been written to shareAuth.
        SharedPreferences shpf = context.getSharedPreferences("shareAuth", Context.MODE_PRIVATE);

        String appid = shpf.getString(WX_APP_ID, null);

        return appid;

    }

    public static class Space {
        public static final double SIZE_KB = 1024.00;
        public static final double SIZE_MB = 1024.00 * 1024.00;
        public static final double SIZE_GB = 1024.00 * 1024.00 * 1024.00;

        public static boolean isExternalAvailable() {
            // If reading the storage state throws, state stays empty, so the result is false
            // instead of an exception.
            String state = "";
            try {
                state = Environment.getExternalStorageState();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return Environment.MEDIA_MOUNTED.equals(state);
        }

        /**
         * Multiplies the free block count by the block size in long arithmetic: 1000 blocks of
         * 4096 bytes give 4,096,000. Any failure prints the stack trace and returns -1, which the
         * KB, MB and GB helpers pass into their division unchanged.
         */
        public static long getExternalAvailableSpaceInBytes() {
            long blocks = 0;
            long blockSize = 0;
            try {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                blocks = stat.getAvailableBlocks();
                blockSize = stat.getBlockSize();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return blocks * blockSize;
        }

        public static double getExternalAvailableSpaceInKB() {
            // Same rounding as getFileSize with a 1024 divisor, so 4,096,000 bytes give 4000.00.
            return new BigDecimal(getExternalAvailableSpaceInBytes() / SIZE_KB)
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        public static double getExternalAvailableSpaceInMB() {//MB
            return getFileSize(getExternalAvailableSpaceInBytes());
        }

        public static double getExternalAvailableSpaceInGB() {
            return new BigDecimal(getExternalAvailableSpaceInBytes() / SIZE_GB)
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        /**
         * Returns the raw free block count without the block size, or -1 if StatFs fails.
         */
        public static long getExternalStorageAvailableBlocks() {
            long blocks = 0;
            try {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                blocks = stat.getAvailableBlocks();
            } catch (Exception e) {
                e.printStackTrace();
                blocks = -1;
            }
            return blocks;
        }


        /**
         * Divides by 1024 squared and rounds half-up to two places: 4,096,000 / 1,048,576 =
         * 3.90625, which becomes 3.91.
         */
        public static double getFileSize(long sizeInByte) {
            return new BigDecimal(sizeInByte / SIZE_MB)
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
    }

    /**
     * Returns a fixed JSON object naming a png path with X offset 1 and Y offset 2, built by
     * string concatenation as {"szFilepath":"...","nOffsetX":1,"nOffsetY":2,"MovieType":".png"}.
     */
    public static String getWaterConfig() {
        int x = 1;
        int y = 2;
        String waterFile = "/sdcard/mmcodec/gamejoy_logo.png";

        return "{\"szFilepath\":\"" + waterFile + "\",\"nOffsetX\":" + String.valueOf(x)
                + ",\"nOffsetY\":" + String.valueOf(y) + ",\"MovieType\":\".png\"}";
    }

    public static <T> void printCollection(Collection<T> col, String tag) {

        // Logs one line per element in iteration order, or a single is-null line; an empty
        // collection logs nothing.
        if (col != null) {


            Iterator<T> t = col.iterator();

            while (t.hasNext()) {

                LogUtil.i(TAG, tag + ": " + t.next());

            }

        } else {

            LogUtil.i(TAG, tag + " is null");

        }


    }

    public static void printFloatArray(float[] fs, String tag) {

        // Logs each value on its own line; the null case goes to standard output rather than
        // LogUtil.
        if (fs != null) {

            int length = fs.length;

            for (int i = 0; i < length; i++)

                LogUtil.i(TAG, tag + ":" + fs[i]);

        } else {

            System.out.println(tag + " is null");

        }

    }

    public static void printIntArray(int[] fs, String tag) {

        // As with float arrays, the null case goes to standard output rather than LogUtil.
        if (fs != null) {

            int length = fs.length;

            for (int i = 0; i < length; i++)

                LogUtil.i(TAG, tag + ":" + fs[i]);

        } else {

            System.out.println(tag + " is null");

        }

    }

    /**
     * Pairs the arrays by index up to the shorter length and logs ts2[i] minus ts[i]. Tag A with
     * ts {10} and ts2 {25} logs mType:A[10,25]distance[15]; either array being null logs one line
     * and returns.
     */
    public static void printLongArray(long[] ts, long[] ts2, String tag) {

        if (ts == null || ts2 == null) {

            LogUtil.i(TAG, tag + " is null");

            return;
        }
        int length = Math.min(ts.length, ts2.length);

        // Empty arrays only log this notice, and the loop below then does nothing.
        if (length == 0) {

            LogUtil.i(TAG, tag + ":" + " length is 0!");

        }

        for (int i = 0; i < length; i++) {

            LogUtil.i(TAG,

                    String.format("mType:%s[%d,%d]distance[%d]",

                            tag, ts[i], ts2[i], (ts2[i] - ts[i])

                    ));

        }

    }

    public static void printObjectArray(Object[] fs, String tag) {

        // Arrays.toString renders a null array as the text null, so no separate null check is
        // needed.
        LogUtil.i(TAG, tag + ": " + Arrays.toString(fs));

    }

    public static void printStringArray(String[] fs, String tag) {

        if (fs != null) {

            int length = fs.length;

            for (int i = 0; i < length; i++)

                LogUtil.i(TAG, tag + ":" + fs[i]);

        } else {

            LogUtil.i(TAG, tag + " is null");

        }

    }

    public static void printLongArray(long[] ts, String tag) {

        if (ts != null) {

            int length = ts.length;

            for (int i = 0; i < length; i++)

                LogUtil.i(TAG, tag + ":" + ts[i]);

        } else {

            LogUtil.i(TAG, tag + " is null");

        }

    }

}
