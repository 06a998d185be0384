/*
 * Lets the user pick a province from a list fetched from the server and stores the choice.
 * onCreate wires the list to a ProvinceAdapter that serves as both its data source and its click
 * handler, shows a progress view while the list is empty, and starts loadProvinces. The response
 * fills the adapter. Tapping a row saves the province name and id to the profile, broadcasts a
 * change and closes the screen.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Province;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ViewUtil;

import java.util.List;

import org.json.JSONObject;

public class ProvinceSelectorActivity extends BaseActivity implements View.OnClickListener {

	private ListView mListView;
	private ProvinceAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.select_province);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.fav).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title)).setText("选择省份");
		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new ProvinceAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		ViewUtil.setEmptyView(this, mListView, R.layout.empty_progress);
		loadProvinces();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			this.exit();
			break;
		default:
			break;
		}
	}

	private void loadProvinces() {
		HTTPREQ.PROVINCE_LIST.execute("", null, new MBJsonHttpResponseHandler(this) {

			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				// Skips parsing and the adapter update when isDestroy is set.
				if (!isDestroy) {
					List<Province> ps = PojoParser.parseProvinces(response.toString());
					mAdapter.setProvinces(ps);
				}
			}
		});
	}

	public class ProvinceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		/**
		 * Null until the response arrives; getCount reports 0 in the meantime.
		 */
		private List<Province> mProvinces;

		@Override
		public int getCount() {
			return mProvinces == null ? 0 : mProvinces.size();
		}

		public void setProvinces(List<Province> ps) {
			mProvinces = ps;
			this.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			// Always null; getView and onItemClick read mProvinces directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			// Styling is applied only to new rows; recycled rows keep it and just get new text.
			if (view == null) {
				view = new TextView(getApplicationContext());
				view.setBackgroundResource(R.drawable.selector_normal_bg);
				view.setPadding(30, 30, 30, 30);
				view.setTextSize(22);
				view.setTextColor(Color.BLACK);
			}
			view.setText(mProvinces.get(position).name);
			return view;
		}

		@Override
		public void onItemClick(AdapterView parent, View view, int pos, long id) {
			Province p = mProvinces.get(pos);
			// Name and id are saved before the broadcast, so receivers of ACTION_PROVINCE_CHANGED
			// can read the new province from ProfileConstant.
			ProfileConstant.getInstance(ProvinceSelectorActivity.this).setMyProvinceName(p.name);
			ProfileConstant.getInstance(ProvinceSelectorActivity.this).setMyProvinceId(p.id);
			sendBroadcast(new Intent("ACTION_PROVINCE_CHANGED"));
			exit();
		}
	}
}
