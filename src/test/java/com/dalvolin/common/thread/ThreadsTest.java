package com.dalvolin.common.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {

    @Test
    public void serialTasksRunInOrderEvenAfterOneThrows() throws Exception {
        SerialExecutor executor = new SerialExecutor();
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            final int n = i;
            executor.execute(() -> {
                order.add(n);
                if (n == 1) {
                    throw new IllegalStateException("task 1 fails");
                }
                if (n == 4) {
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4), order);
    }

    @Test
    public void mainThreadTasksRunLaterUnlessCancelled() {
        final List<String> ran = new ArrayList<>();
        Runnable kept = () -> ran.add("kept");
        Runnable dropped = () -> ran.add("dropped");
        Scheduler scheduler = MainThreadScheduler.getInstance();
        scheduler.postDelayed(kept, 100);
        scheduler.postDelayed(dropped, 100);
        scheduler.cancel(dropped);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(List.of(), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("kept"), ran);
    }
}
