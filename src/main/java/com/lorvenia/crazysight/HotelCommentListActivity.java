/*
 * Shows a paged list of reviews for one hotel, whose id comes from the launching intent's extras.
 * The list view drives loading through its load action. A full load resets to page 1 and replaces
 * the rows, while a load-more advances the page and appends. Each response handler remembers the
 * page it asked for, ignores replies once the current page has moved on, and steps the page back
 * on failure so the next load-more asks for it again. One status view serves as the list's empty
 * view, and touching it starts a full reload.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.HotelComment;
import com.lorvenia.crazysight.model.ViewHolder;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HotelCommentListActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	private long mHotelId;
	/**
	 * One-based page of the latest request. loadMore raises it, loadDatas(true) resets it and the
	 * handler's rollbackPage lowers it.
	 */
	private int mPage = 1;
	private MBListView mListView;
	private View mStatus;
	private HotelCommentAdapter mAdapter;
	/**
	 * Rows the adapter reads. setHotelComments replaces this reference with the list it is given
	 * rather than filling the existing one.
	 */
	private List<HotelComment> mHotelComments = new ArrayList<HotelComment>();
	public MBSmoothProgressView progressView;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.hotel_comment_list_activity);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With no extras the field keeps its default of 0, and that id is still sent.
			mHotelId = extras.getLong("hotelId");
		}

		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("酒店点评");

		mStatus = findViewById(R.id.status_hotel_comment_list);
		// Touching any of these four states ends in a retry through onTouch.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		ViewUtils.statusLoading(mStatus);

		mListView = (MBListView) findViewById(R.id.hotel_comment_list);
		// The status view is shown whenever the adapter reports no rows.
		mListView.setEmptyView(mStatus);
		progressView = (MBSmoothProgressView) findViewById(R.id.progress_view);
		mListView.setProgressView(progressView);
		mAdapter = new HotelCommentAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			@Override
			public void loadMore() {
				// The page is advanced before the request so the handler can record it. If the
				// request fails, rollbackPage undoes the step, for example from 3 back to 2.
				mPage = mPage + 1;
				loadDatas(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(MBListView.PULL_AUTO);
				loadDatas(true);
			}
		});
		mListView.tryLoadAll();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		default:
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a finger release triggers a reload. Returning true consumes every touch on the
		// status views.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			mListView.tryLoadAll();
			break;
		default:
		}
		return true;
	}

	/**
	 * The current mPage is passed to the handler when the request is sent, which is how stale
	 * replies are recognised later.
	 */
	private void loadDatas(boolean clean) {
		if (clean) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params p = new Params(this);
		p.put("hotel_id", mHotelId);
		p.put("page", mPage);
		HTTPREQ.HOTEL_COMMENT.execute("", p, new MyResponseHandler(getApplicationContext(), mPage));
	}

	private class HotelCommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards against a null list, although both setters substitute an empty list for null.
			return mHotelComments == null ? 0 : mHotelComments.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read directly from mHotelComments in getView, so getItem and getItemId
			// return placeholders.
			return null;
		}

		public void addHotelComments(List<HotelComment> list) {
			// A null list appends nothing, but listeners are still notified.
			mHotelComments.addAll(list == null ? new ArrayList<HotelComment>() : list);
			notifyDataSetChanged();
		}

		public void setHotelComments(List<HotelComment> list) {
			mHotelComments = list == null ? new ArrayList<HotelComment>() : list;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(HotelCommentListActivity.this).inflate(R.layout.list_item_hotel_comment, parent, false);
			}
			HotelComment mItem = mHotelComments.get(position);
			TextView rate = ViewHolder.get(view, R.id.hotel_comment_rate);
			TextView date = ViewHolder.get(view, R.id.hotel_comment_date);
			TextView content = ViewHolder.get(view, R.id.hotel_comment_content);

			// Ratings "1", "2" and "3" become the good, medium and bad labels in green, blue and
			// red. Any other value leaves the recycled row's label as it was.
			String rateString = mItem.getOverallRating();
			if (rateString.equals("1")) {
				rate.setText("好评");
				rate.setTextColor(getResources().getColor(R.color.green));
			} else if (rateString.equals("2")) {
				rate.setText("中评");
				rate.setTextColor(getResources().getColor(R.color.blue));
			} else if (rateString.equals("3")) {
				rate.setText("差评");
				rate.setTextColor(getResources().getColor(R.color.red));
			}
			// Keeps only the text before the first space, so a date-time value shows just its date
			// part.
			date.setText(mItem.getCreateDate().split(" ")[0]);
			content.setText(mItem.getContent());
			return view;
		}

	}

	private class MyResponseHandler extends MBJsonHttpResponseHandler {
		/**
		 * The page this request asked for, compared against mPage when the reply arrives.
		 */
		private int page;

		public MyResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			if (getApplicationContext() == null) {
				return;
			}
			// If a newer load changed mPage, this reply is dropped. For example, a page 2 reply
			// arrives after a full reload has reset mPage to 1.
			if (page != mPage) {
				return;
			}
			// Because the status view is the list's empty view, this empty state shows only if no
			// rows remain after the update.
			ViewUtils.statusEmpty(mStatus);
			// 列表数据
			List<HotelComment> data = PojoParser.parseHotelComments(response.toString());
			// A null or empty page marks the end of the list.
			boolean isNoMore = data == null || data.size() == 0;
			if (isNoMore) {
				mListView.showFooterNoMore();
			} else {
				mListView.hideFooterView();
			}
			// Here page equals mPage, so page 1 replaces the rows and later pages append.
			if (mPage <= 1) {
				mAdapter.setHotelComments(data);
			} else {
				mAdapter.addHotelComments(data);
			}

			// On a pad device, a non-empty first page immediately asks the list for the next page.
			if (!isNoMore && page == 1 && DeviceUtil.isPad(getApplicationContext())) {
				mListView.tryLoadMore();
			}
		}

		@Override
		public void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			rollbackPage();
			ViewUtils.statusException(mStatus);
		}

		private void rollbackPage() {
			// Steps back only for a page above 1 that is still current. For example, a failed page
			// 3 with mPage 3 sets mPage to 2.
			if (page > 1 && page == mPage) {
				mPage = page - 1;
			}
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			// Clears the list view's loading state once the request ends.
			mListView.completeLoad();
		}

		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			rollbackPage();
			// Runs the base activity's network-error handling before the status view switches to
			// its network-error state.
			onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			rollbackPage();
			ViewUtils.statusException(mStatus);
		}

	}
}
