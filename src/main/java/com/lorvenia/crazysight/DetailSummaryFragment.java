/*
 * Shows a sight's summary text and traffic information, and reports this fragment's start and end
 * to AVAnalytics. Data arrives through setDetail and is drawn by updateViews, which does nothing
 * until both data and views exist, so updateViews must be called again if the data is set after
 * the view is built.
 */
package com.lorvenia.crazysight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.lorvenia.crazysight.model.SightDetail;

public final class DetailSummaryFragment extends BaseFragment {
	
	private TextView mDescriptionView;
	private TextView mTrafficView;
	
	private SightDetail mDetail;
	private String mSummary;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses an existing root view if there is one; only a newly inflated view is bound and
		// filled.
		View v = getView();
		if (v == null) {
			v = inflater.inflate(R.layout.detail_summary_fragment, container, false);
			
			mDescriptionView = (TextView) v.findViewById(R.id.description);
			mTrafficView = (TextView) v.findViewById(R.id.traffic);
			updateViews();
		}
		
		return v;
	}
	
	public void setDetail(SightDetail sd, String summary) {
		mDetail = sd;
		mSummary = summary;
	}
	
	public void updateViews() {
		if (mDetail == null || mSummary == null || mDescriptionView == null || mTrafficView == null) return;
		
		mDescriptionView.setText(mSummary);
		mTrafficView.setText(mDetail.trafficInfo);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getApp();
		// Analytics start and end are recorded only when the stored system version is above 8.
		if(CrazySightApplication.sysVersion >8)
			AVAnalytics.onFragmentEnd("sight-summary");
	}

	@Override
	public void onResume() {
		super.onResume();
		getApp();
		if(CrazySightApplication.sysVersion >8)
			AVAnalytics.onFragmentStart("sight-summary");
	}	
}
