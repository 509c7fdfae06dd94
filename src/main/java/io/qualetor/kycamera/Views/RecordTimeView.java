package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Recording clock: a blinking red dot and the elapsed time. */
public class RecordTimeView extends LinearLayout {
    private final View mDotView;
    private final TextView mTimeView;

    public RecordTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int dotSize = (int) (10 * getResources().getDisplayMetrics().density);

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        mDotView = new View(context);
        mDotView.setBackground(dot);
        // Hidden until the first tick, so the blink runs shown, hidden, shown, ...
        mDotView.setVisibility(INVISIBLE);
        LayoutParams dotParams = new LayoutParams(dotSize, dotSize);
        dotParams.rightMargin = dotSize;
        addView(mDotView, dotParams);

        mTimeView = new TextView(context);
        mTimeView.setTextColor(Color.WHITE);
        mTimeView.setTextSize(18);
        mTimeView.setText("00:00");
        addView(mTimeView);
    }

    public void setTimeViewText(String text) {
        mTimeView.setText(text);
    }

    /** Blinks the dot: each call shows it when hidden and hides it when shown. */
    public void setDotViewVisibility() {
        mDotView.setVisibility(mDotView.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
    }
}
