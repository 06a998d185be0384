/*
 * Shows a paged list of hotels, either near a sight or near the device's location, depending on
 * the "mode" argument. MBListView drives loading through MBLoadAction: loadAll restarts at page 1
 * and loadMore increments mPage, then loadDatas sends a request whose MyResponseHandler remembers
 * the page it asked for. The handler drops replies whose page no longer matches mPage. It replaces
 * the list on page 1, appends on later pages, and rolls mPage back when a later page fails. The
 * mHotels list is shared by the fragment, the adapter and the handler. The status view is the
 * list's empty view, and touching it retries a full load.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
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
import com.lorvenia.crazysight.model.Hotel;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HotelFragment extends BaseFragment implements View.OnTouchListener,
		AdapterView.OnItemClickListener {
	/**
	 * Values for the "mode" argument: MODE_BY_SIGHT_ID sends sight_id, and MODE_BY_COORD sends the
	 * device location.
	 */
	public static final int MODE_BY_SIGHT_ID = 0;
	public static final int MODE_BY_COORD = 1;
	private long mSightId;
	private MBListView mListView;
	private MBSmoothProgressView progressView;
	private View mStatus;
	/**
	 * One-based page counter, raised by loadMore before its request and reset to 1 by a full load.
	 */
	private int mPage = 1;
	private int mMode = MODE_BY_SIGHT_ID;
	private HotelAdapter mAdapter;

	/**
	 * Backing list read by the adapter and by onItemClick; setHotels replaces it and addHotels
	 * appends to it.
	 */
	public List<Hotel> mHotels = new ArrayList<Hotel>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// An existing view is reused; otherwise the layout is inflated without attaching it to
		// container, leaving the fragment manager to add it.
		View view = getView();
		if (view == null) {
			view = inflater.inflate(R.layout.hotel_fragment, container, false);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View mainView = getView();
		Bundle bundle = getArguments();

		// Without arguments, mSightId stays 0 and the mode stays MODE_BY_SIGHT_ID.
		if (bundle != null) {
			mSightId = bundle.getLong("sightId", 0);
			mMode = bundle.getInt("mode", MODE_BY_SIGHT_ID);
		}
		mStatus = mainView.findViewById(R.id.status_hotel);
		// Every status state gets this touch listener, so tapping loading, empty, network-error or
		// exception screens all lead to tryLoadAll.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(
				this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		ViewUtils.statusLoading(mStatus);
		mListView = (MBListView) mainView.findViewById(R.id.hotel_list);
		// As the empty view, the status view is visible only while the adapter reports no rows.
		mListView.setEmptyView(mStatus);
		progressView = (MBSmoothProgressView) getView().findViewById(
				R.id.progress_view);
		mListView.setProgressView(progressView);
		mAdapter = new HotelAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {

			@Override
			public void loadMore() {
				// mPage is raised before the request, so the handler is created with the new page
				// number and a later reply can be matched against it.
				mPage++;
				loadDatas(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(MBListView.PULL_AUTO);
				loadDatas(true);
			}
		});

		// mHotels outlives the view, so rows kept from an earlier load are redrawn instead of
		// being fetched again.
		if (mAdapter.isEmpty()) {
			mListView.tryLoadAll();
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP reloads; returning true consumes every event of the gesture.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mListView.tryLoadAll();
		}
		return true;
	}

	private void loadDatas(boolean bNew) {
		// A fresh load starts from page 1, while loadMore passes false to keep the page it just
		// raised.
		if (bNew) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(getActivity());

		// Both modes send the page; the sight mode adds sight_id, the other adds the location
		// through putLoc.
		if (mMode == MODE_BY_SIGHT_ID) {
			params.put("sight_id", mSightId);
			params.put("page", mPage);
			HTTPREQ.HOTEL_LIST_NEARBY.execute("", params,
					new MyResponseHandler(getActivity(), mPage));
		} else {
			params.put("page", mPage);
			params.putLoc(getActivity());
			HTTPREQ.HOTEL_LIST_BY_COORD.execute("", params,
					new MyResponseHandler(getActivity(), mPage));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header rows shift adapter positions. For example, with one header, position 3 maps to
		// mHotels index 2, and a header tap gives a negative index and returns early.
		int pos = position - mListView.getHeaderViewsCount();
		if (pos < 0 || pos >= mHotels.size()) {
			return;
		}

		Intent intent = new Intent(getActivity(), HotelDetailActivity.class);
		Hotel hotel = mHotels.get((int) position
				- mListView.getHeaderViewsCount());
		// The detail screen receives the hotel id, name and address as extras.
		intent.putExtra("hotelId", hotel.getHotelId());
		intent.putExtra("hotelName", hotel.getHotelName());
		intent.putExtra("address", hotel.getAddress());
		startActivity(intent);
		ViewUtils.setEnterTransition(getActivity());

	}

	/**
	 * Works directly on the outer mHotels instead of holding its own copy.
	 */
	private class HotelAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public HotelAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Overrides BaseAdapter's check, so onActivityCreated and the empty-view handling both see
		 * the size of mHotels.
		 */
		public boolean isEmpty() {
			return mHotels == null || mHotels.size() <= 0;
		}

		public void setHotels(List<Hotel> hotels) {
			// A null list becomes an empty one, so getCount and addHotels can use mHotels
			// directly.
			mHotels = hotels == null ? new ArrayList<Hotel>() : hotels;
			notifyDataSetChanged();
		}

		public void addHotels(List<Hotel> news) {
			// Appends in place; a null batch adds nothing but still refreshes.
			mHotels.addAll(news == null ? new ArrayList<Hotel>() : news);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mHotels == null ? 0 : mHotels.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the hotel id, so the id argument of onItemClick carries it.
			Hotel hotel = mHotels.get(position);
			return hotel.getHotelId();
		}

		/**
		 * Caches the row's child views as the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder {
			public ImageView hotelImg;
			public TextView hotelName;
			public TextView hotelRecommendLevel;
			public TextView bizSectionName;
			public TextView distance;
			public TextView price;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (view == null) {
				// Rows are inflated only when nothing can be recycled; later calls reuse
				// convertView and its holder.
				view = inflater.inflate(R.layout.list_item_hotel, null);

				holder = new ViewHolder();
				holder.hotelImg = (ImageView) view.findViewById(R.id.hotel_img);
				holder.hotelName = (TextView) view
						.findViewById(R.id.hotel_name);
				holder.hotelRecommendLevel = (TextView) view
						.findViewById(R.id.hotel_recommend_level);
				holder.bizSectionName = (TextView) view
						.findViewById(R.id.hotel_biz_section_name);
				holder.distance = (TextView) view
						.findViewById(R.id.hotel_distance);
				holder.price = (TextView) view.findViewById(R.id.hotel_price);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Hotel hotel = mHotels.get(position);
			String hotelImage = hotel.getRealImage(Hotel.SizeCode.ImageSizeM);
			// loadPhoto runs only when a medium-size image URL is present.
			if (!TextUtils.isEmpty(hotelImage)) {
				loadPhoto(holder.hotelImg, hotelImage);
			}
			holder.hotelName.setText(hotel.getHotelName());
			holder.hotelRecommendLevel.setText(hotel.getRecommendLevel() + "分");
			// Visibility is set in both branches because a recycled row may still carry GONE from
			// an earlier hotel.
			if (TextUtils.isEmpty(hotel.getBizSectionName())) {
				holder.bizSectionName.setVisibility(View.GONE);
			} else {
				holder.bizSectionName.setVisibility(View.VISIBLE);
				holder.bizSectionName.setText("区域："
						+ hotel.getBizSectionName());
			}
			// The cast truncates the distance, so 523.8 is shown as 523.
			holder.distance.setText("距离" + (int) hotel.getDistance() + "米");

			// Price in large orange text, followed by a small gray suffix
			String priceStr = hotel.getLowestPrice() + "";
			String str1 = "元起";
			SpannableStringBuilder spanStr = new SpannableStringBuilder(
					priceStr + str1);
			TextAppearanceSpan textSpan = new TextAppearanceSpan(
					getActivity(), android.R.style.TextAppearance_Large);
			// Spans split the text at priceStr.length(). For a price of "258" and the 2-character
			// suffix, 0–3 is large orange and 3–5 is small gray.
			spanStr.setSpan(textSpan, 0, priceStr.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(
					mRes.getColor(R.color.orange));
			spanStr.setSpan(colorSpan, 0, priceStr.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			TextAppearanceSpan textSpan2 = new TextAppearanceSpan(
					getActivity(), R.style.text_appearance_small);
			spanStr.setSpan(textSpan2, priceStr.length(),
					priceStr.length() + str1.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(
					mRes.getColor(R.color.darkGray));
			spanStr.setSpan(colorSpan2, priceStr.length(),
					priceStr.length() + str1.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			holder.price.setText(spanStr);
			return view;
		}

	}

	/**
	 * Each request gets its own handler, bound to the page number current when it was sent.
	 */
	class MyResponseHandler extends MBJsonHttpResponseHandler {

		private int page = 1;

		public MyResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			// Once the fragment is detached, the reply is ignored.
			if (getActivity() == null) {
				return;
			}
			// Ignore responses for a page that is no longer current
			if (page != mPage) {
				return;
			}
			// Switching the status to empty only shows if the list ends up with no rows, since the
			// status is the list's empty view.
			ViewUtils.statusEmpty(mStatus);
			List<Hotel> hotels = PojoParser.parseHotel(response.toString());
			boolean mNoMore = false;
			// An unparseable or empty page means there are no more pages, and the footer says so.
			if (hotels == null || hotels.size() == 0) {
				mNoMore = true;
			}
			if (mNoMore) {
				mListView.showFooterNoMore();
			} else {
				mListView.hideFooterView();
			}
			// Because page equals mPage here, page 1 replaces the list and any later page appends
			// to it.
			if (mPage == 1) {
				mAdapter.setHotels(hotels);

			} else {
				mAdapter.addHotels(hotels);
			}

			if (mNoMore) {
				return;
			}

			// On tablets, a non-empty first page immediately triggers a load of the next page.
			if (page == 1 && DeviceUtil.isPad(getActivity())) {
				mListView.tryLoadMore();
			}
			return;
		}

		@Override
		public void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			// Rolls back only if this is still the current page beyond the first. For example,
			// loadMore raised mPage from 2 to 3, a failure sets it back to 2, and the next
			// loadMore asks for page 3 again.
			if (page > 1 && page == mPage) mPage--;
			ViewUtils.statusException(mStatus);
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			// Ends the list's loading state whatever the outcome.
			mListView.completeLoad();
		}

		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			if (page > 1 && page == mPage) mPage--;
			// Runs the fragment's network-error handling before showing the network-error state.
			onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			if (page > 1 && page == mPage) mPage--;
			ViewUtils.statusException(mStatus);
		}
	}

	

}
