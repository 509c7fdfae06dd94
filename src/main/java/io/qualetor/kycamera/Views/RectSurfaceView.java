package io.qualetor.kycamera.Views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Live view for frames that come already turned: the live view left at angle 0, so SetBitmap
 * draws the latest frame fitted to the view and centred.
 */
public class RectSurfaceView extends SurfaceView {
    public RectSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
