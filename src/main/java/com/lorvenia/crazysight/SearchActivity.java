/*
 * Runs a search screen that stacks three fragments in one container. A theme grid shows while the
 * field is empty. A keyword hint list shows while the user types. When the screen is opened with
 * "from_comments", a nearby-sight list replaces the theme grid. afterTextChanged swaps between
 * these views, and the search button or keyboard search action opens SearchResultActivity with the
 * keyword. The static isFromComments flag is shared with the nested fragments and is set in
 * onCreate before any fragment is added; in that mode, tapping a nearby sight returns it as the
 * activity result.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Sight;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.HintListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mClear;
	private EditText mSearchField;
	private HintFragment mHintFragment;
	private DefaultFragment mDefaultFragment;
	private NearBySuggestFragment mNearBySuggestFragment;
	private TextView mDoSearch;
	/**
	 * Static so the static nested fragments can read it; it keeps the last value set by any
	 * instance of this activity.
	 */
	private static boolean isFromComments = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		findViewById(R.id.back).setOnClickListener(this);
		mSearchField = (EditText) findViewById(R.id.search_field);
		setSearchField();
		// Read before the fragment transaction below, so each fragment sees the right mode when
		// its onActivityCreated runs.
		isFromComments = getIntent().getBooleanExtra("from_comments", false);

		mClear = (ImageView) findViewById(R.id.clear);
		mClear.setOnClickListener(this);
		mDoSearch = (TextView) findViewById(R.id.do_search);
		mDoSearch.setOnClickListener(this);

		// After recreation the fragment manager has already restored the fragments under their
		// tags. They are reused only if all three are found; otherwise new ones are created and
		// added.
		if (savedInstanceState != null) {
			mDefaultFragment = (DefaultFragment) getSupportFragmentManager().findFragmentByTag("default");
			mHintFragment = (HintFragment) getSupportFragmentManager().findFragmentByTag("hint");
			mNearBySuggestFragment = (NearBySuggestFragment) getSupportFragmentManager().findFragmentByTag("nearby");
			if (mDefaultFragment != null && mHintFragment != null && mNearBySuggestFragment != null) {
				// The hidden or shown state of each fragment is restored along with it, so only
				// the search button needs setting again.
				if (isFromComments) {
					mDoSearch.setVisibility(View.GONE);
				}
				return;
			}
		}
		mDefaultFragment = new DefaultFragment();
		mHintFragment = new HintFragment();
		mNearBySuggestFragment = new NearBySuggestFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// All three fragments share R.id.content, and their tags match the lookups above and in
		// showHint. The hint list starts hidden.
		ft.add(R.id.content, mHintFragment,"hint").hide(mHintFragment).add(R.id.content, mNearBySuggestFragment, "nearby").add(
				R.id.content, mDefaultFragment, "default");
		// In comments mode the nearby list is the idle view and the search button is removed;
		// otherwise the theme grid is the idle view.
		if (isFromComments){
			ft.hide(mDefaultFragment).commitAllowingStateLoss();
			mDoSearch.setVisibility(View.GONE);
		}else{
			ft.hide(mNearBySuggestFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clearing the text fires afterTextChanged with an empty string, which hides this icon and
		// brings back the idle fragment.
		if (id == R.id.clear) {
			mSearchField.getText().clear();

		} else if (id == R.id.do_search) {
			search();

		} else if (id == R.id.back) {
			exit();
		}
	}

	private void setSearchField() {
		mSearchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String keyword = s.toString();
				if (!TextUtils.isEmpty(keyword)) {
					mClear.setVisibility(View.VISIBLE);
					showHint(keyword);

				} else {
					mClear.setVisibility(View.GONE);
					showDefault();
				}
			}
		});
		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Soft keyboards may report only an action id with a null event. A hardware Enter
				// sends both a down and an up event, so only the down is handled, which avoids two
				// searches per press.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						search();
						handled = true;
					}
				}
				return handled;
			}
		});
	}

	private void showDefault() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(mHintFragment);
		// Chooses the same idle fragment as onCreate, based on the mode.
		if (isFromComments){
			ft.show(mNearBySuggestFragment).commitAllowingStateLoss();
		}else{
			ft.show(mDefaultFragment).commitAllowingStateLoss();
		}

	}

	private void showHint(String keyword) {
		// Runs on every keystroke that leaves text in the field, and each call sends a new suggest
		// request.
		getSupportFragmentManager().beginTransaction().hide(mDefaultFragment).hide(mNearBySuggestFragment).show(mHintFragment).commitAllowingStateLoss();
		HintFragment fragment = (HintFragment) getSupportFragmentManager().findFragmentByTag("hint");
		if (fragment != null) {
			fragment.updateKeyword(keyword);
		}
	}

	private void search() {
		String keyword = mSearchField.getText().toString();
		// An empty field starts no search.
		if (!TextUtils.isEmpty(keyword)) {
			Intent intent = new Intent(this, SearchResultActivity.class);
			intent.putExtra("mode","search");
			intent.putExtra("keyword", keyword);
			startActivity(intent);
		}
	}

	/**
	 * Lists server suggestions for the typed keyword. Outside comments mode, a header row shows
	 * the keyword itself.
	 */
	public static class HintFragment extends BaseFragment {
		private HintListView mHintListView;
		private HintAdapter mAdapter;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.hint_fragment, container, false);
			mHintListView = (HintListView) view.findViewById(R.id.search_hint);
			if (mHintListView == null){
				Log.d("loge","in onCreateView(). mHintListView is null");
			}else{
				Log.d("loge","in onCreateView(). mHintListView is not null");
			}
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The adapter gets the mode flag and also serves as the list's item click listener.
			mAdapter = new HintAdapter(getActivity(),isFromComments);
			if (!isFromComments){
				mHintListView.addHeader();
			}
			mHintListView.setAdapter(mAdapter);
			mHintListView.setOnItemClickListener(mAdapter);
			
		}
		public void updateKeyword(String keyword){
			if (!isFromComments){
				mHintListView.showHeader(keyword);
			}
			Params params = new Params(getActivity());
			params.put("keyword", keyword);
			// The adapter's data is replaced with each parsed response as it arrives.
			HTTPREQ.SIGHT_SUGGEST.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
				@Override
				protected void onMBRequestSuccess(JSONObject response) {
					super.onMBRequestSuccess(response);
					mHintListView.completeLoad();
					List<Sight> mSights = PojoParser.parseSights(response.toString());
					mAdapter.setData(mSights);
				
				}

				@Override
				protected void onMBRequestError() {
					super.onMBRequestError();
					onNetworkError();
				}
			});
		}
	}

	public static class DefaultFragment extends BaseFragment {
		/**
		 * Themes are dealt round-robin into the three columns.
		 */
		private static final int columnCount = 3;
		private LinearLayout firstColumn;
		private LinearLayout secondColumn;
		private LinearLayout thirdColumn;
		private FrameLayout progress;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			loadThemes();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.default_fragment, container, false);
			this.firstColumn = (LinearLayout) layout.findViewById(R.id.first_column);
			this.secondColumn = (LinearLayout) layout.findViewById(R.id.second_column);
			this.thirdColumn = (LinearLayout) layout.findViewById(R.id.third_column);
			this.progress = (FrameLayout) layout.findViewById(R.id.default_progress);
			return layout;
		}

		private void setThemes(List<Sight> themes) {
			// The spinner is hidden even for a null or empty result, which leaves an empty grid.
			progress.setVisibility(View.GONE);
			if (themes == null || themes.isEmpty()) {
				return;
			}
			for (int i = 0; i < themes.size(); i++) {
				// For example, with 7 themes, indices 0, 3 and 6 go to the first column, 1 and 4
				// to the second, and 2 and 5 to the third.
				if (i % columnCount == 0) {
					addView(firstColumn, themes.get(i));
				} else if (i % columnCount == 1) {
					addView(secondColumn, themes.get(i));
				} else {
					addView(thirdColumn, themes.get(i));
				}
			}
		}

		private void addView(LinearLayout linearLayout, final Sight sight) {
			// The response can arrive after the fragment has left its activity. In that case each
			// theme is skipped instead of inflated.
			if (getActivity() == null) {
				MB.debug("MBError", "getActivity is null");
				return;
			}
			// The row is inflated without a parent and is attached to the column by addView at the
			// end.
			LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_default_fragment, null);
			TextView text_view = (TextView) layout.findViewById(R.id.themeName);
			text_view.setText(sight.getThemeName());
			text_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ThemeActivity.class);
					intent.putExtra("theme_id", sight.getThemeId());
					intent.putExtra("theme", sight.getThemeName());
					// The current city id is forwarded so the theme screen can filter by it.
					intent.putExtra("city_id", getMyCityId());
					intent.putExtra("mode","theme");
					startActivity(intent);
					ViewUtils.setEnterTransition(getActivity());
				}
			});
			linearLayout.addView(layout);
		}

		private void loadThemes() {
			Params params = new Params(getActivity());
			// A city id of -1 means no city is chosen, so the device location is sent instead.
			if (getMyCityId() == -1) {
				params.putLoc(getActivity());
			} else {
				params.put("city_id", String.valueOf(getMyCityId()));
			}
			HTTPREQ.SIGHT_THEME.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
				@Override
				protected void onMBRequestSuccess(JSONObject response) {
					super.onMBRequestSuccess(response);
					List<Sight> sights = PojoParser.parseSights(response.toString());
					setThemes(sights);
				}

				@Override
				protected void onMBRequestFinish() {
					super.onMBRequestFinish();
				}

				@Override
				protected void onMBRequestError() {
					super.onMBRequestError();
					onNetworkError();
				}
			});
		}
	}
	
	public static class NearBySuggestFragment extends BaseFragment implements AdapterView.OnItemClickListener {
		/**
		 * Read by onItemClick and replaced by the adapter's setSights. It is the list the adapter
		 * draws from.
		 */
		public List<Sight> mSights = new ArrayList<Sight>();
		/**
		 * loadDatas resets this to 1 before each request. Page 1 replaces the list, and later
		 * pages would append.
		 */
		protected int mPage = 1;
		private FrameLayout nearby_progress;
		private NearBySuggestAdapter mAdapter;
		private ListView mListView;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.nearby_suggest_fragment, container,false);
			nearby_progress = (FrameLayout) view.findViewById(R.id.nearby_progress);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The list view is looked up here, not in onCreateView, using the already inflated
			// fragment view.
			mListView = (ListView) getView().findViewById(R.id.nearby_suggest);
			mAdapter = new NearBySuggestAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			loadDatas();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			// The id comes from getItemId, so it is the sight's sceneryId. It goes back to
			// whichever screen started this one for a result.
			intent.putExtra("sight_id", id);
			intent.putExtra("sight_name", mSights.get(position).sceneryName);
			getActivity().setResult(RESULT_OK, intent);
			getActivity().finish();
		}
		
		private void loadDatas() {
			mPage = 1;
			Params params = new Params(getActivity());
			params.putLoc(getActivity());
			params.put("page", String.valueOf(mPage));
			// Requests 20 nearby sights per page.
			params.put("pagesize", 20);
			HTTPREQ.NEARBY_SIGHT.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
				@Override
				protected void onMBRequestSuccess(JSONObject response) {
					super.onMBRequestSuccess(response);
					List<Sight> sights = PojoParser.parseSights(response.toString());
					if (mPage == 1) {
						mAdapter.setSights(sights);
					} else {
						mAdapter.addSights(sights);
					}
				}

				@Override
				protected void onMBRequestFinish() {
					super.onMBRequestFinish();
					nearby_progress.setVisibility(View.GONE);
				}

				@Override
				protected void onMBRequestError() {
					super.onMBRequestError();
					onNetworkError();
				}
			});
		}


		private class NearBySuggestAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				// Guards the count against a null list.
				return mSights == null ? 0 : mSights.size();
			}

			@Override
			public Object getItem(int position) {
				return mSights.get(position);
			}

			@Override
			public long getItemId(int position) {
				return mSights.get(position).sceneryId;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row inflates its views once and keeps them in a ViewHolder tag, so
				// recycled rows skip the lookups.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_hint, parent, false);
					ViewHolder h = new ViewHolder();
					h.sceneryIcon = (ImageView) convertView.findViewById(R.id.icon);
					h.name = (TextView) convertView.findViewById(R.id.name);
					h.location = (TextView) convertView.findViewById(R.id.location);
					convertView.setTag(h);
				}
				ViewHolder h = (ViewHolder) convertView.getTag();
				// The icon is reset on every bind because rows are recycled.
				h.sceneryIcon.setImageResource(R.drawable.ic_sight);
				Sight s = mSights.get(position);
				if (!TextUtils.isEmpty(s.sceneryName)) {
					h.name.setText(s.sceneryName);
				}
				if (!TextUtils.isEmpty(s.provinceName) || !TextUtils.isEmpty(s.cityName)) {
					h.location.setText(s.provinceName + " " + s.cityName);
				}
				return convertView;
			}

			/**
			 * A null result is treated as empty: the list stays unchanged but observers are still
			 * notified.
			 */
			public void addSights(List<Sight> sights) {
				if (sights == null) {
					sights = new ArrayList<Sight>();
				}
				mSights.addAll(sights);
				notifyDataSetChanged();
			}

			public void setSights(List<Sight> sights) {
				if (sights == null) {
					mSights = new ArrayList<Sight>();
				} else {
					// The parsed list is stored directly and becomes the fragment's mSights.
					mSights = sights;
				}
				notifyDataSetChanged();
			}

			class ViewHolder {
				public ImageView sceneryIcon;
				public TextView name;
				public TextView location;
			}
		}

	}
}
