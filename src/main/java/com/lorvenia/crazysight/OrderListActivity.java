/*
 * Hosts the order list as two tabs, each an OrderListFragment whose "status" argument picks which
 * orders it loads: 1 for the first tab, 2 for the second. onCreate builds both fragments into
 * static fields. The nested FlowFragment reads those fields when its activity is created, so they
 * must be set before it attaches. The flow fragment is added only on a fresh start.
 */
package com.lorvenia.crazysight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorvenia.crazysight.widget.FlowTabFragment;

public class OrderListActivity extends BannerActivity {

    private static Fragment mPendingOrderFragment;

    private static Fragment mFinishedOrderFragment;

    private FlowFragment mFlowFragment;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.fragment_layout);
        setBannerTitle("景点订单");
        mPendingOrderFragment = new OrderListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("status", 1);
        mPendingOrderFragment.setArguments(bundle);
        mFinishedOrderFragment = new OrderListFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("status", 2);
        mFinishedOrderFragment.setArguments(bundle1);
        // On recreation the fragment manager restores the flow fragment, so adding another would
        // stack a second copy; in that case mFlowFragment stays null.
        if (savedBundleInstance == null) {
            mFlowFragment = new FlowFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mFlowFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the banner again on each resume, but only when this instance added the flow
        // fragment and its view exists.
        if (mFlowFragment != null && mFlowFragment.getView() != null) {
            mFlowFragment.getView().findViewById(R.id.banner_view).setVisibility(View.GONE);
        }
    }

    public static class FlowFragment extends FlowTabFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            isMaxFour = false;
            getView().findViewById(R.id.banner_view).setVisibility(View.GONE);
            super.onActivityCreated(savedInstanceState);
            addFragmentPage(OrderListActivity.mPendingOrderFragment, "进行中");
            addFragmentPage(OrderListActivity.mFinishedOrderFragment, "已完成");
        }
    }

}
