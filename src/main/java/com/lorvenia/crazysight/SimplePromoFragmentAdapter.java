/*
 * Pager adapter that turns a list of image URLs into one SimplePromoFragment per page, and each
 * fragment loads its single image. setPromoData swaps the list and tells the pager to refresh;
 * until it is called, the count is 0.
 */
package com.lorvenia.crazysight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class SimplePromoFragmentAdapter extends FragmentPagerAdapter {
    private List<String> imageUrls;

    public SimplePromoFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The pager only asks for positions below getCount, so a null list is never read here.
        String url = imageUrls.get(position);
        return SimplePromoFragment.newInstance(url);
    }

    @Override
    public int getCount() {
        return imageUrls == null ? 0 : imageUrls.size();
    }

    public void setPromoData(List<String> imageUrls) {
        // Keeps the caller's list itself, so later changes to that list show after the next
        // refresh.
        this.imageUrls = imageUrls;
        notifyDataSetChanged();
    }

    public static class SimplePromoFragment extends BaseFragment {
        private static final String ARG_URL = "url";
        private String url;

        public static SimplePromoFragment newInstance(String url) {
            final SimplePromoFragment f = new SimplePromoFragment();
            // The URL is held in the arguments, so a fragment the system recreates keeps it.
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.simple_promo_fragment, container, false);
            ImageView simplePromoItem = (ImageView) rootView.findViewById(R.id.simple_promo_image);
            // getArguments() must already be set, as newInstance does; the image URL is read from
            // it.
            url = getArguments().getString(ARG_URL);
            loadPhoto(simplePromoItem, url);
            return rootView;
        }
    }
}
