package io.qualetor.kycamera.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The photos the camera pages saved, for their compare mode. */
public class YCImageManager {
    /**
     * Uris of the .jpg photos in the gallery folder the pages' saveImage writes, oldest first (their
     * names are timestamps); empty when there are none. Each Uri is the file's plain path, which
     * ImageView.setImageURI loads with Drawable.createFromPath.
     */
    public static List<Uri> getImagesWithPath(Context context, String galleryName) {
        String root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            root = context.getExternalFilesDir(null).getAbsolutePath();
        } else {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        }
        File[] photos = new File(root + File.separator + "SmartOtoscope/" + galleryName)
                .listFiles((dir, name) -> name.endsWith(".jpg"));
        List<Uri> uris = new ArrayList<>();
        if (photos == null) {
            return uris;
        }
        Arrays.sort(photos);
        for (File photo : photos) {
            uris.add(Uri.parse(photo.getPath()));
        }
        return uris;
    }
}
