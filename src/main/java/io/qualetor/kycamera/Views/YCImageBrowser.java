/*
 * Shows a list of image Uris as swipeable pages, with a "current/total" title. setDataSource must
 * be called first: it stores the list and builds a fresh YCViewPagerAdapter. reloadData then
 * pushes a new list into that same adapter and jumps to its last page. A page-change listener set
 * up in initViews writes the title from the selected position and the stored list's size. Only the
 * two-argument constructor inflates the layout and wires these children.
 */
package io.qualetor.kycamera.Views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.qualetor.kycamera.R;

import java.util.List;

public class YCImageBrowser  extends RelativeLayout {

    private List<Uri> dataSource;
    private ViewPager viewPager;
    private TextView titleTV;
    private YCViewPagerAdapter mAdapter;
    private Context mContext;

    public YCImageBrowser(Context context) {
        super(context);
    }

    public YCImageBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.yc_image_browser,this);
        mContext = context;
        initViews();
    }

    public YCImageBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public YCImageBrowser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setDataSource(List<Uri> dataSource) {
        this.dataSource = dataSource;
        mAdapter = new YCViewPagerAdapter(mContext, dataSource);
        viewPager.setAdapter(mAdapter);
    }
    public void reloadData(List<Uri> uriList) {
        // Only sizes are compared, so a new list with the same number of items as the current one
        // is ignored even if its Uris differ. Going from 3 to 4 photos reloads and selects index
        // 3, the fourth page.
        if(uriList.size() == this.dataSource.size()) return;
        mAdapter.reloadData(uriList);
        // The list is replaced before setCurrentIndex, because selecting a page runs
        // onPageSelected, which reads this list's size for the title.
        this.dataSource = uriList;
        setCurrentIndex(this.dataSource.size() - 1);
    }


    public void setCurrentIndex(int index) {
        viewPager.setCurrentItem(index);
    }

    private void initViews() {
        viewPager = findViewById(R.id.yc_image_browser_view_pager);
        titleTV = findViewById(R.id.yc_image_browser_title_tv);
        //设置页面改变回调
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {

                // Position is zero-based, so with 5 images the third page shows "3/5".
                titleTV.setText((position+1)+"/"+ YCImageBrowser.this.dataSource.size());

            }
        });

        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager viewPager, PagerAdapter pagerAdapter, PagerAdapter newAdapter) {

            }
        });
    }
}
