/*
 * Feeds a list of promos to a view pager, building one PromoBannerFragment per page from each
 * promo's image URL, link and group name plus the shared corner flag.
 */
package com.lorvenia.crazysight;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorvenia.crazysight.model.Promo;

import java.util.ArrayList;
import java.util.List;

public class PromoBannerFragmentAdapter extends FragmentPagerAdapter {
	private List<Promo> mPromos = new ArrayList<Promo>();
	private Boolean mRadius = true;

	public PromoBannerFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Promo promo = mPromos.get(position);
		// A null entry in the list yields an empty Fragment.
		return promo == null ? new Fragment() : PromoBannerFragment.newInstance(promo.banner_image_url, promo.banner_url, promo.getGroup_name(), mRadius);
	}

	@Override
	public int getCount() {
		return mPromos == null ? 0 : mPromos.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

	public void setPomoData(List<Promo> list) {
		// A null list is replaced by an empty one, so getCount returns 0.
		mPromos = (list == null) ? new ArrayList<Promo>() : list;
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so it only affects pages built by getItem afterwards;
	 * set it before setPomoData.
	 */
	public void setRadius(Boolean radius) {
		mRadius = radius;
	}
}
