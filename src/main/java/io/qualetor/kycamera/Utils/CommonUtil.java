package io.qualetor.kycamera.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

/** SKELETON: to be written. */
public class CommonUtil {
    private static CommonUtil instance;
    public Context mContext;
    public HashMap deviceInfo;
    public HashMap multiTextMap;
    public Bitmap bitmap;
    public boolean isSavingVideo;

    public static CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    public int getScreenWidth() {
        return 0;
    }

    public int getScreenHeight() {
        return 0;
    }

    public void connectToXRHCameraWithDeviceInfo(Activity activity, HashMap deviceInfo) {
    }

    public void connectToTDOtoscopeWithDeviceInfo(Activity activity, HashMap deviceInfo) {
    }

    public static String getMsecTimeFromLong(long millis) {
        return "";
    }

    public static boolean createFileInfSdcard(String path) {
        return false;
    }

    public static boolean bytesToImageBitmap(Bitmap bitmap, String path) {
        return false;
    }

    public static void scanFile(Context context, String path, String deviceName) {
    }

    public static Bitmap adjustPhotoRotation(Bitmap bitmap, int degree) {
        return bitmap;
    }
}
