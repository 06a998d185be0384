/*
 * Builds the nearby screen as a tab host with three child fragments: sights, hotels and
 * restaurants. Each gets a location-based mode through its arguments and is added as a page, in
 * that order, with a title and a string key.
 */
package com.lorvenia.crazysight;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvenia.crazysight.widget.FlowTabFragment;

public class NearFragment extends FlowTabFragment {
	private NearByFragment mSightFragment;
	private HotelFragment mHotelFragment;
	private RestaurantFragment mRestaurantFragment;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set before super.onActivityCreated so the value is already in place while
		// FlowTabFragment runs its setup.
		isMaxFour = false;
		super.onActivityCreated(savedInstanceState);
		mSightFragment = new NearByFragment();
		Bundle bundle = new Bundle();
		bundle.putString("mode", "nearTheme");//不设置mode时默认为列表模式
		// NearByFragment.checkArguments maps the string "nearTheme" to MODE_NEAR_THEME.
		mSightFragment.setArguments(bundle);
		mHotelFragment = new HotelFragment();
		Bundle bundle2 = new Bundle();
		bundle2.putInt("mode", HotelFragment.MODE_BY_COORD);
		mHotelFragment.setArguments(bundle2);
		mRestaurantFragment = new RestaurantFragment();
		Bundle bundle3 = new Bundle();
		bundle3.putInt("mode", RestaurantFragment.MODE_NEAR_LOCATION);
		mRestaurantFragment.setArguments(bundle3);
		
		View view = getView();
		view.findViewById(R.id.back).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.title)).setText("附近");
		
		addFragmentPage(mSightFragment, "景点", "user_nearby_sight");
		addFragmentPage(mHotelFragment, "酒店", "user_nearby_hotel");
		addFragmentPage(mRestaurantFragment, "餐馆", "user_nearby_store");
	}

}
