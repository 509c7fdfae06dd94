/*
 * init must run first: it sets the crash folder and puts this handler in place of the current
 * default. On a crash, uncaughtException writes the time, thread name and stack trace to a new
 * log, then passes the exception to the handler init replaced.
 */
package io.qualetor.kycamera.Utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception to files/crash/crash-<time>.log, then hands it on to the handler
 * that was there before.
 */
public class QCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "QCrashHandler";
    private File mCrashDir;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public void init(Context context) {
        mCrashDir = new File(context.getFilesDir(), "crash");
        // Saved before the swap so the chain goes on; it may be null, hence the check below.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String time = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis());
        mCrashDir.mkdirs();
        // Colons in the time become underscores, so 11:05:17.042 appears as 11_05_17.042 in the
        // file name.
        File log = new File(mCrashDir, "crash-" + time.replace(":", "_") + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(log))) {
            writer.println(time + " thread " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            Log.e(TAG, "uncaughtException: no crash log", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
