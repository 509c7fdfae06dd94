package io.qualetor.kycamera.Utils;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: to be written. */
public class YCImageManager {
    public static List<Uri> getImagesWithPath(Context context, String galleryName) {
        return new ArrayList<>();
    }
}
