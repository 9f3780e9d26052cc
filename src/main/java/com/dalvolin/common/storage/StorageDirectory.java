/*
 * Keeps one process-wide data directory chosen by SDK mode in a static field that starts null, so
 * resolveDirectory must run before getDirectory or getFile.
 */
package com.dalvolin.common.storage;

import android.content.Context;

import com.dalvolin.common.accel.SdkMode;

import java.io.File;

/**
 * 存放云加速数据的本地目录
 *
 */
public class StorageDirectory {

    private static File directory;

    /**
     * 解析路径
     * @param context Context
     * @return 目录
     */
    public static File resolveDirectory(Context context, SdkMode.Mode sdkMode) {
        // SDK and ROM modes use a private app directory, which getDir creates if missing; every
        // other mode, including null, uses the files directory.
        if (sdkMode == SdkMode.Mode.SDK || sdkMode == SdkMode.Mode.ROM) {
            directory = context.getDir("cn.wsds.sdk.game.data", Context.MODE_PRIVATE);
        } else {
            directory = context.getFilesDir();
        }
        return directory;
    }

    /**
     * 获取目录的File对象
     * @return File对象
     */
    public static File getDirectory() {
        return directory;
    }

    /**
     * 获取指定文件名的File对象
     * @param fileName 文件名
     * @return 返回File对象
     */
    public static File getFile(final String fileName) {
        return new File(directory, fileName);
    }

}
