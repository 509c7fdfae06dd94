package io.qualetor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Waiting for work that arrives from other threads (sockets, executors) under Robolectric. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The live threads of java.util.Timer objects (named Timer-N). */
    public static Set<Thread> timerThreads() {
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
