package com.dalvolin.common;

import android.os.Process;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * 输入输出及对象比较的工具函数
 */
public class IoUtils {

    /** 多用户下每个用户的UID区间大小 */
    private static final int PER_USER_RANGE = 100000;

    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 逐个元素比较两个Iterable的内容
     */
    public static boolean isEqual(Iterable<?> a, Iterable<?> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        Iterator<?> itA = a.iterator();
        Iterator<?> itB = b.iterator();
        while (itA.hasNext() && itB.hasNext()) {
            if (!isEqual(itA.next(), itB.next())) {
                return false;
            }
        }
        return !itA.hasNext() && !itB.hasNext();
    }

    public static boolean objectsEqual(Object a, Object b) {
        return isEqual(a, b);
    }

    /**
     * 判断UID是否属于普通应用（而非系统进程）
     */
    public static boolean isAppUid(int uid) {
        int appId = uid % PER_USER_RANGE;
        return appId >= Process.FIRST_APPLICATION_UID && appId <= Process.LAST_APPLICATION_UID;
    }

    /**
     * 关闭，忽略IO异常；null时什么也不做
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * 关闭，忽略一切异常
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            close(closeable);
        } catch (RuntimeException e) {
            // ignored
        }
    }
}
