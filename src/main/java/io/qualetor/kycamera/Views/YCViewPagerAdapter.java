/*
 * Backs a ViewPager with one ImageView per Uri, built up front in the constructor and rebuilt by
 * reloadData. Each page's object is its ImageView itself, so isViewFromObject is an identity
 * check, and instantiateItem and destroyItem just add and remove that view. getItemPosition
 * returning POSITION_NONE makes the pager drop and recreate every page after notifyDataSetChanged,
 * which lets a reload replace views already on screen.
 */
package io.qualetor.kycamera.Views;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class YCViewPagerAdapter extends PagerAdapter {
    private Context mContext;
    private List<ImageView> photoViews;

    public YCViewPagerAdapter(Context context, List<Uri> uriList) {
        mContext = context;
        photoViews = new ArrayList<>();
        for (Uri uri : uriList) {
            ImageView imageView = new ImageView(mContext);
            // FIT_CENTER scales the whole image to fit inside the page while keeping its aspect
            // ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageURI(uri);
            photoViews.add(imageView);
        }
    }

    public void reloadData(List<Uri> uriList) {
        // Old views leave the list here; any still attached are taken off later by destroyItem
        // through the object it is given.
        photoViews.clear();
        for (Uri uri : uriList) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageURI(uri);
            photoViews.add(imageView);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photoViews.size();
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same view instance is returned as the page key, which is what isViewFromObject
        // matches against.
        container.addView(photoViews.get(position));
        return photoViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's own view: after reloadData, photoViews holds the new views, not the shown ones.
        container.removeView((View) object);
    }


    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
