/*
 * Builds a page header bar by inflating a layout into this RelativeLayout and keeping its title
 * text, back button and rotate button. Only the two-argument constructor, the one used when the
 * view is declared in XML, inflates the layout and looks up these children. The setters pass
 * listeners and titles straight to them, so they rely on that constructor having run.
 */
package io.qualetor.kycamera.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;

public class XRHHeaderView extends RelativeLayout {
    private static final String TAG = "HeaderView";
    private TextView mTitle;
    private ImageView mBackBtn;
    private ImageView mRotaBtn;

    public XRHHeaderView(Context context) {
        super(context);
    }
    public XRHHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the layout's children directly under this view, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.xrh_header_view, this);
        // The shared text map must hold a "photoC" entry, because its value is converted with
        // toString to give the default localized title.
        mTitle = findViewById(R.id.headerView_title);
        // Localized language settings
        mTitle.setText(CommonUtil.getInstance().multiTextMap.get("photoC").toString());
        mBackBtn = findViewById(R.id.headerView_back);
        mRotaBtn = findViewById(R.id.rotaBtn);

        TextView tv = findViewById(R.id.xrh_resolution_setting_tv);
        // The resolution setting view is only looked up to be logged; it is not stored.
        Log.d(TAG, "++++++HeaderView: " + tv);
    }
    public XRHHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param listener back button view click listener
     */
    public void setBackBtnClickListener(View.OnClickListener listener) {
        mBackBtn.setOnClickListener(listener);
    }

    /**
     * @param listener rotate button view click listener
     */
    public void setRotaButtonClickListener(View.OnClickListener listener) {
        mRotaBtn.setOnClickListener(listener);
    }

    /**
     * @param title Set header view title of page
     */
    public void setHeaderTitle(String title) {
        // Replaces the localized default title set in the constructor.
        mTitle.setText(title);
    }
}
