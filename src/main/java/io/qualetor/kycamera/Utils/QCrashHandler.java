package io.qualetor.kycamera.Utils;

import android.content.Context;

/** SKELETON: to be written. */
public class QCrashHandler {
    public void init(Context context) {
    }
}
