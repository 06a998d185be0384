/*
 * Shows a province's hot sights as a paged list, three per row, and opens a sight's detail screen
 * when one is tapped. loadDatas sends page and pagesize to HTTPREQ.PROVINCE_HOT_SIGHT, with either
 * the saved province id or the stored coordinates. The response handler hands the parsed sights to
 * WhereToGoAdapter, which groups them into rows in the shared mSights list that getView reads. A
 * province-change broadcast or a tap on an error status clears or keeps the rows and asks the list
 * to reload from page one. Failed requests step mPage back so the next load repeats the same page.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Sight;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WhereToGoFragment extends BaseFragment implements View.OnClickListener {
	
	private View mStatus;
	private MBListView mListView;
	private int mPage = 1;
	private WhereToGoAdapter mAdapter;
	private TextView provinceName;
	
	/**
	 * Rows of up to three sights each; setSights replaces the whole list and addSights appends to
	 * it, so every row is built by filterSights.
	 */
	private List<List<Sight>> mSights = new ArrayList<List<Sight>>();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.where_to_go_fragment, container, false);
		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mStatus = getView().findViewById(R.id.status_where_to_go);
		mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
		mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
		mListView = (MBListView) getView().findViewById(R.id.where_to_go_listview);
		mListView.setEmptyView(mStatus);
		mAdapter = new WhereToGoAdapter();
		mListView.setAdapter(mAdapter, MBListView.PULL_NO_ACTION, MBListView.PULL_AUTO);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			@Override
			public void loadMore() {
				// The page is advanced before the request; each failure handler below steps it
				// back when it is above 1.
				mPage++;
				loadDatas(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(MBListView.PULL_AUTO);
				loadDatas(true);
			}
		});
		provinceName = (TextView) getView().findViewById(R.id.where_to_go_loc);
		provinceName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ProvinceSelectorActivity.class);
				startActivity(intent);
			}
		});
		setLocationView();
		mReceiverManager.registerReceiver("ACTION_PROVINCE_CHANGED");
		mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {
			public void onReceive(Intent intent) {
				if("ACTION_PROVINCE_CHANGED".equals(intent.getAction())) {
					getApp();
					MB.print("com.lorvenia.crazysight", "location province name is " + ProfileConstant.getInstance(getActivity()).getProvinceName() + " action is " + intent.getAction());
					setLocationView();
					// Empties the rows so the previous province's sights are gone before the
					// reload triggered just below.
					mAdapter.setSights(null);
					mAdapter.notifyDataSetChanged();
					mListView.tryLoadAll();
				}
			};
		});
		mListView.tryLoadAll();
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.status_network_error) {
			mListView.tryLoadAll();
		} else if(id == R.id.status_exception) {
			mListView.tryLoadAll();
		}
	}
	
	/**
	 * isNew restarts at page one; otherwise mPage keeps whatever loadMore set.
	 */
	private void loadDatas(boolean isNew) {
		if(isNew) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(getActivity());
		// A saved province id (not -1) takes precedence; without one the request carries the
		// stored latitude and longitude instead.
		if(getMyProvinceId() != -1) {
			params.put("province_id", getMyProvinceId());
		} else {
			params.putLoc(getActivity());
		}
		params.put("page", String.valueOf(mPage));
		params.put("pagesize", "15");
		HTTPREQ.PROVINCE_HOT_SIGHT.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				// The reply can arrive after the fragment has left its activity; in that case no
				// view is touched.
				if(getActivity() != null) {
					ViewUtils.statusEmpty(mStatus);
					List<Sight> sights = PojoParser.parseHotSights(response.toString());
					// A null or empty page marks the end of the data and shows the no-more footer;
					// any sights switch the footer off again.
					if(sights == null || sights.size() == 0) {
						mNoMore = true;
					} else {
						mNoMore = false;
					}
					if(mNoMore) {
						mListView.showFooterNoMore();
					} else {
						mListView.hideFooterView();
					}
					// Page one replaces the rows and then asks the list to load more, which goes
					// through loadMore and requests page two.
					if(mPage == 1) {
						mAdapter.setSights(sights);
						mListView.tryLoadMore();
					} else {
						mAdapter.addSights(sights);
					}
				}
			};
			
			public void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				ViewUtils.statusException(mStatus);
				if(mPage > 1) {
					mPage--;
				}
			};
			
			// Runs after the success or failure handling so the list leaves its loading state
			// either way.
			protected void onMBRequestFinish() {
				super.onMBRequestFinish();
				mListView.completeLoad();
			};
			
			protected void onMBRequestError() {
				super.onMBRequestError();
				onNetworkError();
				ViewUtils.statusNetworkError(mStatus);
				if(mPage > 1) {
					mPage--;
				}
			};
			
			protected void onMBRequestException() {
				super.onMBRequestException();
				ViewUtils.statusException(mStatus);
				if(mPage > 1) {
					mPage--;
				}
			};
		});
	}
	
	private void setLocationView() {
		// The label changes only when a city id is set (not -1), and then shows the saved province
		// name; otherwise it keeps its current text.
		if(getMyCityId() != -1) {
			provinceName.setText(ProfileConstant.getInstance(getActivity()).getMyProvinceName());
		}
	}
	
	private class WhereToGoAdapter extends BaseAdapter {

		public int getCount() {
			return mSights == null ? 0 : mSights.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				v = inflater.inflate(R.layout.item_where_to_fragment, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.item1 = (RelativeLayout) v.findViewById(R.id.item1);
				holder.item2 = (RelativeLayout) v.findViewById(R.id.item2);
				holder.item3 = (RelativeLayout) v.findViewById(R.id.item3);
				holder.sightName1 = (TextView) v.findViewById(R.id.sight_name1);
				holder.sightName2 = (TextView) v.findViewById(R.id.sight_name2);
				holder.sightName3 = (TextView) v.findViewById(R.id.sight_name3);
				holder.sightPhoto1 = (ImageView) v.findViewById(R.id.sight_photo1);
				holder.sightPhoto2 = (ImageView) v.findViewById(R.id.sight_photo2);
				holder.sightPhoto3 = (ImageView) v.findViewById(R.id.sight_photo3);
				
				// Three equal cells share the screen width less 16 px, each with a 225:300
				// height-to-width ratio; for a 1080 px screen, width is 1064 / 3 = 354 and height
				// is 354 * 225 / 300 = 265.
				int width = (getResources().getDisplayMetrics().widthPixels - 16) / 3;
				ViewGroup.LayoutParams item1Lp = holder.item1.getLayoutParams();
				item1Lp.width = width;
				item1Lp.height = width * 225 / 300;
				holder.item1.setLayoutParams(item1Lp);
				
				ViewGroup.LayoutParams item2Lp = holder.item2.getLayoutParams();
				item2Lp.width = width;
				item2Lp.height = width * 225 / 300;
				holder.item2.setLayoutParams(item2Lp);
				
				ViewGroup.LayoutParams item3Lp = holder.item3.getLayoutParams();
				item3Lp.width = width;
				item3Lp.height = width * 225 / 300;
				holder.item3.setLayoutParams(item3Lp);
				
				v.setTag(holder);
			}
			// Row views are recycled, so all three slots are first hidden, unhooked and cleared,
			// then only the slots this row has are filled; a row of two leaves slot three empty.
			List<Sight> sights = mSights.get(position);
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.sightName1.setVisibility(View.GONE);
			holder.item1.setOnClickListener(null);
			holder.sightPhoto1.setImageDrawable(null);
			holder.sightName2.setVisibility(View.GONE);
			holder.item2.setOnClickListener(null);
			holder.sightPhoto2.setImageDrawable(null);
			holder.sightName3.setVisibility(View.GONE);
			holder.item3.setOnClickListener(null);
			holder.sightPhoto3.setImageDrawable(null);
			if(sights.size() >= 3) {
				Sight sight3 = sights.get(2);
				holder.sightName3.setVisibility(View.VISIBLE);
				holder.sightName3.setText(sight3.getSceneryName());
				loadPhoto(holder.sightPhoto3, sight3.getRealImage(Sight.SizeCode.ImageSizeS));
				holder.item3.setTag(sight3);
				holder.item3.setOnClickListener(itemClickListener);
			}
			if(sights.size() >= 2) {
				Sight sight2 = sights.get(1);
				holder.sightName2.setVisibility(View.VISIBLE);
				holder.sightName2.setText(sight2.getSceneryName());
				loadPhoto(holder.sightPhoto2, sight2.getRealImage(Sight.SizeCode.ImageSizeS));
				holder.item2.setTag(sight2);
				holder.item2.setOnClickListener(itemClickListener);
			}
			if(sights.size() >= 1) {
				Sight sight1 = sights.get(0);
				holder.sightName1.setVisibility(View.VISIBLE);
				holder.sightName1.setText(sight1.getSceneryName());
				loadPhoto(holder.sightPhoto1, sight1.getRealImage(Sight.SizeCode.ImageSizeS));
				holder.item1.setTag(sight1);
				holder.item1.setOnClickListener(itemClickListener);
			}
			return v;
		}
		
		/**
		 * Reads the Sight stored as the cell's tag, records an analytics event and passes the
		 * sight's id, summary and name to the detail screen.
		 */
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "hot_to_detail");
				Sight sight = (Sight) v.getTag();
				if(sight != null) {
					Intent intent = new Intent(getActivity(), SightDetailActivity.class);
					intent.putExtra("sight_id", sight.getSceneryId());
					intent.putExtra("sight_summary", sight.getScenerySummary());
					intent.putExtra("sight_name", sight.getSceneryName());
					startActivity(intent);
					ViewUtils.setEnterTransition(getActivity());
				}
			};
		};
		
		public void setSights(List<Sight> sights) {
			// Unlike addSights, this does not call notifyDataSetChanged, so callers do that or
			// reload the list.
			mSights = filterSights(sights);
		}
		
		public void addSights(List<Sight> sights) {
			mSights.addAll(filterSights(sights));
			notifyDataSetChanged();
		}
		
		// Groups the sights into rows of up to three
		private List<List<Sight>> filterSights(List<Sight> sights) {
			List<List<Sight>> args = new ArrayList<List<Sight>>();
			// A null list is treated as empty, so setSights(null) leaves zero rows.
			if(sights == null) {
				sights = new ArrayList<Sight>();
			}
			if(sights.size() != 0) {
				int i = 0;
				while(true) {
					// The strict less-than keeps the last chunk out of the loop so the call after
					// it always adds one final row of one to three sights. With 7 sights: [0,3),
					// [3,6), then 9 < 7 fails and [6,7) is added. With 6 sights: [0,3), then 6 < 6
					// fails and [3,6) is added.
					if(i + 3 < sights.size()) {
						args.add(sights.subList(i, i + 3));
					} else {
						break;
					}
					i += 3;
				}
				// Rows are subList views backed by the list passed in, not separate copies.
				args.add(sights.subList(i, sights.size()));
			}
			return args;
		}
		
		private class ViewHolder {
			public RelativeLayout item1;
			public RelativeLayout item2;
			public RelativeLayout item3;
			public TextView sightName1;
			public TextView sightName2;
			public TextView sightName3;
			public ImageView sightPhoto1;
			public ImageView sightPhoto2;
			public ImageView sightPhoto3;
		}
	}
}
