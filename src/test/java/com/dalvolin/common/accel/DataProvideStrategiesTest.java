package com.dalvolin.common.accel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProvideStrategiesTest {

    /** The host's provider: a download that completes after the given delay, or never (-1). */
    private static class Provider implements MetaDataProvider {
        final long delay;
        volatile boolean started;

        Provider(long delay) {
            this.delay = delay;
        }

        static class Data extends AccelData {
            volatile byte[] bytes = "partial".getBytes();
        }

        @Override
        public AccelData startDownload(final Downloader.Listener listener) {
            started = true;
            final Data data = new Data();
            if (delay >= 0) {
                new Thread(() -> {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ignored) {
                    }
                    data.bytes = "downloaded".getBytes();
                    listener.onCompleted();
                }).start();
            }
            return data;
        }

        @Override
        public byte[] buildData(AccelData data) {
            return ((Data) data).bytes;
        }

        @Override
        public byte[] buildDefaultData() {
            return "default".getBytes();
        }
    }

    @Test
    public void syncWaitsForTheDownload() {
        assertArrayEquals("downloaded".getBytes(), DataProvideStrategies.create(true, new Provider(200)).getData());
    }

    @Test
    public void syncGivesUpAfterOneSecond() {
        long start = System.currentTimeMillis();
        assertArrayEquals("partial".getBytes(), DataProvideStrategies.create(true, new Provider(-1)).getData());
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 900 && waited < 5000);
    }

    @Test
    public void asyncGivesTheDefaultDataWithoutDownloading() {
        Provider provider = new Provider(0);
        assertArrayEquals("default".getBytes(), DataProvideStrategies.create(false, provider).getData());
        assertFalse(provider.started);
    }
}
