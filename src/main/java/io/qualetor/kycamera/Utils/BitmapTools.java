package io.qualetor.kycamera.Utils;

import android.graphics.Bitmap;

/** SKELETON: to be written. */
public class BitmapTools {
    private static BitmapTools instance;

    public static BitmapTools getInstance() {
        if (instance == null) {
            instance = new BitmapTools();
        }
        return instance;
    }

    public Bitmap crop1920_1080Bitmap(Bitmap bitmap) {
        return bitmap;
    }

    public Bitmap crop1280_960Bitmap(Bitmap bitmap) {
        return bitmap;
    }

    public Bitmap getSA39SFinalBitmap(Bitmap bitmap, int degree, boolean isMirror) {
        return bitmap;
    }

    public Bitmap getFinalPhotoBitmap(Bitmap bitmap, int degree, boolean isMirror) {
        return bitmap;
    }

    public Bitmap getSA39SVideoBitmap(Bitmap bitmap, int degree, boolean isMirror) {
        return bitmap;
    }

    public Bitmap getFinalVideoBitmap(Bitmap bitmap, int degree, boolean isMirror) {
        return bitmap;
    }

    public Bitmap getSA200FinalPhotoBitmap(Bitmap bitmap) {
        return bitmap;
    }

    public Bitmap getSA200FinalVideoBitmap(Bitmap bitmap) {
        return bitmap;
    }
}
