/*
 * Shows the user's favourites as two tabs, sights and restaurants, inside a FlowTabFragment with
 * its banner hidden. onCreate creates both list fragments in static fields, which the static
 * nested FlowFragment reads when it adds its pages in onActivityCreated. The flow fragment is
 * added only on a fresh start, not when the activity is recreated from saved state.
 */
package com.lorvenia.crazysight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorvenia.crazysight.widget.FlowTabFragment;

public class FavListActivity extends BannerActivity {

   /**
    * Static so the static FlowFragment can reach them; each onCreate replaces both with new
    * instances.
    */
   private static Fragment mSightFavListFragment;
   private static Fragment mRestaurantFavListFragment;
   private FlowFragment mFlowFragment;

   @Override
   protected void onCreate(Bundle savedBundleInstance) {
      super.onCreate(savedBundleInstance);
      setContentView(R.layout.fragment_layout);
      setBannerTitle("收藏");
      mSightFavListFragment = new SightFavListFragment();
      mRestaurantFavListFragment = new RestaurantFavListFragment();
      if (savedBundleInstance == null) {
         mFlowFragment = new FlowFragment();
         getSupportFragmentManager().beginTransaction().add(
                 R.id.container, mFlowFragment).commit();
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

      // mFlowFragment is assigned only on a fresh start, so after recreation this banner hiding is
      // skipped.
      if (mFlowFragment != null) {
         if (mFlowFragment.getView() != null) {
            mFlowFragment.getView().findViewById(R.id.banner_view).setVisibility(View.GONE);
         }
      }
   }

   public static class FlowFragment extends FlowTabFragment {

      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
         // isMaxFour is cleared and the banner hidden before the base setup runs; the sight tab is
         // added first, then the restaurant tab.
         isMaxFour = false;
         getView().findViewById(R.id.banner_view).setVisibility(View.GONE);
         super.onActivityCreated(savedInstanceState);
         addFragmentPage(mSightFavListFragment, "景点");
         addFragmentPage(mRestaurantFavListFragment, "餐馆");
      }
   }
}
