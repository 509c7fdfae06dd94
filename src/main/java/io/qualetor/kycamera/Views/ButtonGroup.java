package io.qualetor.kycamera.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** SKELETON: to be written. */
public class ButtonGroup extends LinearLayout {
    public ButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonGroupClickCallBack(ButtonClickCallBack callBack) {
    }

    public interface ButtonClickCallBack {
        void clickButtonWithIndex(int index);
    }
}
