/*
 * Shows one restaurant's detail page, with the id taken from the launching intent. On creation it
 * requests the restaurant details, and 200 ms later the first page of its food list. Each time the
 * scroll view reports reaching its end, the next page is fetched and appended to the image grid.
 * mPage, mNoMore and lastFinished are shared between the scroll listener and the food-list
 * callbacks, so that only one page request runs at a time. The favourite checkbox is re-synced
 * from the server on every resume, and fav_ready keeps those programmatic changes from being sent
 * back as user toggles.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.message.NotificationShow;
import com.lorvenia.crazysight.model.FoodInfo;
import com.lorvenia.crazysight.model.RestaurantDetail;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.ObservableScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RestaurantDetailActivity extends BaseActivity implements ObservableScrollView.ScrollViewListener, View.OnTouchListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private View mStatus;

	private ImageView mPhoto;
	private ImageView mStar;

	private TextView mTitle;
	private TextView mName;
	private TextView mLocation;
	private TextView mPhoneNumber;
	private TextView mCategory;
	private TextView mRecommend;

	private LinearLayout mPhone;

	private GridLayout mFoodImageWall;

	private ObservableScrollView mScrollView;
	private ProgressBar mLoadmore;

	/**
	 * Page number of the food list. It is incremented before each request and decremented by
	 * endFoodPageLoad when a request fails.
	 */
	private int mPage = 1;
	/**
	 * Set once the food list reports that no page follows. After that, onScrollEnded stops
	 * requesting.
	 */
	private boolean mNoMore = false;

	private int mRestaurantId;

	private int mScreenWidth;

	private int mFoodImageWallItemWidth;

	private CheckBox mFavCb;
	private ProfileConstant mProfileConstant;

	/**
	 * Only true while the checkbox reflects server state. While false, onCheckedChanged ignores
	 * changes that come from setChecked instead of sending them.
	 */
	private boolean fav_ready = false;

	ArrayList<String> imageUrls;
	ArrayList<String> foodNames;
	/**
	 * False while a food-page request is in flight, so repeated end-of-scroll events cannot start
	 * overlapping requests.
	 */
	private boolean lastFinished = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restaurant_detail_activity);
		initStatus();

		mTitle = (TextView) findViewById(R.id.title);
		// Defaults to 0 when the intent carries no restaurant_id.
		mRestaurantId = this.getIntent().getIntExtra("restaurant_id", 0);
		mProfileConstant = ProfileConstant.getInstance(this);

		mScrollView = (ObservableScrollView) findViewById(R.id.pull_to_refresh_scrollview);
		mScrollView.setScrollViewListener(this);

		mFavCb = (CheckBox) findViewById(R.id.fav);
		// hidden until the favourite status is known
		mFavCb.setVisibility(View.INVISIBLE);
		mFavCb.setOnCheckedChangeListener(this);

		mPhoto = (ImageView) findViewById(R.id.photo);
		mName = (TextView) findViewById(R.id.name);
		mStar = (ImageView) findViewById(R.id.star);
		mLocation = (TextView) findViewById(R.id.location);
		mPhone = (LinearLayout) findViewById(R.id.phone);
		mPhone.setOnClickListener(this);
		mPhoneNumber = (TextView) findViewById(R.id.phone_number);
		mCategory = (TextView) findViewById(R.id.category);
		mRecommend = (TextView) findViewById(R.id.recommend);

		mFoodImageWall = (GridLayout) findViewById(R.id.food_image_wall);

		mLoadmore = (ProgressBar) findViewById(R.id.loadmore);

		/**
		 * store the imageUrls and foodname to load the FoodImagePage viewer
		 */
		imageUrls = new ArrayList<String>();
		foodNames = new ArrayList<String>();


		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		// Grid cell width and height in pixels, as a fixed fraction of the screen width. For
		// example, 1080 * 875 / 3000 gives 315.
		mFoodImageWallItemWidth = (mScreenWidth * 875 / 3000);

		ViewGroup.LayoutParams lp = mPhoto.getLayoutParams();
		lp.width = dm.widthPixels;
		// Header photo keeps a 2:1 ratio. A 1080 px wide screen gives a height of 540.
		lp.height = (int) (lp.width / 2);
		mPhoto.setLayoutParams(lp);

		findViewById(R.id.back).setOnClickListener(this);

		//auto load
		loadview();

		// Resets mPage to 1 before the first food page, so the list always starts from page 1
		// whatever the scroll listener has done meanwhile.
		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mPage = 1;
					loadFoodInfo();
				}
			}, 200);
	}

	private void initStatus() {
		mStatus = findViewById(R.id.status_near_by);

		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		mStatus.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a finger lift retries, so one tap sends one detail request. Returning true consumes
		// every event on the status panels.
		if (MotionEvent.ACTION_UP == event.getAction()) {
			this.loadview();
		}
		return true;
	}

	/**
	 * Shows the loading panel, then fetches the restaurant details. The panel is hidden on success
	 * and switched to an error state on failure, where onTouch lets the user retry.
	 */
	private void loadview() {
		Params params = new Params(this);

		params.put("restaurant_id", mRestaurantId);
		params.put("page", String.valueOf(mPage));

		ViewUtils.statusLoading(mStatus);
		mStatus.setVisibility(View.VISIBLE);
		HTTPREQ.STORE_DETAIL.execute("", params, new MBJsonHttpResponseHandler(this) {

				@Override
				protected void onMBRequestSuccess(JSONObject obj) {
					super.onMBRequestSuccess(obj);
					if (isDestroy) {
						return;
					}

					ViewUtils.statusEmpty(mStatus);
					mStatus.setVisibility(View.GONE);
					RestaurantDetail restaurantDetail = PojoParser.parseRestaurantDetail(obj.toString());
					// A null parse result leaves all fields as they were, but the status panel is
					// still hidden.
					if (restaurantDetail != null) {
						loadData(restaurantDetail);
					}
				}

				@Override
				protected void onMBRequestError() {
					super.onMBRequestError();
					onNetworkError();
					ViewUtils.statusNetworkError(mStatus);
				}

				@Override
				protected void onMBRequestException() {
					super.onMBRequestException();
					ViewUtils.statusException(mStatus);
				}
			});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The checkbox is hidden and locked on every resume, for example after returning from
		// login, until the fresh status arrives.
		this.fav_ready = false;
		mFavCb.setVisibility(View.INVISIBLE);
		loadRestaurantFavStatus();
		NotificationShow.onResume();
	}

	@Override
	protected void onStop() {
		NotificationShow.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		NotificationShow.onDestroy();
		super.onDestroy();
	}

	/**
	 * Fills the header views. Each optional row (photo, name/star, location, phone, category) is
	 * hidden when its value is empty, so no blank rows appear.
	 */
	private void loadData(RestaurantDetail restaurantDetail) {

		mTitle.setText(restaurantDetail.name);
		if (TextUtils.isEmpty(restaurantDetail.image)) {
			findViewById(R.id.fl_photo).setVisibility(View.GONE);
		} else {
			findViewById(R.id.fl_photo).setVisibility(View.VISIBLE);
			loadPhoto(mPhoto, restaurantDetail.image);
		}
		mName.setText(restaurantDetail.name);
		setStar(mStar, restaurantDetail.star);

		// The name/star row is hidden only when both the name is empty and the star is not
		// positive.
		if (TextUtils.isEmpty(restaurantDetail.name) && restaurantDetail.star <= 0) {
			findViewById(R.id.ly_name_star).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ly_name_star).setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(restaurantDetail.address)) {
			findViewById(R.id.ly_location).setVisibility(View.GONE);
		} else {
			mLocation.setText(restaurantDetail.address);
			findViewById(R.id.ly_location).setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(restaurantDetail.phone)) {
			findViewById(R.id.phone).setVisibility(View.GONE);
		} else {
			mPhoneNumber.setText(restaurantDetail.phone);
			findViewById(R.id.phone).setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(restaurantDetail.category)) {
			findViewById(R.id.ly_category).setVisibility(View.GONE);
		} else {
			mCategory.setText(restaurantDetail.category);
			findViewById(R.id.ly_category).setVisibility(View.VISIBLE);
		}
		// Fixed label followed by the count from the detail response, independent of how many food
		// items have been loaded so far.
		mRecommend.setText("推荐菜  " + restaurantDetail.food_count);
	}

	/**
	 * Requests page mPage of the food list. Success appends items and updates mNoMore, and every
	 * failure path goes through endFoodPageLoad.
	 */
	private void loadFoodInfo() {
		Params params = new Params(this);
		params.put("restaurant_id", mRestaurantId);
		params.put("page", String.valueOf(mPage));

		HTTPREQ.STORE_FOOD_LIST.execute("", params, new MBJsonHttpResponseHandler(this) {
				@Override
				protected void onMBRequestSuccess(JSONObject obj) {
					super.onMBRequestSuccess(obj);
					if (isDestroy) {
						return;
					}
					mScrollView.completeLoad();
					Status status = PojoParser.parseStatus(obj.toString());
					List<FoodInfo> foodInfos = PojoParser.parseFoodInfo(obj.toString());

					// A page_total of 0 is not trusted as a final answer and falls through to the
					// empty-list check. For example, page_total 3 with mPage 3 stops loading,
					// while page_total 0 with 5 items keeps it going.
					if (status.getPage_total() <= mPage && status.getPage_total() != 0) {
						// no more data
						mNoMore = true;
					} else if (foodInfos.size() == 0) {
						// no more data
						mNoMore = true;
					} else {
						// still has more
						mNoMore = false;
					}

					if (mNoMore) {
						hideLoadmore();
					}

					// Items are appended even on the last page, before lastFinished re-enables
					// scrolling loads.
					addFoodInfo(foodInfos);
					lastFinished = true;
				}

				@Override
				protected void onMBRequestFailure(JSONObject obj) {
					super.onMBRequestFailure(obj);
					endFoodPageLoad();
				}

				@Override
				protected void onMBRequestError() {
					super.onMBRequestError();
					onNetworkError();
					// Network errors roll mPage back, so the next scroll re-requests the same page.
					endFoodPageLoad();
				}

				@Override
				protected void onMBRequestException() {
					super.onMBRequestException();
					hideLoadmore();
					// The spinner is hidden and the page is only requested again on the next scroll.
					endFoodPageLoad();
				}
			});
	}

	/**
	 * Shared cleanup for failed food-page requests. It stops the scroll view's load indicator,
	 * undoes the increment made in onScrollEnded and allows the next request.
	 */
	private void endFoodPageLoad() {
		mScrollView.completeLoad();
		mPage--;
		lastFinished = true;
	}

	/**
	 * Each item adds one grid cell and one entry to both foodNames and imageUrls, so the two lists
	 * stay index-aligned for the image viewer.
	 */
	private void addFoodInfo(List<FoodInfo> foodInfos) {
		for (FoodInfo foodInfo : foodInfos) {
			LinearLayout foodImageWallItem = (LinearLayout) getLayoutInflater().inflate(R.layout.food_image_wall_item, null);

			mFoodImageWall.addView(foodImageWallItem);
			GridLayout.LayoutParams lp = (GridLayout.LayoutParams) foodImageWallItem.getLayoutParams();
			lp.width = mFoodImageWallItemWidth;
			lp.height = mFoodImageWallItemWidth;
			foodImageWallItem.setLayoutParams(lp);
			foodNames.add(foodInfo.food_name);
			// The suffixed URL stored here is the same string set as the tag, which lets the
			// viewer match the tapped image against the list.
			imageUrls.add(foodInfo.food_image + "!560x560.jpg");
			ImageView foodImage = (ImageView) foodImageWallItem.findViewById(R.id.food_image);
			// The thumbnail uses a different suffix from the URL passed to the viewer.
			loadPhoto(foodImage, foodInfo.food_image+ "!140x140.jpg");
			TextView foodName = (TextView) foodImageWallItem.findViewById(R.id.food_name);
			foodName.setText(foodInfo.food_name);
			ImageView foodImgBg = (ImageView) foodImageWallItem.findViewById(R.id.food_img_bg);
			foodImgBg.setTag(foodInfo.food_image+ "!560x560.jpg");
			foodImgBg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RestaurantDetailActivity.this,FoodImagePageActivity.class);
						// Both full lists are sent each time, so the viewer sees every item loaded
						// up to the moment of the tap.
						intent.putExtra("imageUrl", (String)(v.getTag()));
						intent.putExtra("foodNames", foodNames);
						intent.putExtra("imageUrls", imageUrls);
						RestaurantDetailActivity.this.startActivity(intent);
					}
				});
		}
	}

	/**
	 * Picks the icon from the integer part of the rating. For example, 3.7 gives star_icon_3, a
	 * negative value gives star_icon_0, and 5 or more gives star_icon_5.
	 */
	private void setStar(ImageView star, double starNum) {
		if (starNum < 1) {
			star.setImageResource(R.drawable.star_icon_0);
		} else if (starNum < 2) {
			star.setImageResource(R.drawable.star_icon_1);
		} else if (starNum < 3) {
			star.setImageResource(R.drawable.star_icon_2);
		} else if (starNum < 4) {
			star.setImageResource(R.drawable.star_icon_3);
		} else if (starNum < 5) {
			star.setImageResource(R.drawable.star_icon_4);
		} else {
			star.setImageResource(R.drawable.star_icon_5);
		}
	}

	private void hideLoadmore() {
		if (mLoadmore != null) {
			mLoadmore.setVisibility(View.GONE);
		}
	}

	/**
	 * Logged-in users get the server status. Everyone else sees an unchecked box at once, with
	 * fav_ready left false.
	 */
	private void loadRestaurantFavStatus() {
		if (mProfileConstant.getIsLogin()) {
			Params params = new Params(this);
			params.put("restaurant_id", mRestaurantId);

			HTTPREQ.STORE_FAV_STATUS.execute("", params, new MBJsonHttpResponseHandler(this) {
					@Override
					protected void onMBRequestSuccess(JSONObject obj) {
						super.onMBRequestSuccess(obj);
						if (isDestroy) {
							return;
						}

						RestaurantDetail restaurantDetail = PojoParser.parseRestaurantFavStatus(obj.toString());
						// The check is set before fav_ready turns true, so the listener returns
						// early and no favourite request is echoed back.
						mFavCb.setChecked(restaurantDetail.fav_status != 0);
						fav_ready = true;
						mFavCb.setVisibility(View.VISIBLE);
					}
				});
		} else {
			mFavCb.setChecked(false);
			mFavCb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrollEnded(ObservableScrollView s, int x, int y, int oldX, int oldY) {
		if (!mNoMore && lastFinished) {
			// The page is advanced before the request. A failure rolls it back through
			// endFoodPageLoad.
			mPage++;
			mScrollView.startLoad();
			loadFoodInfo();
			this.lastFinished = false;
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.back) {
			exit();
		} else if (viewId == R.id.phone) {
			if (DeviceUtil.canCall(this)) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// The dial number is read from the label set in loadData. The dialer opens only
				// when DeviceUtil.canCall allows it.
				intent.setData(Uri.parse("tel:" + mPhoneNumber.getText()));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		if (mProfileConstant.getIsLogin()) {
			if (!fav_ready) {
				return;
			}
			Params params = new Params(this);
			params.put("restaurant_id", mRestaurantId);
			params.put("fav", isChecked ? "1" : "0");
			HTTPREQ.USER_FAVORITE_STORE.execute("", params, new MBJsonHttpResponseHandler(this) {
					@Override
					protected void onMBRequestSuccess(JSONObject obj) {
						super.onMBRequestSuccess(obj);
						if (isDestroy) {
							return;
						}
						if (isChecked) {
							NotificationShow.showStoreNotification(RestaurantDetailActivity.this, findViewById(R.id.top_banner), "已加入收藏列表");
						} else {
							NotificationShow.showStoreNotification(RestaurantDetailActivity.this, findViewById(R.id.top_banner), "已移出收藏列表");
						}
					}

					@Override
					protected void onMBRequestFailure(JSONObject obj) {
						super.onMBRequestFailure(obj);
						fav_ready = false;
						// Reverts the box to the state it had before the user's change.
						mFavCb.setChecked(!isChecked);
						fav_ready = true;
						if (isChecked) {
							NotificationShow.showStoreNotification(RestaurantDetailActivity.this, findViewById(R.id.top_banner), "加入收藏列表失败");
						} else {
							NotificationShow.showStoreNotification(RestaurantDetailActivity.this, findViewById(R.id.top_banner), "移出收藏列表失败");
						}
					}
				});
		} else {
			// Clears the box before opening login. The status is fetched again in onResume when
			// the user comes back.
			mFavCb.setChecked(false);
			Intent intent = new Intent(RestaurantDetailActivity.this, LoginActivity.class);
			RestaurantDetailActivity.this.startActivity(intent);
		}
	}
}
