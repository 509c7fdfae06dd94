package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/** SKELETON: to be written. */
public class RectSurfaceView extends View {
    public RectSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetBitmap(Bitmap bitmap) {
    }
}
