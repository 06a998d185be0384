/*
 * Loads one hotel order, identified by the serial id from the intent, and shows it as key/value
 * rows in three groups with buy and cancel buttons. loadDetail sends the request and, on success,
 * fillDetail builds the rows while mCurrentPayStatus and mEnableCancel are stored for onClick. A
 * failure with status 220 shows the reload view, whose click calls loadDetail again. Cancelling
 * either calls the service line or sends a cancel request, and a successful cancel broadcasts
 * ACTION_RELOAD_HOTEL_ORDER_LIST and closes the screen.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.HotelOrderDetail;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.util.BitmapUtil;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;

import org.json.JSONObject;

public class HotelOrderDetailActivity extends BannerActivity implements
		View.OnClickListener {

	public static final int MODE_NORMAL = 0;
	public static final int MODE_PAY = 1;

	private String mSerialId;
	private ViewGroup orderStatus;
	private ViewGroup ticketStatus;
	private ViewGroup personStatus;
	private View leftDot;
	private View rightDot;
	/**
	 * Copied from the loaded order; until a load succeeds both are 0, and onClick's cancel branch
	 * decides from them.
	 */
	private int mCurrentPayStatus;
	private boolean mUseWriteDb;
	private int mEnableCancel;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		Intent intent = getIntent();
		mSerialId = intent.getStringExtra("serial_id");
		// Defaults to false; when true, every detail request carries use_write_db=1.
		mUseWriteDb = intent.getBooleanExtra("write_db", false);
		setContentView(R.layout.order_detail_activity);
		setBannerTitle("订单详情");
		orderStatus = (ViewGroup) findViewById(R.id.orders_status);
		ticketStatus = (ViewGroup) findViewById(R.id.ticket_status);
		personStatus = (ViewGroup) findViewById(R.id.person_status);
		leftDot = findViewById(R.id.left_img);
		rightDot = findViewById(R.id.right_img);
		// mReloadBtn is inherited; here it is set up as the "still issuing" placeholder, hidden on
		// success and shown on status 220.
		mReloadBtn = findViewById(R.id.refresh_view);
		((ImageView) findViewById(R.id.refresh_img))
				.setImageResource(R.drawable.icon_no_hotel);
		((TextView) findViewById(R.id.refresh_title)).setText("正在出票中...");
		((TextView) findViewById(R.id.refresh_desc))
				.setText("稍等一下,再点击刷新下试试看..");
		mReloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadDetail();
			}
		});
		loadDetail();
		findViewById(R.id.help).setOnClickListener(this);
	}

	private void loadDetail() {
		Params params = new Params(HotelOrderDetailActivity.this);
		params.put("serial_id", mSerialId);
		if (mUseWriteDb) {
			params.put("use_write_db", "1");
		}
		showLoading();
		HTTPREQ.HOTEL_ORDER_DETAIL.execute("", params,
				new MBJsonHttpResponseHandler(this) {

					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						// Once the activity is destroyed, the reply is not applied to its views.
						if (isDestroy) {
							return;
						}
						mReloadBtn.setVisibility(View.GONE);
						HotelOrderDetail od = PojoParser
								.parseHotelOrderDetail(response.toString());
						dismissLoading();
						// A reply that does not parse leaves the detail area hidden.
						if (od != null) {
							mCurrentPayStatus = od.getStatus();
							mEnableCancel = od.getEnableCancel();
							findViewById(R.id.detail_wrap).setVisibility(
									View.VISIBLE);
							((TextView) findViewById(R.id.name)).setText(od
									.getHotelName());
							fillDetail(od);
						}
					}

					@Override
					protected void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
						dismissLoading();
						Status status = PojoParser.parseStatus(response
								.toString());
						// 220: order is still being issued, offer a manual reload
						if (status.getStatus() == 220) {
							mReloadBtn.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(HotelOrderDetailActivity.this,
									status.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected void onMBRequestFinish() {
						super.onMBRequestFinish();
						dismissLoading();
					}

				});

	}

	private void fillDetail(HotelOrderDetail od) {
		// Rows go into three groups: order amount, stay details, and contact person.
		orderStatus.addView(addRow("订单金额", od.getOrderAmount()));

		ticketStatus.addView(addRow("酒店地址", od.getHotelAddress()));
		ticketStatus.addView(addRow("酒店电话", od.getHotelTel()));
		ticketStatus.addView(addRow("预定房型", od.getRoomName()));
		// Keeps only the text before the first space of each check-in and check-out string, so a
		// date followed by a time shows just the date.
		ticketStatus.addView(addRow("入住时间", od.getCheckin().split(" ")[0] + " "
				+ od.getCheckout().split(" ")[0]));
		ticketStatus.addView(addRow("到店时间", od.getCheckin().split(" ")[0]
				+ " -  " + od.getArriveTime()));

		personStatus.addView(addRow("联系人", od.getBookingMan()));
		personStatus.addView(addRow("联系方式", od.getGuestMobile()));
		orderStatus.setVisibility(View.VISIBLE);
		ticketStatus.setVisibility(View.VISIBLE);
		personStatus.setVisibility(View.VISIBLE);
		// Tiles the dotted-line drawable across both divider images.
		BitmapUtil.repeater(leftDot, getResources().getDrawable(R.drawable.dot_line));
		BitmapUtil.repeater(rightDot, getResources().getDrawable(R.drawable.dot_line));

		setBuyAndCancel(od);
	}

	private View addRow(String key, String value) {
		// Each row is inflated without a parent and then added to its group by the caller.
		View v = getLayoutInflater().inflate(R.layout.order_item, null, false);
		((TextView) v.findViewById(R.id.order_key)).setText(key);
		((TextView) v.findViewById(R.id.order_value)).setText(value);
		return v;
	}

	private void setBuyAndCancel(HotelOrderDetail od) {
		final TextView buyBtn = (TextView) findViewById(R.id.buy);
		buyBtn.setOnClickListener(this);
		buyBtn.setText("继续预定");
		buyBtn.setVisibility(View.VISIBLE);
		// The buy button is always shown; the cancel button stays hidden when the order reports 0.
		if (od.getEnableCancel() == 0) {
			return;
		}
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.cancel).setVisibility(View.VISIBLE);
	}

	private void callTel() {
		// Opens the dialer prefilled with the service number, without placing the call, and only
		// when DeviceUtil.canCall allows it.
		if (DeviceUtil.canCall(this)) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:4000000000"));
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.cancel:
			// Orders that cannot be cancelled online are handled by phone
			if (mEnableCancel != 1
					|| (mCurrentPayStatus != 1 && mCurrentPayStatus != 0)) {
				callTel();
				break;
			}
			// Reached only when mEnableCancel is 1 and the status is 0 or 1; for example,
			// enableCancel 1 with status 3 goes to callTel instead.
			showLoading();
			Params params = new Params(HotelOrderDetailActivity.this);
			params.put("serial_id", mSerialId);
			// The cancel reason is always sent as type "1".
			params.put("cancel_reason_type", "1");
			HTTPREQ.CANCEL_HOTEL_ORDER.execute("", params,
					new MBJsonHttpResponseHandler(this) {

						@Override
						protected void onMBRequestSuccess(JSONObject response) {
							super.onMBRequestSuccess(response);
							if (isDestroy) {
								return;
							}
							dismissLoading();
							// The broadcast lets listening order lists reload before this screen
							// exits.
							sendBroadcast(new Intent(
									"ACTION_RELOAD_HOTEL_ORDER_LIST"));
							exit();
						}

					});

			break;
		case R.id.buy:
			Intent intent = new Intent(HotelOrderDetailActivity.this,
					MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and removes the activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.help:
			callTel();
			break;

		default:
			break;
		}
	}
}
