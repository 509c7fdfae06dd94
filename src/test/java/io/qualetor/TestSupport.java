package io.qualetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Waiting for work that arrives from other threads (sockets, executors) under Robolectric. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Opens an activity of the type, closes it, and checks that the one Timer thread it started ends. */
    public static void assertTimerEndsWithActivity(Class<? extends Activity> type) {
        Set<Thread> before = timerThreads();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Set<Thread> started = timerThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        controller.pause().stop().destroy();
        assertTrue(waitFor(() -> !started.iterator().next().isAlive(), 3000));
    }

    /** The live threads of java.util.Timer objects (named Timer-N). */
    private static Set<Thread> timerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Runs the main looper's due work until the condition holds or the real-time limit passes. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
