/*
 * Picks between two ways to get acceleration data bytes. SyncStrategy starts a download when it is
 * constructed, and its getData blocks until the download reports completion or about one second
 * has passed, then builds bytes from the downloaded AccelData. DefaultStrategy starts nothing and
 * returns the provider's default bytes at once. In the sync path, the download listener, a timer
 * task on ThreadPool and the thread calling getData all share one volatile ready flag.
 */
package com.dalvolin.common.accel;

import android.util.Log;

import com.dalvolin.common.thread.ThreadPool;

/** 定义了一些{@link AccelDataProvideStrategy}的实现类 */
public class DataProvideStrategies {
    /**
     * 根据是否须要同步，返回相应的{@link AccelDataProvideStrategy}实现
     *
     * @param syncStart     true：须要等待加速数据下载完成（或超时）后才返回数据。false，无须等拉取结果直接返回
     * @param metaDataProvider 用于生成数据的对象
     * @return 数据提供策略
     */
    public static AccelDataProvideStrategy create(boolean syncStart, MetaDataProvider metaDataProvider) {
        return (syncStart) ?
                new SyncStrategy(metaDataProvider) : new DefaultStrategy(metaDataProvider);
    }

    /**
     * 用于传统同步获取的策略。
     * 会一直等待直到加速数据下载完成或超时才返回
     */
    public static class SyncStrategy extends AccelDataProvideStrategy {
        /** 同步等待最大时长（毫秒） */
        private final int syncWaitTimeoutMS = 1000;
        /**
         * Set by the download listener or the timer task, whichever comes first, and polled by
         * getData. Once set, it stays true.
         */
        private final ReadySignal readySignal = new ReadySignal();
        private final AccelData accelData;

        /**
         * Constructor
         *
         * @param metaDataProvider 元数据提供者
         */
        SyncStrategy(MetaDataProvider metaDataProvider) {
            super(metaDataProvider);
            Log.d("NimbusLog", "create : SyncAccelDataProvideStrategy");
            // startDownload returns the AccelData object right away. The listener only flips the
            // ready flag, and the same object is later passed to buildData.
            accelData = metaDataProvider.startDownload(new Downloader.Listener() {
                @Override
                public void onCompleted() {
                    readySignal.markReady();
                    Log.d("NimbusLog", "Sync data strategy, script info downloading completed, set data ready");
                }
            });
            Log.d("NimbusLog", "Sync data strategy, start script info download");
            // Puts an upper bound on the wait. After syncWaitTimeoutMS (1000 ms) the task marks
            // the data ready even if the download has not completed. An interrupt ends the sleep
            // early and marks it ready sooner.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(syncWaitTimeoutMS);
                    } catch (InterruptedException e) { //即使异常也无所谓
                        Log.d("NimbusLog", "Sync data strategy, wait for timeout, sleep interrupted");
                    }
                    if (!readySignal.ready) {
                        readySignal.markReady();
                        Log.d("NimbusLog", "Sync data strategy, wait for accel data download, timeout, set data ready");
                    }
                }
            });
            Log.d("NimbusLog", "Sync data strategy, start timer");
        }

        @Override
        public byte[] getData() {
            Log.d("NimbusLog", "Sync data strategy, get script info, wait for data");
            // Blocks the calling thread. If getData is called more than a second after
            // construction, it returns without waiting.
            awaitReady(readySignal);
            Log.d("NimbusLog", "Sync data strategy, script info waiting finished, return data");
            // After a timeout, buildData gets the same accelData even though the download has not
            // reported completion.
            return provider.buildData(accelData);
        }

        private static void awaitReady(ReadySignal signal) {
            // Polls every 100 ms, so getData can return up to about 100 ms after the flag is set.
            // Interrupts are logged and the loop keeps waiting.
            while (!signal.ready) {
                try {
                    Log.d("NimbusLog", "Sync data strategy, wait for data, sleep for 100 ms");
                    Thread.sleep(100);
                } catch (InterruptedException e) { //即使异常也无所谓
                    Log.d("NimbusLog", "Sync data strategy, SyncPortalInfoSignal, sleep interrupted");
                }
            }
        }

        private static class ReadySignal {
            private volatile boolean ready = false;

            private void markReady() {
                ready = true;
            }
        }
    }

    /**
     * 默认策略，直接返回数据
     */
    public static class DefaultStrategy extends AccelDataProvideStrategy {

        DefaultStrategy(MetaDataProvider metaDataProvider) {
            super(metaDataProvider);
            Log.d("NimbusLog", "create : DefaultAccelDataProvideStrategy");
        }

        @Override
        public byte[] getData() {
            // Does not wait and does not start a download.
            return provider.buildDefaultData();
        }
    }
}
