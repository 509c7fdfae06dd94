package io.qualetor.kycamera.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** SKELETON: to be written. */
public class RecordTimeView extends LinearLayout {
    public RecordTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeViewText(String text) {
    }

    public void setDotViewVisibility() {
    }
}
