package io.qualetor.kycamera.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** SKELETON: to be written. */
public class RoundSurfaceView extends View {
    public RoundSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
