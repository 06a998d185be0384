/*
 * Shows a paged list of sights fetched from the server in one of four modes, which the fragment
 * arguments choose. MBListView drives loading through MBLoadAction: loadAll restarts at page 1 and
 * loadMore raises mPage first. Each MyResponseHandler remembers the page it requested and drops
 * its response once mPage has moved on. Accepted pages replace or extend mSights, which
 * SightAdapter renders. A shared status view shows loading, empty and error states, and tapping it
 * retries, while location broadcasts either reload the list or show a location failure.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Sight;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The MODE_ values decide which request loadDatas sends and which analytics event onItemClick
 * logs. checkArguments sets the mode once.
 */
public class NearByFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnTouchListener {
	public static final int MODE_LIST = 0;
	public static final int MODE_SEARCH = 1;
	public static final int MODE_THEME = 2;
	public static final int MODE_NEAR_THEME = 3;

	private String mThemeId;
	private String mSearchKeyword;

	private MBListView mListView;
	private SightAdapter mAdapter;
	private View mStatus;
	/**
	 * Page of the newest request: loadMore raises it, loadAll resets it to 1, and failed requests
	 * roll it back.
	 */
	private int mPage = 1;
	/**
	 * Shared with SightAdapter, which renders, replaces and appends to it, and with onItemClick,
	 * which indexes it.
	 */
	public List<Sight> mSights = new ArrayList<Sight>();
	public MBSmoothProgressView progressView;
	private int mMode = MODE_LIST;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the fragment's existing root if there is one; otherwise it inflates near_by
		// without attaching it to container.
		View view = getView();
		if (view == null) {
			view = inflater.inflate(R.layout.near_by, container, false);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// checkArguments uses getView(), which is available here because onCreateView has already
		// returned the root.
		checkArguments();

		mStatus = getView().findViewById(R.id.status_near_by);
		// Every status state routes touches to onTouch, so tapping the loading, empty,
		// network-error or exception view retries the full load.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		ViewUtils.statusLoading(mStatus);

		mListView = (MBListView) getView().findViewById(R.id.pull_to_refresh_listview);
		// As the list's empty view, the status view only shows while the adapter holds no sights.
		mListView.setEmptyView(mStatus);
		progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
		mListView.setProgressView(progressView);
		mAdapter = new SightAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// loadMore raises mPage and loads the next page; loadAll switches to PULL_AUTO and reloads
		// from page 1.
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			@Override
			public void loadMore() {
				mPage++;
				loadDatas(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(MBListView.PULL_AUTO);
				loadDatas(true);
			}
		});

