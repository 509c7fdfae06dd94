package io.qualetor.kycamera.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Placeholder the base layout holds (hidden); no page draws into it. */
public class RoundSurfaceView extends View {
    public RoundSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
