/*
 * Shows one hotel, passed in by id, name and address extras, as a list whose header holds a photo
 * pager, a review summary, the address and arrival and departure date buttons, and whose rows are
 * the room offers for the chosen stay. Two requests run at start: one fills the header from the
 * hotel detail, the other fills the adapter with rooms for the current dates. Every date change or
 * reload clears the rows and requests rooms again. Tapping a row opens a bottom popup with the
 * room's details. Tapping an enabled book button opens the order screen, goes through login first,
 * or, for stays of 20 or more days, offers a phone dial instead. Each bottom popup is shown over a
 * dimming full-screen window that is dismissed along with it.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.HotelDetail;
import com.lorvenia.crazysight.model.HotelDetail.CommentCount;
import com.lorvenia.crazysight.model.RoomInfo;
import com.lorvenia.crazysight.model.RoomInfo.PolicyInfo.Continuous;
import com.lorvenia.crazysight.util.DateUtil;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.ObservableListView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class HotelDetailActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Request codes for the calendar screen; onActivityResult tells arrival picks from departure
	 * picks by them.
	 */
	private static final int REQ_PICK_COME_DATE = 0;
	private static final int REQ_PICK_LEAVE_DATE = 1;
	
	private long mHotelId;
	private String mHotelName;
	
	private ObservableListView mListView;
	private TextView mNoRoomInfo;
	private Button mBtnComeDate;
	private Button mBtnLeaveDate;
	private TextView mComment;
	private TextView mAddress;
	
	private PopupWindow mBackgroundPopupWindow;
	private PopupWindow mPopupWindow;
	private PopupWindow mPopupWindowDial;
	private PromoBannerFragmentAdapter mPromoAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private HotelDetailAdapter mAdapter;
	
	private HotelDetail mHotelDetail;
	
	/**
	 * The selected stay; it starts as today and tomorrow, feeds both the room request and the row
	 * enable rules, and onActivityResult keeps arrival before departure when arrival changes.
	 */
	private Date mComeDate;
	private Date mLeaveDate;
	
	/**
	 * Pattern sent to the room request, while the shorter pattern below is only for button labels.
	 */
	private final String mArgumentDateFormat = "yyyy-MM-dd";
	private final String mButtonDateFormat = "MM/dd";

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.hotel_detail_activity);
        findViewById(R.id.back).setOnClickListener(this);
        // Dates must exist before initHeader, which writes them onto the date buttons.
        mComeDate = DateUtil.getNow();
        mLeaveDate = DateUtil.addDays(mComeDate, 1);
        
        mListView = (ObservableListView)findViewById(R.id.hotel_detail_list);
        mNoRoomInfo = (TextView)findViewById(R.id.hotel_detail_no_room_info);
        
        // Runs before the extras are read because it assigns mAddress, and before setAdapter
        // because older ListView versions require header views to be added first.
        initHeader();
        
        initPopupWindowDial();
        
        mAdapter = new HotelDetailAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        
        // Without extras, mHotelId stays 0 and both requests below still run with it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	mHotelId = bundle.getLong("hotelId");
        	mHotelName = bundle.getString("hotelName");
        	TextView title = (TextView)findViewById(R.id.title);
        	title.setText(mHotelName);
        	mAddress.setText(bundle.getString("address"));
        }
        // The dimming window must exist before any popup shows; the dial popup's dismiss listener
        // only reads the field when it fires, so creating it after initPopupWindowDial works.
        intBackgroundPopupWindow();
        loadHotelDetail();
        loadRoomInfo();
	}
	
	private void intBackgroundPopupWindow() {
		// A full-screen layout (-1 is MATCH_PARENT) filled with black at alpha 153 of 255, roughly
		// 60 percent, shown under each bottom popup to dim the screen.
		LinearLayout mLayout = new LinearLayout(getApplication());
		mLayout.setBackgroundColor(Color.argb(153, 0, 0, 0));
		mBackgroundPopupWindow = new PopupWindow(mLayout, -1, -1);
		mBackgroundPopupWindow.setAnimationStyle(
				R.style.popwin_anim_style_bg);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			exit();
		} else if (id == R.id.hotel_detail_header_comment) {
			{
				Intent intent = new Intent(this, HotelCommentListActivity.class);
				intent.putExtra("hotelId", mHotelId);
				startActivity(intent);
				ViewUtils.setEnterTransition(this);
			}			
		} else if (id == R.id.hotel_detail_come_date) {
			Intent intent = new Intent(this, HotelCalendarActivity.class);
			// Arrival can be picked starting from today.
			Date startDate = DateUtil.getNow();
			intent.putExtra("startDate", startDate);
			startActivityForResult(intent, REQ_PICK_COME_DATE);
			ViewUtils.setEnterTransition(this);
		} else if (id == R.id.hotel_detail_leave_date) {
			Intent intent = new Intent(this, HotelCalendarActivity.class);
			// The calendar is given the day after the current arrival as its start date.
			Date endDate = DateUtil.addDays(mComeDate, 1);
			intent.putExtra("startDate", endDate);
			startActivityForResult(intent, REQ_PICK_LEAVE_DATE);
			ViewUtils.setEnterTransition(this);
		} else if (id == R.id.hotel_detail_book ||
				id == R.id.room_info_popup_book) {
			// A book tap from the room popup closes that popup first; its dismiss listener also
			// removes the dimming window.
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			// Long stays are not booked in the app: if calDayDiff reports 20 days or more, for
			// example a 25-day stay, the dimming window and the dial popup are shown instead,
			// recreating the dial popup if it is missing.
			if (DateUtil.calDayDiff(mComeDate, mLeaveDate) >= 20) {
				if (mPopupWindowDial == null) {
					initPopupWindowDial();
				}
				// The dimming window is shown first so the dial popup sits above it.
				mBackgroundPopupWindow.showAtLocation(findViewById(android.R.id.content),
						Gravity.BOTTOM, 0, 0);
				mPopupWindowDial.showAtLocation(findViewById(android.R.id.content),
						Gravity.BOTTOM, 0, 0);
			} else {
				Intent intent;
				// Signed-out users go to login with flags asking it to continue to the hotel
				// order; the same booking extras are attached to either intent.
				if (isLogin()) {
					intent = new Intent(this, HotelOrderActivity.class);
				} else {
					intent = new Intent(this, LoginActivity.class);
					intent.putExtra("to_order", true);
					intent.putExtra("hotelOrder", true);
				}
				// Only enabled book buttons get a RoomInfo tag; with no tag nothing starts. The
				// dates travel as Serializable Date extras.
				RoomInfo roomInfo = (RoomInfo) v.getTag();
				if (roomInfo != null) {
					intent.putExtra("hotelId", mHotelId);
					intent.putExtra("policyId", roomInfo.getPrice_policy_info().getPolicyId());
					intent.putExtra("roomTypeId", roomInfo.getRoomTypeId());
					intent.putExtra("hotelName", mHotelName);
					intent.putExtra("comeDate", mComeDate);
					intent.putExtra("leaveDate", mLeaveDate);
					intent.putExtra("policy", roomInfo.getPolicy());
					intent.putExtra("orderPrice", roomInfo.getOrder_price());
					intent.putExtra("avgPrice", roomInfo.getAvg_price());
					startActivity(intent);
					ViewUtils.setEnterTransition(this);
				}
			}
		} else if (id == R.id.hotel_detail_dial_popup_cancel) {
			if (mPopupWindowDial != null) {
				mPopupWindowDial.dismiss();
			}
		} else if (id == R.id.hotel_detail_dial_popup_dial) {
			// The dial popup's dismiss listener also hides the dimming window.
			if (mPopupWindowDial != null) {
				mPopupWindowDial.dismiss();
			}
			// ACTION_DIAL only opens the dialer with the number filled in, and only when the
			// device can call at all.
			if (DeviceUtil.canCall(this)) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
				startActivity(intent);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks change nothing; the calendar returns its choice as a Serializable Date
		// under the key date.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_PICK_COME_DATE && data != null) {
				mComeDate = (Date) data.getSerializableExtra("date");
				mBtnComeDate.setText(DateUtil.getDateString(mComeDate, mButtonDateFormat));
				// Keeps departure after arrival: when the new arrival is later than departure or
				// DateUtil.isSame reports the same day, departure moves to arrival plus one day,
				// so picking arrival on the current departure day pushes departure one day later.
				if (mComeDate.getTime() > mLeaveDate.getTime() ||
						DateUtil.isSame(mComeDate, mLeaveDate, Calendar.DAY_OF_YEAR)) {
					mLeaveDate = DateUtil.addDays(mComeDate, 1);
					mBtnLeaveDate.setText(DateUtil.getDateString(mLeaveDate, mButtonDateFormat));
				}
				// Rooms depend on both dates, so any change clears the list and requests again.
				reloadRoomInfo();
			} else if (requestCode == REQ_PICK_LEAVE_DATE && data != null) {
				// The departure pick is taken as returned; its lower bound comes only from the
				// start date handed to the calendar.
				mLeaveDate = (Date) data.getSerializableExtra("date");
				mBtnLeaveDate.setText(DateUtil.getDateString(mLeaveDate, mButtonDateFormat));
				reloadRoomInfo();
			}
		}
	}
	
	@Override
	protected void reloadData() {
		super.reloadData();
		hideRefreshView(mListView);
		loadHotelDetail();
		reloadRoomInfo();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				consumed = true;
			}
		}
		if (!consumed)
			consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}
	
	private void initHeader() {
		// Builds the list header: a promo pager for the hotel photos, its circle indicator, the
		// review summary, the address and the two date buttons, with the clickable ones wired to
		// this activity.
		View header = LayoutInflater.from(this).inflate(R.layout.list_header_hotel_detail, null);
		mPromoAdapter = new PromoBannerFragmentAdapter(getSupportFragmentManager());
		mPromoAdapter.setRadius(false);
		mPager = (ViewPager)header.findViewById(R.id.hotel_detail_header_pager);				
		ViewGroup.LayoutParams layoutParams = mPager.getLayoutParams();
		layoutParams.width = getResources().getDisplayMetrics().widthPixels;
		// Keeps the pager at a 2:1 shape across the screen width, e.g. 1080 px wide gives 540 px
		// tall.
		layoutParams.height = layoutParams.width / 2;
		mPager.setLayoutParams(layoutParams);
		mPager.setAdapter(mPromoAdapter);
		
		mIndicator = (CirclePageIndicator)header.findViewById(R.id.hotel_detail_header_indicator);
		mIndicator.setViewPager(mPager);
		header.findViewById(R.id.hotel_detail_header_comment).setOnClickListener(this);
		mComment = (TextView)header.findViewById(R.id.hotel_detail_header_comment);
		mAddress = (TextView)header.findViewById(R.id.hotel_detail_header_address);
		mBtnComeDate = (Button)header.findViewById(R.id.hotel_detail_come_date);
		mBtnComeDate.setText(DateUtil.getDateString(mComeDate, mButtonDateFormat));
		mBtnComeDate.setOnClickListener(this);
		mBtnLeaveDate = (Button)header.findViewById(R.id.hotel_detail_leave_date);
		mBtnLeaveDate.setText(DateUtil.getDateString(mLeaveDate, mButtonDateFormat));
		mBtnLeaveDate.setOnClickListener(this);
		mListView.addHeaderView(header);
	}
	
	private void initPopupWindowDial() {
		// Builds the bottom popup offering a phone call for long stays; outside touches dismiss
		// it, which needs the background drawable set below, and dismissal also hides the dimming
		// window.
		View view = LayoutInflater.from(this).inflate(R.layout.hotel_detail_dial_popup, null);
        mPopupWindowDial = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mPopupWindowDial.setAnimationStyle(R.style.down_popwin_anim_style);	        
        mPopupWindowDial.setOutsideTouchable(true);
        mPopupWindowDial.setBackgroundDrawable(new ColorDrawable(0));
        view.findViewById(R.id.hotel_detail_dial_popup_dial).setOnClickListener(this);
        view.findViewById(R.id.hotel_detail_dial_popup_cancel).setOnClickListener(this);
        mPopupWindowDial.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				mBackgroundPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * Fetches the hotel by id and fills the review summary and photo pager; on a network error the
	 * pager and its indicator are hidden.
	 */
	private void loadHotelDetail() {
		Params params = new Params(this);
		params.put("id", mHotelId);
		HTTPREQ.HOTEL_DETAIL.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
    		protected void onMBRequestSuccess(JSONObject response) {
    			super.onMBRequestSuccess(response);
    			// Responses that arrive after the activity is destroyed are dropped.
    			if (!isDestroy) {
        			MB.d("loge", "success, response: " + response.toString());
        			mHotelDetail = PojoParser.parseHotelDetail(response.toString());
        			CommentCount commentCount = mHotelDetail.getCommentCount();
        			// With no count or zero reviews a fixed text is shown, which also keeps the
        			// division below from dividing by zero.
        			if (commentCount == null || commentCount.getCommentTotal() == 0) {
        				mComment.setText("还没有评论");
        			} else {
        				// Good-review percentage, multiplied before the integer division so it is
        				// not cut to 0 first, e.g. 7 good of 9 gives 700 / 9 = 77.
        				int rate = (commentCount.getCommentGood() * 100 / commentCount.getCommentTotal());
        				mComment.setText(commentCount.getCommentTotal() + "条评论\n" + rate + "％好评率");
        			}
        			mPromoAdapter.setPomoData(mHotelDetail.convertToPromos());
    			}
    		}
    		
    		@Override
    		protected void onMBRequestFailure(JSONObject response) {
    			super.onMBRequestFailure(response);
    		}
    		
    		@Override
    		protected void onMBRequestError() {
    			super.onMBRequestError();
    			onNetworkError();
    			mPager.setVisibility(View.GONE);
    			((View) mIndicator).setVisibility(View.GONE);
    		}
    		
    		@Override
    		protected void onMBRequestFinish() {
    			super.onMBRequestFinish();
    		}
    	});
	}
	
	private void reloadRoomInfo() {
		// Resets the rows and the empty message and shows the list's loading state before asking
		// again; onMBRequestFinish ends that state.
		mNoRoomInfo.setVisibility(View.GONE);
		mAdapter.clear();
		mListView.startLoad();
		loadRoomInfo();
	}
	
	private void loadRoomInfo() {
		// Requests rooms for this hotel and stay; success appends rows, failure shows the no-room
		// text, and a network error shows the refresh view instead.
		Params params = new Params(this);
		params.put("hotel_id", mHotelId);
		params.put("come_date", DateUtil.getDateString(mComeDate, mArgumentDateFormat));
		params.put("leave_date", DateUtil.getDateString(mLeaveDate, mArgumentDateFormat));
		HTTPREQ.HOTEL_ROOM_INFO.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
    		protected void onMBRequestSuccess(JSONObject response) {
    			super.onMBRequestSuccess(response);
    			if (!isDestroy) {
        			MB.d("loge", "success, response: " + response.toString());
	    			List<RoomInfo> roomInfos = PojoParser.parseRoomInfo(response.toString());
	    			// Rows are appended, so date changes go through reloadRoomInfo, which clears
	    			// them first.
	    			mAdapter.addRoomInfos(roomInfos);
    			}
    		}
    		
    		@Override
    		protected void onMBRequestFailure(JSONObject response) {
    			super.onMBRequestFailure(response);
    			mNoRoomInfo.setVisibility(View.VISIBLE);
    		}
    		
    		@Override
    		protected void onMBRequestError() {
    			super.onMBRequestError();
    			mNoRoomInfo.setVisibility(View.GONE);
    			onNetworkError();
    			showRefreshView(mListView);
    		}
    		
    		@Override
    		protected void onMBRequestFinish() {
    			super.onMBRequestFinish();
    			// Ends the loading state started by reloadRoomInfo and removes the list footer.
    			mListView.completeLoad();
    			mListView.removeFooter();
    		}
    	});
	}
	
	private boolean isLogin() {
		return ProfileConstant.getInstance(this).getIsLogin();
	}

	/**
	 * Holds the room rows for the list and handles row taps; the list header shifts every tapped
	 * position by one.
	 */
	private class HotelDetailAdapter extends BaseAdapter implements OnItemClickListener {
		
		private List<RoomInfo> roomInfos = new ArrayList<RoomInfo>();
		
		@Override
		public int getCount() {
			return roomInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: the holder is built once per inflated view, and each field below
			// is rewritten on every bind so nothing from an earlier room shows.
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(HotelDetailActivity.this);
	            view = inflater.inflate(R.layout.list_item_hotel_detail, parent, false);
	            ViewHolder holder = new ViewHolder();
	            holder.img = (ImageView) view.findViewById(R.id.hotel_detail_img);
	            holder.roomType = (TextView) view.findViewById(R.id.hotel_detail_room_type);
	            holder.policy = (TextView) view.findViewById(R.id.hotel_detail_policy);
	            holder.price = (TextView) view.findViewById(R.id.hotel_detail_price);
	            holder.book = (Button) view.findViewById(R.id.hotel_detail_book);
	            view.setTag(holder);
	        }
			
			ViewHolder holder = (ViewHolder) view.getTag();
			RoomInfo roomInfo = roomInfos.get(position);
			
			String url = roomInfo.getPhotoUrl(RoomInfo.SizeCode.ImageSizeM);
			MB.d("loge", "position: " + position + "; room name: " + roomInfo.getRoomName() + "; photo url: " + url);
			// Clears a recycled row's old photo; rooms without a medium photo URL stay blank.
			holder.img.setImageBitmap(null);
			if (!TextUtils.isEmpty(url))
				loadPhoto(holder.img, url);
			
			holder.roomType.setText(roomInfo.getRoomName());
			holder.policy.setText(roomInfo.getBreakfast() + " " + roomInfo.getBed());
			
			// The whole price string, e.g. 298 plus the currency suffix, gets the medium text size
			// and orange colour; both spans cover index 0 to its length.
			String priceStr = roomInfo.getAvg_price() + "元";
			SpannableString spannableString = new SpannableString(priceStr);
			TextAppearanceSpan span = new TextAppearanceSpan(HotelDetailActivity.this, android.R.style.TextAppearance_Medium);
			spannableString.setSpan(span, 0, priceStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ForegroundColorSpan foreGroundSpan = new ForegroundColorSpan(mRes.getColor(R.color.orange));
			spannableString.setSpan(foreGroundSpan, 0, priceStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			holder.price.setText(spannableString);
			// Book button state: if the room's continuous-stay minimum exceeds the stay length,
			// e.g. 3 days required for a 2-day stay, it is grey with no listener; otherwise a
			// positive getRoomStatusTotal() gives the red button with the other label and no
			// listener, and only the remaining case gets the green button, the RoomInfo tag and
			// this activity as listener.
			Continuous continuous = roomInfo.getPrice_policy_info().getContinuous();
			int days = DateUtil.calDayDiff(mComeDate, mLeaveDate);
			if (continuous != null && continuous.getContinuousDays() > days) {
				holder.book.setBackgroundResource(R.drawable.bg_rounded_gray);
				holder.book.setText("预订");
				holder.book.setOnClickListener(null);
			} else {
				if (roomInfo.getPrice_policy_info().getRoomStatusTotal() > 0) {
					holder.book.setBackgroundResource(R.drawable.bg_rounded_red);
					holder.book.setText("满房");
					holder.book.setOnClickListener(null);
				} else {
					holder.book.setBackgroundResource(R.drawable.bg_rounded_green);
					holder.book.setText("预订");
					holder.book.setTag(roomInfo);
					holder.book.setOnClickListener(HotelDetailActivity.this);
				}
			}
			return view;
		}
		
		/**
		 * Appends and refreshes; the list is not cleared here.
		 */
		public void addRoomInfos(List<RoomInfo> roomInfos) {
			this.roomInfos.addAll(roomInfos);
			notifyDataSetChanged();
		}
		
		public void clear() {
			roomInfos.clear();
			notifyDataSetChanged();
		}
		
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
			// position 0 is the list header; ignore clicks outside the room rows
			if (position < 1 || position > roomInfos.size()) {
				return;
			}
			// Each tap builds a new popup and replaces mPopupWindow, which onClick and onKeyDown
			// read to dismiss it.
			LayoutInflater inflater = LayoutInflater.from(HotelDetailActivity.this);
	        View popupView = inflater.inflate(R.layout.hotel_detail_room_info_popup, null);
	        mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        mPopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);	        
	        mPopupWindow.setOutsideTouchable(true);
	        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
	        // Positions are offset by the header: position 1 maps to roomInfos index 0.
	        RoomInfo roomInfo = roomInfos.get(position - 1);
	        
	        //set img
	        String url = roomInfo.getPhotoUrl(RoomInfo.SizeCode.ImageSizeL);
	        ImageView img = (ImageView) popupView.findViewById(R.id.room_info_popup_img);
			ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
			// The photo uses the same 2:1 screen-width shape as the header pager; with no large
			// photo URL it is hidden.
			layoutParams.width = getResources().getDisplayMetrics().widthPixels;
			layoutParams.height = layoutParams.width / 2;
			img.setLayoutParams(layoutParams);
			if (!TextUtils.isEmpty(url)) {
				loadPhoto(img, url);
			} else {
				img.setVisibility(View.GONE);
			}
	            
	        //set room type
	        TextView type = (TextView) popupView.findViewById(R.id.room_info_popup_type);
	        type.setText(roomInfo.getRoomName());
	        
	        //set cancel
	        OnClickListener cancelListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			};
	        popupView.findViewById(R.id.room_info_popup_cancel).setOnClickListener(cancelListener);
	        popupView.findViewById(R.id.room_info_popup_cancel2).setOnClickListener(cancelListener);
	        
	        //set floor
	        TextView floor = (TextView) popupView.findViewById(R.id.room_info_popup_floor);
	        floor.setText(roomInfo.getFloor());
	        
	        //set breakfast
	        TextView breakfast = (TextView) popupView.findViewById(R.id.room_info_popup_breakfast);
	        breakfast.setText(roomInfo.getBreakfast());
	        
	        //set area
	        TextView area = (TextView) popupView.findViewById(R.id.room_info_popup_area);
	        area.setText(roomInfo.getArea());
	        
	        //set add bed
	        TextView addBed = (TextView) popupView.findViewById(R.id.room_info_popup_add_bed);
	        addBed.setText(roomInfo.getAllowAddBed());
	        
	        //set bed
	        TextView bed = (TextView) popupView.findViewById(R.id.room_info_popup_bed);
	        bed.setText(roomInfo.getBed());
	        
	        //set adsl
	        TextView adsl = (TextView) popupView.findViewById(R.id.room_info_popup_adsl);
	        adsl.setText(roomInfo.getAdsl());
	        
	        //set smoking
	        TextView noSmoking = (TextView) popupView.findViewById(R.id.room_info_popup_smoking);
	        noSmoking.setText(roomInfo.getNoSmoking());
	        
	        //set price
	        TextView price = (TextView) popupView.findViewById(R.id.room_info_popup_price);
	        price.setText("金额：" + roomInfo.getAvg_price() + "元");
	        
	        //set book
	        TextView book = (TextView) popupView.findViewById(R.id.room_info_popup_book);
	        // Same three book states as the row button, using colour resources instead of rounded
	        // drawables; the enabled one routes through onClick, which first dismisses this popup.
	        Continuous continuous = roomInfo.getPrice_policy_info().getContinuous();
			int days = DateUtil.calDayDiff(mComeDate, mLeaveDate);
			if (continuous != null && continuous.getContinuousDays() > days) {
				book.setBackgroundResource(R.color.gray);
				book.setText("预订");
				book.setOnClickListener(null);
			} else {
				if (roomInfo.getPrice_policy_info().getRoomStatusTotal() > 0) {
					book.setBackgroundResource(R.color.red);
					book.setText("满房");
					book.setOnClickListener(null);
				} else {
					book.setBackgroundResource(R.color.orange);
					book.setText("预订");
					book.setTag(roomInfo);
					book.setOnClickListener(HotelDetailActivity.this);
				}
			}
	        
	        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					mBackgroundPopupWindow.dismiss();
				}
			});
	        // Dimming window first so the room popup is drawn over it; dismissing the popup
	        // dismisses both.
	        mBackgroundPopupWindow.showAtLocation(findViewById(android.R.id.content),
	        		Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	        mPopupWindow.showAtLocation(findViewById(android.R.id.content),
	        		Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		
		/**
		 * Caches the row's child views in the view tag so getView avoids repeated findViewById
		 * calls.
		 */
		private class ViewHolder {
			public ImageView img;
			public TextView roomType;
			public TextView policy;
			public TextView price;
			public Button book;
		}
	}
}
