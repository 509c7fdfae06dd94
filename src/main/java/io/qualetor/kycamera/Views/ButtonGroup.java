package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.qualetor.kycamera.Utils.CommonUtil;

/**
 * Bottom bar: gallery, photo and video, reported as index 0, 1 and 2. The selected mode (photo or
 * video) is drawn in the accent colour.
 */
public class ButtonGroup extends LinearLayout {
    private static final int NORMAL_COLOR = Color.WHITE;
    private static final int SELECTED_COLOR = Color.rgb(0xFF, 0xC1, 0x07);
    private static final String[] KEYS = {"gallery", "photo", "video"};

    private final TextView[] mButtons = new TextView[KEYS.length];
    private ButtonClickCallBack mCallBack;

    public ButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < KEYS.length; i++) {
            final int index = i;
            TextView button = new TextView(context);
            button.setText(CommonUtil.getInstance().multiTextMap.get(KEYS[i]).toString());
            button.setGravity(Gravity.CENTER);
            button.setTextSize(16);
            button.setTextColor(NORMAL_COLOR);
            button.setOnClickListener(v -> {
                // The gallery closes the page, so only photo and video become the selection.
                if (index > 0) {
                    select(index);
                }
                if (mCallBack != null) {
                    mCallBack.clickButtonWithIndex(index);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            mButtons[i] = button;
        }
        // The page opens in video mode only for mediaType 2, as BaseActivity decides.
        select(Integer.valueOf(2).equals(CommonUtil.getInstance().deviceInfo.get("mediaType")) ? 2 : 1);
    }

    public void setButtonGroupClickCallBack(ButtonClickCallBack callBack) {
        mCallBack = callBack;
    }

    private void select(int index) {
        for (int i = 0; i < mButtons.length; i++) {
            mButtons[i].setTextColor(i == index ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    public interface ButtonClickCallBack {
        void clickButtonWithIndex(int index);
    }
}
