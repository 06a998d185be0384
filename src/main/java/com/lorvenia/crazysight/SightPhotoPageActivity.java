/*
 * Pages through the image paths passed as the "imageUrls" extra, starting at the "position" extra,
 * with a 1-based counter kept in step. The adapter inflates one page per path when the pager asks,
 * turns each relative path into a large-size URL through TCImageUtil and hands it to the shared
 * ImageLoader with this screen's display options. pagerPosition is the state shared by the page
 * listener and updateNumber, so the counter follows the first page shown and every swipe.
 */
package com.lorvenia.crazysight;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvenia.crazysight.enums.ImageSize;
import com.lorvenia.crazysight.util.TCImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Full-screen gallery of a sight's pictures, opened from SightPhotoGridActivity at the tapped
 * picture, with an "n/total" counter.
 */
public class SightPhotoPageActivity extends BaseActivity {

    private ViewPager pager;
    private TextView numberView;
    /**
     * Built once in onCreate and shared by every page's load.
     */
    DisplayImageOptions options;
    /**
     * Relative TC image paths, as the grid got them; the pages load the larger L size.
     */
    private ArrayList<String> imageUrls;
    private int pagerPosition;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        setContentView(R.layout.sight_photo_page_activity);

        imageUrls = (ArrayList<String>) getIntent().getSerializableExtra("imageUrls");
        // Defaults to the first picture when no position is given.
        pagerPosition = getIntent().getIntExtra("position", 0);

        // Each page clears its old picture before loading, caches on disk, scales exactly, decodes
        // as RGB_565, which takes half the memory per pixel of ARGB_8888, and fades in over 300
        // ms.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        numberView = (TextView) findViewById(R.id.image_number);
        pager = (ViewPager) findViewById(R.id.photo_pager);
        pager.setAdapter(new PhotoPageAdapter(imageUrls));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stored before updating so the counter reads the new page.
                pagerPosition = position;
                updateNumber();
            }
        });

        // At position 0 no page change happens and the listener isn't called, so the counter is
        // set by the direct call below.
        pager.setCurrentItem(pagerPosition);
        updateNumber();
    }

    /**
     * The counter is 1-based: on the third of 5 pictures it reads "3/5".
     */
    private void updateNumber() {
        numberView.setText((pagerPosition + 1) + "/" + imageUrls.size());
    }

    private class PhotoPageAdapter extends PagerAdapter {

        private ArrayList<String> images;
        private LayoutInflater inflater;

        PhotoPageAdapter(ArrayList<String> images) {
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The same list drives the counter's total, so both always agree.
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching; it is added to the container once, below.
            View imageLayout = inflater.inflate(R.layout.item_pager_photo, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.photo_loading);

            // The relative path is made a full URL for the L size before loading.
            String url = TCImageUtil.getSightURIBySize(SightPhotoPageActivity.this,
                    ImageSize.ImageSizeL.getSize(), images.get(position));
            // The spinner shows while the picture loads and hides on success and on failure.
            ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    spinner.setVisibility(View.GONE);
                }
            });

            // The page view itself is the key object, which isViewFromObject compares by equality.
            view.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
}
