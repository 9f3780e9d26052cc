package com.dalvolin.common.accel;

/** 加速数据的下载 */
public interface Downloader {

    /** 下载状态的监听者 */
    interface Listener {

        /** 下载结束 */
        void onCompleted();
    }
}
