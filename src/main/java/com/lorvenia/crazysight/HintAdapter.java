/*
 * Adapter and click handler for a suggestion list of sights, used in one of two modes chosen at
 * construction. setData keeps only sights whose sceneryId is non-zero, and getItemId exposes that
 * id. In comment mode, a click returns the chosen sight to the calling activity and closes it.
 * Otherwise, position 0 starts a keyword search and other positions open a sight's detail page.
 */
package com.lorvenia.crazysight;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.model.Sight;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HintAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Activity mActivity = null;
	private List<Sight> sights = null;

	/**
	 * When true, clicks return a result to mActivity instead of starting new screens.
	 */
	private boolean misFromComments = false;

	public HintAdapter(Activity activity, boolean isFromComments) {
		super();
		this.mActivity = activity;
		this.misFromComments = isFromComments;
	}

	/**
	 * A null list is kept as null, so getCount returns 0. A non-null list is replaced by a
	 * filtered copy.
	 */
	public void setData(List<Sight> datas) {
		if (datas != null) {
			this.sights = filterSight(datas);
		} else {
			this.sights = datas;
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * 过滤掉所有没有sightId的数据
	 */
	private List<Sight> filterSight(List<Sight> sights2) {
		List<Sight> newSight = new ArrayList<Sight>();
		// Drops entries whose sceneryId is 0, so every remaining row has a usable id to pass on
		// clicks.
		for (Sight sight : sights2) {
			if (sight.sceneryId != 0)
				newSight.add(sight);
		}
		return newSight;
	}

	@Override
	public int getCount() {
		if (sights == null) {
			return 0;
		} else {
			return sights.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The sceneryId becomes the click id that onItemClick forwards as "sight_id".
		return sights == null ? 0 : sights.get(position).sceneryId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_hint, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.sceneryIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.location = (TextView) convertView.findViewById(R.id.location);
			convertView.setTag(holder);
		}
		// Only the icon is reset on recycled rows. Name and location are set only when the sight
		// has the text, so empty values leave the recycled row's text.
		ViewHolder holder = (ViewHolder) convertView.getTag();

		// 初始化
		holder.sceneryIcon.setImageResource(R.drawable.ic_sight);

		Sight sight = sights.get(position);

		// 设置name
		if (!TextUtils.isEmpty(sight.sceneryName))
			holder.name.setText(sight.sceneryName);

		// 设置location
		if (!TextUtils.isEmpty(sight.provinceName)
				|| !TextUtils.isEmpty(sight.cityName))
			holder.location.setText(sight.provinceName + " " + sight.cityName);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (misFromComments) {
			Intent intent = new Intent();
			intent.putExtra("sight_id", id);
			// Returns the sight's id and name through setResult and finishes the activity.
			intent.putExtra("sight_name", sights.get(position).sceneryName);
			mActivity.setResult(Activity.RESULT_OK, intent);
			mActivity.finish();
		} else {
			// 判断是否点击的是搜索
			if (position == 0) {
				// 点击了搜索
				Intent intent = new Intent(mActivity, SearchResultActivity.class);
				intent.putExtra("mode", "search");
				// The keyword comes from the clicked row's own R.id.keyword text view, not from
				// this adapter's data.
				String keyword = ((TextView) view.findViewById(R.id.keyword)).getText().toString();
				intent.putExtra("keyword", keyword);
				mActivity.startActivity(intent);
			} else {
				MobclickAgent.onEvent(mActivity, "suggest_to_detail");
				// 点击了景点
				Intent intent = new Intent(mActivity, SightDetailActivity.class);
				intent.putExtra("sight_id", id);
				intent.putExtra("sight_name", sights.get(position - 1).sceneryName);
				intent.putExtra("sight_summary",sights.get(position - 1).scenerySummary);
				mActivity.startActivity(intent);
			}
		}
	}

	class ViewHolder {
		public ImageView sceneryIcon;
		public TextView name;
		public TextView location;
	}
}
