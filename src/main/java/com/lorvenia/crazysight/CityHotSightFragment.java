/*
 * Shows the current city's hot sights as a paged list, with an auto-advancing promo banner above
 * it. onActivityCreated wires the views and registers for city-change broadcasts. It then starts
 * the banner request and the list load in parallel. The list's load-action callbacks drive
 * loadDatas, which pages through search results into mSights. The adapter and onItemClick both
 * read mSights. A self-reposting runnable turns the banner every 5 seconds; onResume starts it,
 * while onPause and the activity-launching clicks cancel it through the same handler.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Promo;
import com.lorvenia.crazysight.model.Sight;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.NetWorkUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.NumberProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityHotSightFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Held as the base type so setHots and addHots can be called on it from the load callbacks and
	 * the city-change receiver.
	 */
	private CityHotBaseAdapter mAdapter;
	private PromoBannerFragmentAdapter mPromoAdapter;
	/**
	 * One-based page number sent as "page". loadMore raises it before requesting, and the failure
	 * callbacks of a non-new load lower it again.
	 */
	protected int mPage = 1;
	private MBListView mListView;
	private View mStatus;
	private PageIndicator mIndicator;
	private TextView mLocStatus;
	private ViewPager mPager;

	private ProgressBar bgProgressBar;
	/**
	 * Read once when the activity is created; the adapter compares it with the mobile type when it
	 * inflates each new row.
	 */
	private int mNetworkType;
	/**
	 * Built at the end of onActivityCreated. The save-flow row branch sets it to null, which then
	 * applies to every later displayImage call.
	 */
	private DisplayImageOptions options;

	/**
	 * The banner loop is both posted and removed through this one handler, so removeCallbacks is
	 * enough to stop it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shared by the adapter and onItemClick. setHots replaces this reference with the caller's
	 * list rather than copying it.
	 */
	public List<Sight> mSights = new ArrayList<Sight>();

	/**
	 * Moves the banner one page forward and wraps around. For example, with 3 pages and the
	 * current page at 2, it goes to (2+1)%3 = 0.
	 */
	private Runnable incrementPage = new Runnable() {

		@Override
		public void run() {
			if (mPager != null && mPager.getAdapter() != null) {
				int maxItems = mPager.getAdapter().getCount();
				if (maxItems != 0) {
					int currentItem = mPager.getCurrentItem();
					mPager.setCurrentItem(((currentItem + 1) % maxItems), true);
				}
				// It reposts itself only while the pager and its adapter exist; with zero pages it
				// keeps ticking without moving.
				handler.postDelayed(this, 5000);
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.city_hot_fragment, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		mStatus = view.findViewById(R.id.status_city_hot_sight);
		mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
		mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
		mListView = (MBListView) view.findViewById(R.id.pull_to_refresh_listview);
		// The status view doubles as the list's empty view, so the loading, empty, error and
		// exception states all show through it.
		mListView.setEmptyView(mStatus);
		View headerContainer = getActivity().getLayoutInflater().inflate(
				R.layout.promo_banner_view, null);
		List<View> views = new ArrayList<View>();
		views.add(headerContainer);
		mNetworkType = NetWorkUtil.getNetworkType(getActivity());
		mAdapter = new CityHotAdapter();
		// Header views come before the rows, so click positions are offset by the header count
		// (see onItemClick).
		mListView.setAdapter(mAdapter, views);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {

			@Override
			public void loadMore() {
				// Raised before the request; the error, failure and exception callbacks undo it so
				// that a retry asks for the same page again.
				++mPage;
				loadDatas(false);
			}

			@Override
			public void loadAll() {
				// A full reload refreshes the city label and then restarts from page 1.
				mListView.setDownMode(MBListView.PULL_AUTO);
				modifyCityView();
				loadDatas(true);
			}
		});
		mListView.setOnItemClickListener(this);

		mLocStatus = (TextView) view.findViewById(R.id.loc_status_city);
		mLocStatus.setOnClickListener(this);
		view.findViewById(R.id.fake_search_field).setOnClickListener(this);
		view.findViewById(R.id.new_sight_comments).setOnClickListener(this);
		mPromoAdapter = new PromoBannerFragmentAdapter(getChildFragmentManager());

		mPager = (ViewPager) view.findViewById(R.id.pager);
		bgProgressBar = (ProgressBar) view.findViewById(R.id.hot_sight_bg_progress);
		bgProgressBar.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams params = mPager.getLayoutParams();
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		params.width = dm.widthPixels;
		// The banner keeps a 74:35 ratio to the screen width. For example, 1080 px wide gives
		// 1080*35/74 = 510 px high after integer division.
		params.height = params.width * 35 / 74;
		mPager.setLayoutParams(params);

		mPager.setAdapter(mPromoAdapter);

		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// On a city change the rows are cleared first so the old city's sights never show, and
		// then a full reload is requested.
		mReceiverManager.registerReceiver("ACTION_CITY_CHANGED");
		mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {

			@Override
			public void onReceive(Intent intent) {
				if ("ACTION_CITY_CHANGED".equals(intent.getAction())) {
					mAdapter.setHots(new ArrayList<Sight>());
					mListView.tryLoadAll();
				}
			}
		});

		// The banner and the list load independently; neither waits for the other.
		loadPomoData();
		mListView.tryLoadAll();
		options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(20))
		.resetViewBeforeLoading(true).cacheInMemory(true)
		.cacheOnDisk(true).build();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, so the banner turns only while the fragment is resumed.
		handler.postDelayed(incrementPage, 5000);
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(incrementPage);
		MB.print("Debug", "onPause");
		super.onPause();
	}

	private void modifyCityView() {
		// The label is changed only when getMyCityId returns something other than -1; otherwise
		// the existing text stays.
		if (getMyCityId() != -1) {
			mLocStatus.setText(ProfileConstant.getInstance(this.getActivity())
					.getMyCityName());
		}
	}

	/**
	 * Requests the banner named "new" and allows up to 3 requests in all. Every retry reuses the
	 * same handler, so maxTries is shared. The counter drops to 2, then 1, then 0, and at 0 no
	 * further retry is sent.
	 */
	private void loadPomoData() {
		MB.print("MBDebug", "load pomo data");
		final Params params = new Params(getActivity());
		params.put("name", "new");
		HTTPREQ.SIGHT_BANNER.execute("", params,
				new MBJsonHttpResponseHandler(getActivity()) {

					private int maxTries = 3;

					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						// A null activity means the fragment is detached, so the response is
						// ignored and no retry follows.
						if (getActivity() != null) {
							List<Promo> promo = PojoParser
									.parsePromo(response.toString());
							// Pages are set only when the response parses to a non-empty list and
							// the banner is still empty. Anything else counts against maxTries and
							// retries while tries remain.
							if (promo != null && promo.size() > 0
									&& mPromoAdapter.getCount() == 0) {
								mPromoAdapter.setPomoData(promo);
								bgProgressBar.setVisibility(View.GONE);
								// Removing before posting keeps a single loop running even if
								// onResume has already posted one.
								handler.removeCallbacks(incrementPage);
								handler.postDelayed(incrementPage, 5000);
							} else {
								if (--maxTries > 0) {
									HTTPREQ.SIGHT_BANNER.execute("", params,
											this);
								}
							}
						}
					}

					@Override
					protected void onMBRequestError() {
						onNetworkError();
						if (--maxTries > 0) {
							HTTPREQ.SIGHT_BANNER.execute("", params,
									this);
						}
					}

					@Override
					protected void onMBRequestException() {
						if (--maxTries > 0) {
							HTTPREQ.SIGHT_BANNER.execute("", params,
									this);
						}
					}

				});
	}

	/**
	 * Searches sights whose cityName matches the stored city name, with sort type 1, the current
	 * page and the device location. A new load resets the page to 1 first.
	 */
	private void loadDatas(final boolean isNew) {
		if (isNew) {
			mPage = 1;
		}
		// Shows the loading state; every callback below replaces it with a final state.
		ViewUtils.statusLoading(mStatus);
		final Params params = new Params(getActivity());
		params.put("keyword", ProfileConstant.getInstance(this.getActivity())
				.getMyCityName());
		params.put("search_fields", "cityName");
		params.put("sort_type", "1");
		params.put("page", String.valueOf(mPage));
		params.putLoc(getActivity());

		HTTPREQ.SEARCH_SIGHT.execute("", params,
				new MBJsonHttpResponseHandler(getActivity()) {
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						if (getActivity() != null) {
							ViewUtils.statusEmpty(mStatus);
							List<Sight> sights = PojoParser
									.parseSights(response.toString());
							// An empty or unparsable page means there are no more results, and the
							// footer switches to its no-more view.
							mNoMore = true;
							if (sights != null && sights.size() != 0) {
								mNoMore = false;
							}
							if (mNoMore) {
								mListView.showFooterNoMore();
							} else {
								mListView.hideFooterView();
							}

							// Checked on the page number rather than isNew: page 1 replaces the
							// rows and later pages append to them.
							if (mPage <= 1) {
								mAdapter.setHots(sights);
							} else {
								mAdapter.addHots(sights);
							}
						}
					}

					@Override
					public void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
						ViewUtils.statusException(mStatus);
						// Only load-more requests roll back the page. For example, if page 3
						// fails, mPage returns to 2 and the next loadMore asks for 3 again.
						if (!isNew) --mPage;
					}

					@Override
					protected void onMBRequestFinish() {
						// Runs after the other callbacks so the list's loading indicator is always
						// closed.
						super.onMBRequestFinish();
						mListView.completeLoad();
					}

					@Override
					protected void onMBRequestError() {
						super.onMBRequestError();
						onNetworkError();
						ViewUtils.statusNetworkError(mStatus);
						if (!isNew) --mPage;
					}

					@Override
					protected void onMBRequestException() {
						super.onMBRequestException();
						ViewUtils.statusException(mStatus);
						if (!isNew) --mPage;
					}
				});
	}

	/**
	 * Reads and writes the fragment's mSights directly instead of keeping its own copy. A null
	 * list is treated as empty.
	 */
	public abstract class CityHotBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSights == null ? 0 : mSights.size();
		}

		public void setHots(List<Sight> list) {
			mSights = list == null ? new ArrayList<Sight>() : list;
			notifyDataSetChanged();
		}

		public void addHots(List<Sight> list) {
			// This appends into whatever list setHots last stored, and a null argument adds
			// nothing.
			mSights.addAll(list == null ? new ArrayList<Sight>() : list);
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return mSights.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public abstract View getView(int i, View view, ViewGroup viewGroup);
	}

	/**
	 * The row layout is chosen only when a view is first created. On mobile data with save-flow
	 * on, a compact layout with medium images and no shadow is used. Otherwise a large layout is
	 * sized to the screen width.
	 */
	public class CityHotAdapter extends CityHotBaseAdapter {
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				if (mNetworkType == ConnectivityManager.TYPE_MOBILE
						&& ProfileConstant.getInstance(
								CityHotSightFragment.this.getActivity())
								.getIsSaveflow()) {
					view = LayoutInflater
							.from(CityHotSightFragment.this.getActivity())
							.inflate(R.layout.list_item_hot_3g, viewGroup,
									false);
					holder.clickBg = (ImageView) view.findViewById(R.id.sight_pic_shadow);
					holder.img = (ImageView) view
							.findViewById(R.id.sight_pic_large);
					holder.imageSize = Sight.SizeCode.ImageSizeM;
					holder.shadow = null;
					// This nulls the shared field, so every later image load in this fragment uses
					// the loader's defaults.
					options = null;
				} else {
					view = LayoutInflater
							.from(CityHotSightFragment.this.getActivity())
							.inflate(R.layout.list_item_hot, viewGroup, false);
					holder.shadow = (ImageView) view
							.findViewById(R.id.sight_pic_shadow);
					holder.img = (ImageView) view
							.findViewById(R.id.sight_pic_large);
					DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
					int screenWidth = dm.widthPixels;
					// The screen width minus 16dp sets the picture size. For example, 1080 px at
					// density 3 gives 1080-48 = 1032 wide and 1032*35/72 = 501 high.
					screenWidth -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, dm);
					ViewGroup.LayoutParams params = holder.img.getLayoutParams();
					params.width = screenWidth;
					params.height = params.width * 35 / 72;
					holder.img.setLayoutParams(params);
					ViewGroup.LayoutParams shadoParams = holder.img.getLayoutParams();
					shadoParams.width = screenWidth;
					shadoParams.height = params.width * 35 / 72;
					holder.shadow.setLayoutParams(shadoParams);
					holder.clickBg = (ImageView) view.findViewById(R.id.sight_click_bg);
					ViewGroup.LayoutParams bgParams = holder.clickBg.getLayoutParams();
					bgParams.width = screenWidth;
					bgParams.height = params.width * 35 / 72;
					holder.clickBg.setLayoutParams(bgParams);
					holder.imageSize = Sight.SizeCode.ImageSizeXL;
				}
				holder.sightTitle = (TextView) view.findViewById(R.id.sight_name);
				holder.sightPrice = (TextView) view.findViewById(R.id.sight_price);
				holder.unit = (TextView) view.findViewById(R.id.unit);
				holder.sightDistance = (TextView) view.findViewById(R.id.sight_distance);
				holder.sightGrade = (TextView) view.findViewById(R.id.sight_grade);
				holder.numberProgressBar = (NumberProgressBar) view.findViewById(R.id.num_progressbar);
				// The holder travels with the recycled view, so its layout and image size stay
				// whatever was picked at creation.
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The path depends on the cover. With join_type 1 it is built by getRealImage from the
			// cover's base URL. Other join types append a fixed size suffix to the base and
			// relative URLs. With no cover, the sight's own image is used.
			Sight s = mSights.get(i);
			String imagePath = "";
			if (s.cover != null) {
				if (s.cover.join_type == 1) {
					imagePath = s.getRealImage(s.cover.base_url,
							holder.imageSize);
				} else {
					imagePath = s.cover.base_url + s.cover.rel_url + "!740x350.jpg";
				}
			} else {
				imagePath = s.getRealImage(holder.imageSize);
			}
			holder.sightTitle.setText(s.sceneryName);
			// A zero advice amount blanks both the price and the unit. Otherwise the price is
			// truncated to an int and a unit suffix is added.
			if (s.adviceAmount == 0) {
				holder.sightPrice.setText("");
				holder.unit.setText("");
			} else {
				holder.sightPrice.setText(String.valueOf((int) s.adviceAmount));
				holder.unit.setText("元起");
			}

			// The label falls back in order: grade id, then theme, then province, then the stored
			// city name.
			if (!TextUtils.isEmpty(s.gradeId)) {
				holder.sightGrade.setText(s.gradeId + "级景区");
			} else if (!TextUtils.isEmpty(s.themeName)) {
				holder.sightGrade.setText(s.themeName);
			} else if (!TextUtils.isEmpty(s.provinceName)) {
				holder.sightGrade.setText(s.provinceName);
			} else {
				holder.sightGrade
						.setText(""
								+ ProfileConstant
										.getInstance(
												CityHotSightFragment.this.getActivity())
										.getMyCityName());
			}

			// The saving is amount minus advice amount, truncated toward zero, and it is shown in
			// the view held as sightDistance. For example, 120.5 - 80 gives "40".
			float savePrice = s.amount - s.adviceAmount;
			holder.sightDistance.setText("省" + String.valueOf((int) savePrice)
					+ "元");

			final NumberProgressBar numberProgressBar = holder.numberProgressBar;
			// Each bind resets the row: the progress bar goes back to 0, the shadow is hidden
			// until the image completes, and a grey placeholder background is set.
			numberProgressBar.setVisibility(View.GONE);
			final ImageView image = holder.img;
			final View shadow = holder.shadow;
			if (shadow != null) {
				shadow.setVisibility(View.GONE);
			}
			numberProgressBar.setVisibility(View.VISIBLE);
			numberProgressBar.setProgress(0);
			image.setBackgroundColor(Color.rgb(240, 240, 240));
			getApp().imageLoader.displayImage(imagePath, holder.img, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							numberProgressBar.setVisibility(View.VISIBLE);
							numberProgressBar.setProgress(0);
							MB.d("debug", "img-start");
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							numberProgressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							numberProgressBar.setVisibility(View.GONE);
							if (shadow != null) {
								shadow.setVisibility(View.VISIBLE);
							}
							// A transparent background replaces the grey placeholder once the
							// bitmap is shown.
							image.setBackgroundColor(Color.argb(0, 0, 0, 0));
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					}, new ImageLoadingProgressListener() {

						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {
							// Progress is an integer percentage, so 30 of 120 gives 25. When the
							// total is unknown (0 or less), the bar shows 100.
							if (total > 0) {
								numberProgressBar
										.setProgress(current * 100 / total);
							} else {
								numberProgressBar.setProgress(100);
							}
						}
					});
			return view;
		}

		/**
		 * Caches the row's views together with the image size that matches the layout chosen at
		 * creation.
		 */
		class ViewHolder {
			ImageView img;
			ImageView shadow;
			ImageView clickBg;
			NumberProgressBar numberProgressBar;
			TextView sightTitle;
			TextView sightDistance;
			TextView sightGrade;
			TextView sightPrice;
			TextView unit;
			Sight.SizeCode imageSize;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps on header rows give a negative pos and are ignored, as are any positions past the
		// end of mSights.
		int pos = position - mListView.getHeaderViewsCount();
		if (pos >= 0 && pos < mSights.size()) {
			Sight s = mSights.get(pos);
			Intent intent = new Intent(getActivity(), SightDetailActivity.class);
			intent.putExtra("sight_name", s.sceneryName);
			intent.putExtra("sight_id", s.sceneryId);
			intent.putExtra("sight_summary", s.scenerySummary);
			intent.putExtra("lat", s.lat);
			intent.putExtra("lon", s.lon);
			MobclickAgent.onEvent(getActivity(), "cityhot_to_detail");
			startActivity(intent);
			ViewUtils.setEnterTransition(this.getActivity());
			// The banner stops while the detail screen is open, and onResume restarts it.
			handler.removeCallbacks(incrementPage);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.loc_status_city) {
			Intent intent = new Intent(getActivity(), CitySelectorActivity.class);
			startActivity(intent);
			handler.removeCallbacks(incrementPage);
		} else if (id == R.id.fake_search_field) {
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
		} else if (id == R.id.status_network_error) {
			// Both status retry buttons reload the banner and the list together.
			loadPomoData();
			mListView.tryLoadAll();
		} else if (id == R.id.status_exception) {
			loadPomoData();
			mListView.tryLoadAll();
		} else if (id == R.id.new_sight_comments) {
			Intent intent = new Intent(getActivity(), SightCommentActivity.class);
			intent.putExtra("isFromDetail", false);
			startActivity(intent);
		}
	}
}
