/*
 * Shows a swipeable pager of food images whose URLs and names arrive as two parallel string lists
 * in the intent extras, starting at the page whose URL equals the imageUrl extra. One label shows
 * the 1-based page number out of the total, and another shows the food name at the same index, so
 * foodNames needs an entry for every image position. The pager listener keeps pagerPosition
 * current and rewrites both labels when the scroll state changes. Each page is inflated on demand,
 * and its image is loaded through Universal Image Loader with a spinner shown until loading ends.
 */
package com.lorvenia.crazysight;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class FoodImagePageActivity extends BaseActivity {

    private ViewPager pager;
    private TextView numberView;
    private TextView nameView;
    DisplayImageOptions options;
    private ArrayList<String> imageUrls;
    private ArrayList<String> foodNames;
    private int pagerPosition;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        setContentView(R.layout.food_image_page_activity);

        Bundle bundle = getIntent().getExtras();
        imageUrls = bundle.getStringArrayList("imageUrls");
        foodNames = bundle.getStringArrayList("foodNames");
        String imageUrl = bundle.getString("imageUrl");
        // indexOf returns -1 when the URL is not in the list, and the next line clamps that to the
        // first page.
        pagerPosition = imageUrls.indexOf(imageUrl);
        pagerPosition = (pagerPosition < 0)?0:pagerPosition;

        // Pager images reset the view before loading, are cached on disk, scaled exactly and
        // decoded as RGB_565, which uses 2 bytes per pixel instead of 4, then fade in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        numberView = (TextView)findViewById(R.id.image_number);
        nameView = (TextView)findViewById(R.id.food_name);
        pager = (ViewPager)findViewById(R.id.food_image_pager);
        pager.setAdapter(new FoodImagePageAdapter(imageUrls));
        // Scrolling and selection both update pagerPosition, and the labels are rewritten on each
        // scroll state change, so they show the page the pager last reported.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pagerPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
                pagerPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The label is 1-based: index 2 of 10 images reads 3/10.
                numberView.setText((pagerPosition + 1) +
                                    "/" + imageUrls.size());
                nameView.setText(foodNames.get(pagerPosition));
            }
        });

        pager.setCurrentItem(pagerPosition);

        // Labels for the start page are set here rather than left to the listener.
        numberView.setText((pagerPosition + 1) +
                "/" + imageUrls.size());

        nameView.setText(foodNames.get(pagerPosition));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The pager may have restored a different page than the start page; refresh the labels.
        pagerPosition = pager.getCurrentItem();
        numberView.setText((pagerPosition + 1) +
                "/" + imageUrls.size());
        nameView.setText(foodNames.get(pagerPosition));
    }


    /**
     * Each page is keyed by its own root layout: instantiateItem returns the inflated view,
     * isViewFromObject compares the page view with that object, and destroyItem removes it from
     * the pager.
     */
    private class FoodImagePageAdapter extends PagerAdapter {

        private ArrayList<String> images;
        private LayoutInflater inflater;

        FoodImagePageAdapter(ArrayList<String> images) {
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_food_image, view, false);
            final ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.food_image);
            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.food_image_loading);

            // The spinner shows from load start until the image completes or fails; a cancelled
            // load leaves it as it was.
            ImageLoader.getInstance().displayImage(images.get(position), imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            view.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * The adapter keeps no state of its own: saveState returns null and restoreState does
         * nothing.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }
}
