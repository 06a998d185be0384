/*
 * Shows the user's favourite sights as a paged list that fetches more rows on demand and opens a
 * sight's detail screen when a row is tapped. The list view triggers loadDatas through its load
 * callbacks, and each request carries the page number it asked for. The response handler keeps
 * only the reply for the page that is still current: it replaces the rows for page 1 and appends
 * them for later pages. A shared status view serves as the list's empty view and shows the
 * loading, empty, network error or exception state; touching it reloads from page 1.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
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
import com.lorvenia.crazysight.model.Sight;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SightFavListFragment extends BaseFragment implements View.OnTouchListener{


	public MBSmoothProgressView progressView;
	
	private MBListView mListView;
	/**
	 * Backing rows for the adapter; setFavs swaps in a new list and addFavs appends to it.
	 */
	private List<Sight>mSights = new ArrayList<Sight>();
	private SightFavListAdapter mAdapter;
	
	/**
	 * Page the newest request asked for; it starts at 1, loadMore raises it, and a failed request
	 * for a later page lowers it again.
	 */
	private int mPage = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fav_list_fragment, container, false);
		return view;
	}

	private View mStatus;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mStatus = this.getView().findViewById(R.id.status_fav);
		// The four status children share onTouch, so a touch on any of them retries the full load.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		ViewUtils.statusLoading(this.mStatus);
		
		mListView =  (MBListView)this.getView().findViewById(R.id.fav_list);
		mListView.setEmptyView(mStatus);
		
		progressView=(MBSmoothProgressView)getView().findViewById(R.id.progress_view);
		mListView.setProgressView(progressView);
		
		mAdapter = new SightFavListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			
			@Override
			public void loadMore() {
				mPage++;
				loadDatas(false);
			}
			
			@Override
			public void loadAll() {
				// A full reload switches the list back to PULL_AUTO down mode before page 1 is
				// fetched.
				mListView.setDownMode(MBListView.PULL_AUTO);
				loadDatas(true);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume asks the list to reload everything, so the favourites are fetched again
		// whenever the screen returns.
		this.mListView.tryLoadAll();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			this.mListView.tryLoadAll();
		}
		// Returning true consumes every event on the status views, and only ACTION_UP starts the
		// reload.
		return true;
	}

	private void loadDatas(boolean isNew){
		if(isNew)
			mPage = 1;
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(getActivity());
		params.put("page", mPage);
		// The handler records the page it was created for, so later replies can be checked against
		// mPage.
		HTTPREQ.FAVORITE_SIGHT.execute("", params, new MyResponseHandler(getActivity(), mPage));
	}
	
	private class MyResponseHandler extends MBJsonHttpResponseHandler {

		private int page;
		public MyResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			if(getActivity() == null){
				return;
			}
			// A reply for a page that is no longer current is dropped; a newer request has taken
			// over.
			if (page != mPage)
				return;
			ViewUtils.statusEmpty(mStatus);
			List<Sight> sights = PojoParser.parseSights(response.toString());
			boolean mNoMore =  false;
			if(sights == null || sights.size() == 0)
				mNoMore = true;
			if(mNoMore)
				mListView.showFooterNoMore();
			else
				mListView.hideFooterView();
			// Page 1 replaces the rows and later pages append; a null or empty page still
			// replaces, leaving an empty list.
			if(mPage <= 1)
				mAdapter.setFavs(sights);
			else
				mAdapter.addFavs(sights);
			// On a tablet, a non-empty first page asks for the next page straight away.
			if(!mNoMore && page == 1 && DeviceUtil.isPad(getActivity()))
				mListView.tryLoadMore();
		}

		@Override
		public void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			// The page is rolled back so the next loadMore asks for the same page again; for
			// example, mPage 3 fails, drops back to 2, and the next loadMore asks for 3 again.
			// Page 1 is never lowered.
			if (page == mPage && page > 1)
				mPage--;
			ViewUtils.statusException(mStatus);
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			// Runs on every outcome, so the list's loading state is always cleared.
			mListView.completeLoad();
		}
		
		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			if (page == mPage && page > 1)
				mPage--;
			SightFavListFragment.this.onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}
		
		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			if (page == mPage && page > 1)
				mPage--;
			ViewUtils.statusException(mStatus);
		}
	}
	
	public class SightFavListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return mSights == null ? 0 : mSights.size();
		}
		
		public void setFavs(List<Sight> sights){
			// A null list is replaced with an empty one, so getCount and addFavs always have a
			// list to work on.
			mSights = sights == null ? new ArrayList<Sight>() : sights;
			notifyDataSetChanged();
		}
		
		public void addFavs(List<Sight> sights){
			mSights.addAll(sights == null ? new ArrayList<Sight>() : sights);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null){
				view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_sight_fav, parent, false);
				
				ViewHolder holder = new ViewHolder();
				holder.photo = (ImageView) view.findViewById(R.id.photo);
				holder.scenary = (TextView) view.findViewById(R.id.scenary);
				holder.addresss = (TextView) view.findViewById(R.id.address);
				holder.price = (TextView) view.findViewById(R.id.price);
				view.setTag(holder);
			}
			Sight s = (Sight) getItem(position);
			ViewHolder holder = (ViewHolder) view.getTag();
			loadPhoto(holder.photo, s.getRealImage());
			holder.scenary.setText(s.sceneryName);
			holder.addresss.setText(s.sceneryAddress);
			
			// The price is truncated to whole units; for example, 59.9 gives "59", so the main
			// span covers characters 0 to 2 and the unit span covers 2 to 3.
			String main = String.valueOf((int)s.price);
			String minor = "元";
			SpannableStringBuilder ssb = new SpannableStringBuilder(main + minor);
			// 门市价大小颜色
			TextAppearanceSpan mainSpan = new TextAppearanceSpan(
					view.getContext(), android.R.style.TextAppearance_Small);
			ssb.setSpan(mainSpan, 0,
					main.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			TextAppearanceSpan minorSpan = new TextAppearanceSpan(
					view.getContext(), android.R.style.TextAppearance_Small);
			ssb.setSpan(minorSpan,
					main.length(),
					main.length() + minor.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			// 价格颜色
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(mRes
					.getColor(R.color.orange));
			// The colour span covers the whole text, number and unit together.
			ssb.setSpan(
					colorSpan,
					0,
					main.length() + minor.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			holder.price.setText(ssb);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The click position counts header rows, so they are subtracted first; with one
			// header, position 1 becomes row 0. The bounds check below ignores taps on headers and
			// footers.
			position -= mListView.getHeaderViewsCount();
			if(position >= 0 && position < mSights.size()){
				Sight sight = mSights.get(position);
				Intent intent = new Intent(getActivity(), SightDetailActivity.class);
				intent.putExtra("sight_id", sight.sceneryId);
				intent.putExtra("sight_name", sight.sceneryName);
				startActivity(intent);
			}
		}
		
		public class ViewHolder{
			public ImageView photo;
			public TextView scenary, addresss, price;
		}
	}
}
