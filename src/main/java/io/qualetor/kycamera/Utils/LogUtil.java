package io.qualetor.kycamera.Utils;

import android.content.Context;

/** Holds the context the demo gives it; nothing else of it is used. */
public class LogUtil {
    private static LogUtil instance;
    public Context mContext;

    public static LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }
}