		getView().findViewById(R.id.fake_search_field).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
			}
		});
		mReceiverManager.registerReceiver("ACTION_BAIDU_LOCATION_CHANGED");
		mReceiverManager.registerReceiver("ACTION_BAIDU_LOCATION_FAIL");
		// A location update reloads from the start, since every request carries the current
		// location. A location failure switches the status view to the no-location state.
		mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {
			@Override
			public void onReceive(Intent intent) {
				if ("ACTION_BAIDU_LOCATION_CHANGED".equals(intent.getAction())) {
					mListView.tryLoadAll();
				} else if ("ACTION_BAIDU_LOCATION_FAIL".equals(intent.getAction())) {
					locationError();
				}
			}
		});
		// When mSights already holds sights from an earlier pass, the list is only redrawn instead
		// of fetched again.
		if(mAdapter.isEmpty()){
			mListView.tryLoadAll();			
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only "search", "theme" and "nearTheme" change anything. A missing or different mode keeps
	 * MODE_LIST and leaves the search bar visible.
	 */
	private void checkArguments() {
		View mSearchBar = getView().findViewById(R.id.near_by_fake_search_bar);
		Bundle bundle = getArguments();
		if (bundle != null) {
			String mode = bundle.getString("mode");
			if (!TextUtils.isEmpty(mode)) {
				if (mode.equals("search")) {
					mSearchBar.setVisibility(View.GONE);
					mMode = MODE_SEARCH;
					mSearchKeyword = bundle.getString("keyword");
				} else if (mode.equals("theme")) {
					mSearchBar.setVisibility(View.GONE);
					mMode = MODE_THEME;
					mThemeId = bundle.getString("theme_id");
				}else if (mode.equals("nearTheme")) {
					mSearchBar.setVisibility(View.GONE);
					mMode = MODE_NEAR_THEME;
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every event, and the reload fires only on ACTION_UP, so one tap
		// triggers one load.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mListView.tryLoadAll();
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reuses the network-error layout with a no-location icon and texts, so tapping it still
	 * retries through onTouch.
	 */
	private void locationError() {
		ViewUtils.statusNetworkError(mStatus);
		((ImageView) mStatus.findViewById(R.id.refresh_img)).setImageResource(R.drawable.icon_no_location);
		((TextView) mStatus.findViewById(R.id.refresh_title)).setText("定位失败了 ˙﹏˙");
		((TextView) mStatus.findViewById(R.id.refresh_desc)).setText("点击再尝试一下吧");
	}

	
	public void loadDatas(boolean up) {
		// When up is true the load restarts at page 1; otherwise mPage already holds the value
		// loadMore raised it to.
		mPage = up ? 1 : mPage;
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(getActivity());
		// Every mode sends the location and the page; the switch then adds that mode's own
		// parameters and endpoint.
		params.putLoc(getActivity());
		params.put("page", String.valueOf(mPage));
		switch (mMode) {
		case MODE_LIST:
			// Each handler captures the current mPage, so a later request makes this one's
			// response stale.
			HTTPREQ.NEARBY_SIGHT.execute("", params, new MyResponseHandler(getActivity(), mPage));
			break;
		case MODE_SEARCH:
			params.put("keyword", mSearchKeyword);
			HTTPREQ.SEARCH_SIGHT.execute("", params, new MyResponseHandler(getActivity(), mPage));
			break;
		case MODE_THEME:
			params.put("theme_id", mThemeId);
			params.put("city_id", getMyCityId());
			HTTPREQ.SIGHT_BY_THEME.execute("", params, new MyResponseHandler(getActivity(), mPage));
			break;
		case MODE_NEAR_THEME:
			// MODE_NEAR_THEME sends exactly the same request as MODE_LIST.
			HTTPREQ.NEARBY_SIGHT.execute("", params, new MyResponseHandler(getActivity(), mPage));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		// List positions include header views, so with one header a tap at position 3 maps to
		// index 2. Taps on headers or footers fall outside the range and are ignored.
		pos -= mListView.getHeaderViewsCount();
		if (pos >= 0 && pos < mSights.size()) {
			// MODE_NEAR_THEME logs no analytics event.
			if (mMode==MODE_LIST) {
				MobclickAgent.onEvent(getActivity(), "home_to_detail");				
			}else if(mMode==MODE_SEARCH){
				MobclickAgent.onEvent(getActivity(), "keyword_to_detail");
			}else if(mMode==MODE_THEME){
				MobclickAgent.onEvent(getActivity(), "theme_to_detail");
			}
			Sight s = mSights.get(pos);
			Intent intent = new Intent(getActivity(), SightDetailActivity.class);
			intent.putExtra("sight_name", s.sceneryName);
			intent.putExtra("sight_id", s.sceneryId);
			intent.putExtra("sight_summary", s.scenerySummary);
			intent.putExtra("lat", s.lat);
			intent.putExtra("lon", s.lon);
			startActivity(intent);
			ViewUtils.setEnterTransition(getActivity());
		}
	}

	/**
	 * Works directly on the outer mSights field rather than keeping its own list.
	 */
	public class SightAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public SightAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mSights == null ? 0 : mSights.size();
		}

		@Override
		public Object getItem(int position) {
			return mSights.get(position);
		}

		public void setSights(List<Sight> sights) {
			// A null argument becomes an empty list, so later appends always have a list to add
			// to.
			mSights = sights == null ? new ArrayList<Sight>() : sights;
			notifyDataSetChanged();
		}

		@Override
		public boolean isEmpty() {
			return mSights == null || mSights.size() <= 0;
		}

		public void addSights(List<Sight> sights) {
			// Appending null adds nothing but still redraws.
			mSights.addAll((sights == null ? new ArrayList<Sight>() : sights));
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored in their tag; only new rows are inflated
			// and have their child views looked up.
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_sight, parent, false);
				holder = new ViewHolder();
				holder.photo = (ImageView) view.findViewById(R.id.photo);
				holder.amount = (TextView) view.findViewById(R.id.amount);
				holder.adviceAmount = (TextView) view.findViewById(R.id.advice_amount);
				holder.distance = (TextView) view.findViewById(R.id.distance);
				holder.scenary = (TextView) view.findViewById(R.id.scenary);
				holder.rate = (TextView) view.findViewById(R.id.m_rate);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Sight s = (Sight) getItem(position);
			loadPhoto(holder.photo, s.getRealImage());
			// The price is cast to int, dropping any fraction. A price of 88 gives "88元" (length
			// 3): the large span covers indexes 0 to 2, the small span covers the last character,
			// and orange colours all of it.
			String adviceAmountStr = String.valueOf((int) s.adviceAmount) + "元";
			SpannableStringBuilder builder = new SpannableStringBuilder(adviceAmountStr);
			TextAppearanceSpan bigFontSpan = new TextAppearanceSpan(view.getContext(), android.R.style.TextAppearance_Large);
			builder.setSpan(bigFontSpan, 0, adviceAmountStr.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			TextAppearanceSpan smallFontSpan = new TextAppearanceSpan(view.getContext(), android.R.style.TextAppearance_Small);
			builder.setSpan(smallFontSpan, adviceAmountStr.length() - 1, adviceAmountStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			ForegroundColorSpan fcs = new ForegroundColorSpan(mRes.getColor(R.color.orange));
			builder.setSpan(fcs, 0, adviceAmountStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			holder.adviceAmount.setText(builder);
			String originAmountString = "原价:" + String.valueOf((int) s.amount) + "元";
			SpannableString spanText = new SpannableString(originAmountString);
			// The strikethrough covers the whole original-price text, prefix included.
			spanText.setSpan(new StrikethroughSpan(), 0, originAmountString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.amount.setText(spanText);
			holder.distance.setText("距离" + s.getDistance() + "公里");
			holder.scenary.setText(s.sceneryName);
			holder.rate.setText(s.gradeId);
			Log.i("LOG_TAG", "" + position);
			return view;
		}

		public class ViewHolder {
			public ImageView photo;
			public TextView amount;
			public TextView adviceAmount;
			public TextView distance;
			public TextView scenary;
			public TextView rate;
		}
	}

	/**
	 * Remembers the page it was created for. A success is applied only while that page still
	 * equals mPage, so an older request cannot overwrite newer results.
	 */
	class MyResponseHandler extends MBJsonHttpResponseHandler {
		private int page;

		public MyResponseHandler(Context context,int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			// getActivity() is null once the fragment is detached, and then the response is
			// dropped.
			if (getActivity() != null) {
				if (page==mPage) {
					// Set to empty first; as the list's empty view, it only appears if the list
					// ends up with no sights.
					ViewUtils.statusEmpty(mStatus);
					List<Sight> sights = PojoParser.parseSights(response.toString());
					boolean mNoMore = false;
					// A null or empty page is treated as the end of the data and shows the no-more
					// footer.
					if (sights != null && sights.size() != 0) {
						mNoMore = false;
					} else {
						mNoMore = true;
					}

					if (mNoMore) {
						mListView.showFooterNoMore();
					} else {
						mListView.hideFooterView();
					}
					// Page 1 replaces the list and any later page is appended.
					if (page == 1) {
						mAdapter.setSights(sights);
					} else {
						mAdapter.addSights(sights);
					}
					// On a pad, a non-empty first page immediately triggers a load of the next
					// page.
					if (!mNoMore && page == 1 && DeviceUtil.isPad(getActivity())) {
						mListView.tryLoadMore();
					}					
				}

			}

		}

		@Override
		public void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			rollBackPage();
			ViewUtils.statusException(mStatus);
		}

		/**
		 * Undoes loadMore's increment only for the newest request and never below page 1. If
		 * loadMore raised mPage to 3 and the request fails, mPage returns to 2, so the next
		 * loadMore asks for page 3 again.
		 */
		private void rollBackPage() {
			if (page == mPage && page > 1) {
				mPage--;
			}
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			// Ends the list's loading state for every response, stale or not.
			mListView.completeLoad();
		}

		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			rollBackPage();
			onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			rollBackPage();
			ViewUtils.statusException(mStatus);
		}
	}

}
