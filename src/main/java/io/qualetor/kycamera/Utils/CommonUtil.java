package io.qualetor.kycamera.Utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import io.qualetor.kycamera.Activities.TDOtoscopeActivity;
import io.qualetor.kycamera.Activities.XRHCameraActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * State shared by the camera pages (device info, texts, screen) and the file helpers they save
 * photos and videos with.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";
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

    private DisplayMetrics getDisplayMetrics() {
        return mContext.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public void connectToXRHCameraWithDeviceInfo(Activity activity, HashMap deviceInfo) {
        this.deviceInfo = deviceInfo;
        activity.startActivity(new Intent(activity, XRHCameraActivity.class));
    }

    public void connectToTDOtoscopeWithDeviceInfo(Activity activity, HashMap deviceInfo) {
        this.deviceInfo = deviceInfo;
        activity.startActivity(new Intent(activity, TDOtoscopeActivity.class));
    }

    /** Date and time to the millisecond, e.g. "20240402-11:05:17.042"; names sort by time. */
    public static String getMsecTimeFromLong(long millis) {
        return new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /** Creates the file unless it is there; true when it exists afterwards. */
    public static boolean createFileInfSdcard(String path) {
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "createFileInfSdcard: " + path, e);
        }
        return file.exists();
    }

    /** Writes the bitmap to the path as a JPEG; false when there is none or it can't be written. */
    public static boolean bytesToImageBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "bytesToImageBitmap: " + path, e);
            return false;
        }
    }

    /**
     * Shows a saved photo or video in the phone's gallery, in the album DCIM/SmartOtoscope/<device>.
     * From Android Q a copy goes into the MediaStore; the page's own file stays where it is.
     */
    public static void scanFile(Context context, String path, String deviceName) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return;
        }
        boolean isVideo = path.endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, isVideo ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/SmartOtoscope/" + deviceName.replaceAll(" ", ""));
        ContentResolver resolver = context.getContentResolver();
        try {
            Uri uri = resolver.insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (Exception e) {
            // The page's own file is saved either way; only the gallery copy is missing.
            Log.e(TAG, "scanFile: " + path, e);
        }
    }

    /** A copy of the bitmap turned by the degrees. */
    public static Bitmap adjustPhotoRotation(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
