/*
 * Checks that a QCrashHandler installed through init writes exactly one file under the app's files
 * directory in "crash", holding the exception's message and a stack frame from this test. The
 * exception must then go on to the default handler that was set before init. A recording handler
 * is installed as that earlier default, and the runner's own handler is restored in finally
 * whatever the outcome.
 */
package io.qualetor.kycamera.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before init so the crash handler finds this recorder as the handler to pass
        // exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Context context = RuntimeEnvironment.getApplication();
            new QCrashHandler().init(context);
            Throwable crash = new IllegalStateException("camera gone");
            // The now-default handler is called directly on the test thread rather than letting a
            // thread die, so the test can go on to check its effects.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            File[] logs = new File(context.getFilesDir(), "crash").listFiles();
            assertEquals(1, logs.length);
            String log = new String(Files.readAllBytes(logs[0].toPath()));
            assertTrue(log, log.contains("IllegalStateException: camera gone"));
            // The stack trace must include this test method, showing the whole trace is written
            // and not only the message.
            assertTrue(log, log.contains("CrashHandlerTest.uncaughtExceptionIsLoggedThenHandedOn"));
            // The same Throwable object, handed on exactly once.
            assertEquals(List.of(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
