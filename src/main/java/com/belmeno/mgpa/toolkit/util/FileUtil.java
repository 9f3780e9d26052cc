/*
 * Static helpers wrap java.io and Android storage calls to check, create, delete, rename, copy,
 * size, hash, read and write files. Most path-string overloads turn the path into a File through
 * getFileByPath, which maps null to null, and then hand off to the File overload that does the
 * null and existence checks. The read methods declare IOException, and several re-wrap the cause
 * in a new IOException. calcMD5, copyFile, clearDir and both saveFile overloads instead catch
 * failures and print or log them, so their callers see only null, false or nothing.
 */
package com.belmeno.mgpa.toolkit.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 文件相关工具类.
 */
public class FileUtil {

    /**
     * Maps a 4-bit value from 0 to 15 to its uppercase hex digit for toHexString.
     */
    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    /**
     * 计算文件的 MD5.
     *
     * @param file 文件
     * @return md5
     */
    public static String calcMD5(final File file) {
        // Stays null, so null is what the caller gets when the digest or the read throws.
        String value = null;
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // The file is hashed in 8 KB chunks, so it is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            // MD5 gives 16 bytes, which become a 32-character uppercase hex string.
            return toHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(in);
        }
        return value;
    }

    /**
     * 检查文件是否存在.
     *
     * @param path 文件路径
     * @return true/false
     */
    public static boolean checkFileExsits(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    /**
     * Deletes only the regular files directly inside the directory; subdirectories and everything
     * under them are left in place. A missing path or a non-directory does nothing, and the
     * results of delete are ignored.
     */
    public static void clearDir(String directoryName) {
        try {
            File dir = new File(directoryName);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file != null && file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean copyFile(String src, String dest) {
        try {
            File srcFile = new File(src);
            // A missing or unreadable source is logged and reported as false before anything is
            // created at the destination.
            if (!srcFile.exists() || !srcFile.canRead()) {
                LogUtil.error("[copyFile]: src file not exist or can not read: " + src);
                return false;
            }
            File destFile = new File(dest);
            // Missing parent directories are created first, because otherwise the destination file
            // could not be created or opened.
            File destDir = destFile.getParentFile();
            if (destDir != null) {
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
            }
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                fileInputStream = new FileInputStream(srcFile);
                // Opening a FileOutputStream truncates an existing destination, so an older,
                // longer file does not keep trailing bytes.
                fileOutputStream = new FileOutputStream(destFile);
                inChannel = fileInputStream.getChannel();
                outChannel = fileOutputStream.getChannel();
                // Asks the output channel to pull the source's full size, starting at offset 0 of
                // the destination.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                return true;
            } catch (Exception e) {
                LogUtil.error("[copyFile]: copy file exception: " + e.getMessage());
                e.printStackTrace();
                return false;
            } finally {
                CloserUtil.close(inChannel);
                CloserUtil.close(outChannel);
                CloserUtil.close(fileInputStream);
                CloserUtil.close(fileOutputStream);
            }
        } catch (Exception e) {
            LogUtil.error("[copyFile]: copy file exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 创建文件夹.
     *
     * @param dirPath 文件夹路径
     * @return true/false
     */
    public static boolean createOrExistsDir(String dirPath) {
        return createOrExistsDir(getFileByPath(dirPath));
    }

    /**
     * 删除文件.
     *
     * @param filePath 文件路径
     * @return true/false
     */
    public static boolean deleteFile(String filePath) {
        // A null path gives false here, while deleteFile(File) gives true for a path that does not
        // exist.
        return filePath != null && deleteFile(getFileByPath(filePath));
    }

    /**
     * 根据文件路径获取文件.
     *
     * @param filePath 文件路径
     * @return 文件
     */
    public static File getFileByPath(String filePath) {
        return filePath == null ? null : new File(filePath);
    }

    /**
     * 获取文件上次修改时间.
     *
     * @param filePath 文件路径
     * @return 上次修改时间
     */
    public static long getFileLastModifiedTime(String filePath) {
        // A null path gives a null File, and getFileLastModifiedTime(File) then dereferences it,
        // so callers must pass a non-null path.
        return getFileLastModifiedTime(getFileByPath(filePath));
    }

    /**
     * 获取文件名称.
     *
     * @param filePath 文件路径
     * @return 文件名称
     */
    public static String getFileName(String filePath) {
        return filePath == null ? null : getFileName(getFileByPath(filePath));
    }

    /**
     * 获取文件名不包括后缀.
     *
     * @param filePath 文件路径
     * @return 不带后缀的文件名称
     */
    public static String getFileNameNoEx(String filePath) {
        // The last dot is searched in the whole string and the directory part is kept, so
        // "/sdcard/log.txt" gives "/sdcard/log". A path with no dot, an empty string or null is
        // returned unchanged.
        if ((filePath != null) && (filePath.length() > 0)) {
            int dot = filePath.lastIndexOf('.');
            if ((dot > -1) && (dot < (filePath.length()))) {
                return filePath.substring(0, dot);
            }
        }
        return filePath;
    }

    /**
     * 获得文件大小.
     *
     * @param f 文件
     * @return 文件大小
     */
    public static long getFileSize(File f) {
        long size = 0;
        // listFiles is called before the type check; for a regular file it gives null, and that
        // null is not used on the file branch.
        File files[] = f.listFiles();

        // Sums lengths recursively, so a directory holding a 10-byte file and a subdirectory with
        // a 5-byte file gives 15. A directory whose listing returns null counts as 0, and f must
        // not be null.
        if (f.isDirectory()) {
            if (files != null) {
                for (File file : files) {
                    size = size + getFileSize(file);
                }
            }
        } else {
            size = f.length();
        }

        return size;
    }

    /**
     * 获取文件中的过滤字符串.
     *
     * @param file 文件路径
     * @param filter 字符串
     * @throws IOException
     */
    public static String getFilterStringFromFile(String file, String filter) throws IOException {
        BufferedReader reader = null;
        // The stream is opened outside the try, so a missing file throws FileNotFoundException
        // directly instead of being wrapped.
        FileInputStream inputStream = new FileInputStream(new File(file));
        String readLine = "";
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            while ((readLine = reader.readLine()) != null) {
                // Only the first line that contains filter is returned, with its surrounding
                // whitespace trimmed; if no line matches, the result is an empty string.
                if (readLine.contains(filter)) {
                    return readLine.trim();
                }
            }
        } catch (IOException ex) {
            throw new IOException(ex);
        } finally {
            CloserUtil.close(reader);
            CloserUtil.close(inputStream);
        }
        return "";
    }

    /**
     * 获得文件中的字符串.
     *
     * @param file 文件路径
     * @throws IOException
     */
    public static String getStringFromFile(String file) throws IOException {
        File fl = new File(file);
        FileInputStream inputStream = new FileInputStream(fl);
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder ret = new StringBuilder();
            String tmp = "";
            // Every line, including the last one, gets a trailing "\n", so "a\r\nb" becomes
            // "a\nb\n" and an empty file gives "".
            while ((tmp = reader.readLine()) != null) {
                ret.append(tmp).append("\n");
            }
            result = ret.toString();
        } catch (IOException ex) {
            throw new IOException(ex);
        } finally {
            CloserUtil.close(inputStream);
        }
        return result;
    }

    /**
     * 文件是否存在.
     *
     * @param filePath 文件路径
     * @return true/false
     */
    public static boolean isFileExsits(String filePath) {
        return isFileExsits(getFileByPath(filePath));
    }

    /**
     * 读取文件.
     *
     * @param context 环境
     * @param fileName 文件路径
     * @throws IOException
     */
    public static String readFile(Context context, String fileName) throws IOException {
        // openFileInput resolves fileName in the app's private files directory, not as an absolute
        // path.
        FileInputStream in = context.openFileInput(fileName);
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        try {
            while (true) {
                int n = in.read(buffer);
                if (n <= 0) {
                    break;
                }
                // Chunks are collected as bytes and decoded once with the platform charset, so a
                // multi-byte character split across a 1024-byte boundary stays whole.
                builder.write(buffer, 0, n);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            CloserUtil.close(in);
        }
        return builder.toString();
    }

    /**
     * 文件读取字节数组.
     *
     * @param filename 文件路径
     * @throws IOException
     */
    public static byte[] readFile2Bytes(String filename) throws IOException {
        File file = new File(filename);
        byte[] buffer = null;
        // A missing or unreadable file gives null instead of an exception.
        if (file.exists() && file.canRead()) {
            FileInputStream in = new FileInputStream(file);
            try {
                // The buffer is sized from the file length cast to int, so the file has to fit in
                // one array.
                buffer = new byte[(int) file.length()];
                int n = in.read(buffer);
                // The buffer is returned after one read that reported at least one byte; an empty
                // file falls through to null.
                if (n > 0) {
                    return buffer;
                }
            } catch (IOException e) {
                throw new IOException(e);
            } finally {
                CloserUtil.close(in);
            }
        }
        return null;
    }

    /**
     * 读取Assets文件.
     *
     * @param context 环境
     * @param fileName 文件路径
     * @throws IOException
     */
    public static String readFileFromAssets(Context context, String fileName) throws IOException {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            if (in == null) {
                // Returns an empty string for a null stream.
                return builder.toString();
            }
            byte[] buffer = new byte[1024];
            while (true) {
                int n = in.read(buffer);
                if (n <= 0) {
                    break;
                }
                builder.write(buffer, 0, n);
            }
        } finally {
            CloserUtil.close(in);
        }
        // The collected bytes are decoded once, using the platform default charset.
        return builder.toString();
    }

    /**
     * 读取第一行字符串.
     *
     * @param file 文件路径
     * @throws IOException
     */
    public static String readFirstLineFromFile(String file) throws IOException {
        BufferedReader reader = null;
        String read = null;
        try {
            // FileReader decodes with the platform default charset, unlike the UTF-8 readers
            // above.
            reader = new BufferedReader(new FileReader(file));
            read = reader.readLine();
        } catch (IOException ex) {
            throw new IOException(ex);
        } finally {
            CloserUtil.close(reader);
        }

        // An empty file makes readLine return null, and null is then passed on to the caller.
        if (read != null) {
            return read.trim();
        }
        return null;
    }

    /**
     * 重命名文件.
     *
     * @param oldFilePath 原路径
     * @param newFilePath 要改的路径
     * @return true/false
     */
    public static boolean rename(String oldFilePath, String newFilePath) {
        return rename(getFileByPath(oldFilePath), getFileByPath(newFilePath));
    }

    /**
     * 写文件.
     *
     * @param context 环境
     * @param fileName 文件名
     * @param values 值
     */
    public static void saveFile(Context context, String fileName, String values) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing content of the file in the app's private files
            // directory.
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes encodes with the platform default charset; a null values throws inside the
            // try and is only logged.
            out.write(values.getBytes());
        } catch (Exception e) {
            LogUtil.error("FileUtil:saveFile: exception.");
        } finally {
            CloserUtil.close(out);
        }
    }

    private static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask keeps only the high nibble after the sign-extending shift, so byte 0xA7
            // (-89) gives -6 & 0xf = 10, "A", and then 7, giving "A7".
            sb.append(hexCode[(b >> 4) & 0xf]);
            sb.append(hexCode[b & 0xf]);
        }
        return sb.toString();
    }

    public static boolean createOrExistsDir(File file) {
        // Returns true if the path already exists as a directory or mkdirs creates it; it returns
        // false if the path exists as a regular file.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    public static boolean deleteFile(File file) {
        // A path that does not exist counts as deleted and gives true; a directory is never
        // removed and gives false.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    public static long getFileLastModifiedTime(File file) {
        // File.lastModified returns 0 when the file does not exist or the time cannot be read.
        return file.lastModified();
    }

    public static String getFileName(File file) {
        return file != null ? file.getName() : null;
    }

    public static boolean isFileExsits(File f) {
        return f != null && f.exists();
    }

    public static boolean rename(File oldFile, File newFile) {
        // The rename is refused if the source is missing or the target already exists, so an
        // existing file is never overwritten.
        if (oldFile == null || !oldFile.exists() || newFile == null
                || newFile.exists()) {
            return false;
        }
        // Only the last path segments are compared, so moving a file to another directory under
        // the same name also returns false.
        if (oldFile.getName().equals(newFile.getName())) {
            //the new name is the same as the old one
            return false;
        }
        return oldFile.renameTo(newFile);
    }

    /**
     * 写文件.
     *
     * @param fileName 文件路径
     * @param values 值
     */
    public static void saveFile(String fileName, String values) {
        FileOutputStream out = null;
        try {
            // FileOutputStream creates or truncates the file, but its parent directory must
            // already exist, or the open fails and is only logged.
            out = new FileOutputStream(fileName);
            out.write(values.getBytes());
        } catch (Exception e) {
            LogUtil.error("FileUtil:saveFile: exception.");
        } finally {
            CloserUtil.close(out);
        }
    }

    /**
     * 读取文件.
     *
     * @param filename 文件路径
     * @throws IOException
     */
    public static String readFile(String filename) throws IOException {
        File file = new File(filename);
        // A missing or unreadable file gives null, while read failures after opening are re-thrown
        // wrapped in IOException.
        if (file.exists() && file.canRead()) {
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            try {
                while (true) {
                    int n = in.read(buffer);
                    if (n <= 0) {
                        break;
                    }
                    builder.write(buffer, 0, n);
                }
            } catch (IOException e) {
                throw new IOException(e);
            } finally {
                CloserUtil.close(in);
            }
            // The collected bytes are decoded once with the platform default charset, so a
            // multi-byte character split across chunks stays whole.
            return builder.toString();
        }
        return null;
    }
}
