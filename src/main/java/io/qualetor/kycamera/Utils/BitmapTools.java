package io.qualetor.kycamera.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The photo and video frames the camera pages save. Every method returns null for a null frame
 * (the pages ask before their first frame arrives).
 */
public class BitmapTools {
    private static BitmapTools instance;

    public static BitmapTools getInstance() {
        if (instance == null) {
            instance = new BitmapTools();
        }
        return instance;
    }

    public Bitmap crop1920_1080Bitmap(Bitmap bitmap) {
        return crop(bitmap, 1920, 1080);
    }

    public Bitmap crop1280_960Bitmap(Bitmap bitmap) {
        return crop(bitmap, 1280, 960);
    }

    // The round-view models: the frame turned as the live view shows it, cut to its centred square.

    public Bitmap getSA39SFinalBitmap(Bitmap bitmap, int degree, boolean isMirror) {
        return turnedSquare(bitmap, degree, isMirror, 0);
    }

    public Bitmap getFinalPhotoBitmap(Bitmap bitmap, int degree, boolean isMirror) {
        return turnedSquare(bitmap, degree, isMirror, 0);
    }

    public Bitmap getSA39SVideoBitmap(Bitmap bitmap, int degree, boolean isMirror) {
        return turnedSquare(bitmap, degree, isMirror, 1080);
    }

    public Bitmap getFinalVideoBitmap(Bitmap bitmap, int degree, boolean isMirror) {
        return turnedSquare(bitmap, degree, isMirror, 480);
    }

    // SA200: the centred square.

    public Bitmap getSA200FinalPhotoBitmap(Bitmap bitmap) {
        return bitmap == null ? null : crop(bitmap, squareSide(bitmap), squareSide(bitmap));
    }

    public Bitmap getSA200FinalVideoBitmap(Bitmap bitmap) {
        return crop(bitmap, 640, 640);
    }

    private static int squareSide(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /** The centre of the frame cut to the aspect of width x height, scaled to that size. */
    private static Bitmap crop(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cutW = w;
        int cutH = h;
        if ((long) w * height > (long) h * width) {
            cutW = (int) ((long) h * width / height);
        } else {
            cutH = (int) ((long) w * height / width);
        }
        Bitmap cut = Bitmap.createBitmap(bitmap, (w - cutW) / 2, (h - cutH) / 2, cutW, cutH);
        return Bitmap.createScaledBitmap(cut, width, height, true);
    }

    /**
     * The centred square of the frame turned the way XRHCameraActivity turns its view (by degree
     * when mirrored, by -degree otherwise), size x size, or the square's own side when size is 0.
     */
    private static Bitmap turnedSquare(Bitmap bitmap, int degree, boolean isMirror, int size) {
        if (bitmap == null) {
            return null;
        }
        int side = squareSide(bitmap);
        if (size == 0) {
            size = side;
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.translate(size / 2f, size / 2f);
        canvas.rotate(isMirror ? degree : -degree);
        canvas.scale(size / (float) side, size / (float) side);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
