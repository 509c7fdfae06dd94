package io.qualetor.kycamera.Utils;

import android.content.Context;

/** SKELETON: to be written. */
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
