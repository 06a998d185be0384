/*
 * Shows hotel orders as two HotelOrderListFragment tabs: pending, with status 1, and finished,
 * with status 2. Both are held in static fields, so the static nested FlowFragment can read them
 * when it adds its tab pages, which requires onCreate to set them first.
 */
package com.lorvenia.crazysight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorvenia.crazysight.widget.FlowTabFragment;

public class HotelOrderListActivity extends BannerActivity {
	private FlowFragment mFlowFragment;
	private static Fragment mPendingOrderFragment;
	private static Fragment mFinishedOrderFragment;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.fragment_layout);
		setBannerTitle("酒店订单");
		mPendingOrderFragment = new HotelOrderListFragment();
		Bundle pendingBundle = new Bundle();
		pendingBundle.putInt("status", 1);
		mPendingOrderFragment.setArguments(pendingBundle);

		mFinishedOrderFragment = new HotelOrderListFragment();
		Bundle finishBundle = new Bundle();
		finishBundle.putInt("status", 2);
		mFinishedOrderFragment.setArguments(finishBundle);
		// After a restore the fragment manager brings FlowFragment back itself, and mFlowFragment
		// stays null, so onResume returns early.
		if (savedBundleInstance == null) {
			mFlowFragment = new FlowFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mFlowFragment).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFlowFragment == null || mFlowFragment.getView() == null) {
			return;
		}
		mFlowFragment.getView().findViewById(R.id.banner_view)
				.setVisibility(View.GONE);
	}

	public static class FlowFragment extends FlowTabFragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			isMaxFour = false;
			getView().findViewById(R.id.banner_view).setVisibility(View.GONE);
			super.onActivityCreated(savedInstanceState);
			// Tab fragments come from the static fields set in the activity's onCreate.
			addFragmentPage(mPendingOrderFragment, "进行中");
			addFragmentPage(mFinishedOrderFragment, "已完成");
		}
	}
}
