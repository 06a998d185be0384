/*
 * Collects the rooms count, the latest arrival time and the contact for one booking, with the
 * dates, prices, policies and ids read once from the launching intent. Each pick of rooms or
 * arrival time goes through refresh, which asks guarantee() for the amount; guarantee() runs one
 * DanBao check per policy and returns either -1 or an amount. On submit, after the contact passes
 * validation, guarantee() is asked again and chooses the path: a non-negative amount sends the
 * bundled order to CreditCardActivity, otherwise the order is posted as HOTEL_SUBMIT and the
 * success screen opens with the returned serial id. One lazily built popup serves both pickers,
 * and mPicking tells onItemClick which field the tap fills.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.DanBao;
import com.lorvenia.crazysight.model.HotelStatus;
import com.lorvenia.crazysight.model.RoomInfo;
import com.lorvenia.crazysight.model.Submit;
import com.lorvenia.crazysight.util.DateUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ValidateUtil;
import com.lorvenia.crazysight.widget.ProgressFragment;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Desc: 酒店订单填写activity. Takes the rooms count, the latest arrival time and the contact for
 * one room type chosen in HotelDetailActivity, then either posts the booking itself or, when the
 * room's policy asks for a guarantee, hands it to CreditCardActivity.
 */
public class HotelOrderActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Used by both date conversions in onCreate.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    // Latest arrival times offered; the hour is what the guarantee rules compare.
    private static final String[] ARRIVE_TIMES = { "18:00", "20:00", "22:00", "23:59" };
    /**
     * Size of the rooms picker: list position p means p + 1 rooms, so positions 0 to 9 give 1 to
     * 10.
     */
    private static final int MAX_ROOMS = 10;

    private String mComeDate;
    private String mLeaveDate;
    private Date mCome;
    private ArrayList<RoomInfo.Policy> mPolicy;
    /**
     * Both prices default to 0 when the intent lacks them, and every total shown or sent is then
     * 0.
     */
    private int mOrderPrice;
    private int mAvgPrice;
    /**
     * The defaults, one room and the earliest arrival time, hold until the user picks; refresh
     * reads both.
     */
    private int mRooms = 1;
    /**
     * Index into ARRIVE_TIMES; it stays in range because onItemClick sets it from a list built
     * from that array.
     */
    private int mArriveIndex = 0;

    private TextView mRoomNumber;
    private TextView mArriveTime;
    private TextView mAmount;
    private TextView mSecondAmount;
    private EditText mName;
    private EditText mMobile;

    /**
     * Null until the first showPopup, then reused for every later pick.
     */
    private PopupWindow mPopupWindow;
    private TextView mPopupTitle;
    private ListView mPopupList;
    // Which field the popup is choosing for: R.id.room_number or R.id.hotel_order_arrive_time.
    private int mPicking;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotel_order_activity);

        ((TextView) findViewById(R.id.title)).setText("填写订单");
        findViewById(R.id.back).setOnClickListener(this);
        Intent intent = getIntent();
        // Dates come as Date extras (HotelDetailActivity, or forwarded by LoginActivity) and leave
        // as yyyy-MM-dd strings, the form CreditCardActivity and the server read.
        mCome = (Date) intent.getSerializableExtra("comeDate");
        Date leave = (Date) intent.getSerializableExtra("leaveDate");
        mComeDate = DateUtil.getDateString(mCome, DATE_FORMAT);
        mLeaveDate = DateUtil.getDateString(leave, DATE_FORMAT);
        // RoomInfo.getPolicy() gives null for a room without policies: no guarantee then.
        mPolicy = (ArrayList<RoomInfo.Policy>) intent.getSerializableExtra("policy");
        // orderPrice is the whole stay for one room, avgPrice one night of it.
        mOrderPrice = intent.getIntExtra("orderPrice", 0);
        mAvgPrice = intent.getIntExtra("avgPrice", 0);

        ((TextView) findViewById(R.id.hotel_order_hotel_name)).setText(intent.getStringExtra("hotelName"));
        ((TextView) findViewById(R.id.hotel_order_come_date)).setText(mComeDate);
        ((TextView) findViewById(R.id.hotel_order_leave_date)).setText(mLeaveDate);
        ((TextView) findViewById(R.id.hotel_order_days)).setText("共" + DateUtil.calDayDiff(mCome, leave) + "晚");

        mRoomNumber = (TextView) findViewById(R.id.room_number);
        mRoomNumber.setOnClickListener(this);
        mArriveTime = (TextView) findViewById(R.id.hotel_order_arrive_time);
        mArriveTime.setOnClickListener(this);
        mName = (EditText) findViewById(R.id.hotel_order_name);
        // Pre-filled from the contact saved on the last submit tap that passed validation.
        mName.setText(mProfileConstant.getUsername());
        mMobile = (EditText) findViewById(R.id.hotel_order_mobile);
        mMobile.setText(mProfileConstant.getMobile());
        mAmount = (TextView) findViewById(R.id.hotel_order_amount);
        mSecondAmount = (TextView) findViewById(R.id.hotel_order_second_amount);

        // The policies' own descriptions tell the user when a guarantee applies.
        StringBuilder hint = new StringBuilder();
        // Empty descriptions are skipped and the rest joined by newlines, so descriptions A and B
        // give "A\nB" with no blank lines.
        if (mPolicy != null) {
            for (RoomInfo.Policy policy : mPolicy) {
                if (!TextUtils.isEmpty(policy.getDescription())) {
                    hint.append(hint.length() > 0 ? "\n" : "").append(policy.getDescription());
                }
            }
        }
        // Shown only when at least one description was found; otherwise the view is left as the
        // layout sets it.
        if (hint.length() > 0) {
            TextView hintView = (TextView) findViewById(R.id.hotel_order_hint);
            hintView.setText(hint);
            hintView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.hotel_order_submit).setOnClickListener(this);
        // Fills the pickers and amounts for the defaults before the user touches anything.
        refresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            exit();
        } else if (id == R.id.room_number || id == R.id.hotel_order_arrive_time) {
            // Both pickers share one popup; the view id decides which list it shows.
            showPopup(id);
        } else if (id == R.id.hotel_order_submit) {
            String name = mName.getText().toString().trim();
            String mobile = mMobile.getText().toString().trim();
            // The name is checked first, so only the first problem is toasted and nothing is saved
            // or sent.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, "名字不能为空", Toast.LENGTH_LONG).show();
            } else if (!ValidateUtil.validateNumber(mobile)) {
                Toast.makeText(this, "手机号码填写错误", Toast.LENGTH_LONG).show();
            } else {
                // As in OrderActivity, a valid contact is kept to pre-fill the next order.
                mProfileConstant.setUsername(name);
                mProfileConstant.setMobile(mobile);
                submit(name, mobile);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mPicking was set by the showPopup that opened this list, so the position maps to a rooms
        // count (position + 1) or to an arrival index.
        if (mPicking == R.id.room_number) {
            mRooms = position + 1;
        } else {
            mArriveIndex = position;
        }
        // Refreshing before dismissing keeps the amounts in step with the pick: position 2 in the
        // rooms list gives 3 rooms and a total of orderPrice * 3.
        refresh();
        mPopupWindow.dismiss();
    }

    /**
     * Shows the chosen rooms and arrival time with the order total and, when the policy asks for
     * one, the guarantee amount.
     */
    private void refresh() {
        mRoomNumber.setText(mRooms + "间");
        mArriveTime.setText(ARRIVE_TIMES[mArriveIndex] + "之前");
        // For example an orderPrice of 600 with 2 rooms shows 1200.
        mAmount.setText("订单总额：" + mOrderPrice * mRooms + "元");
        int guarantee = guarantee();
        // Only -1 hides the line; a computed amount of 0 would still be shown.
        if (guarantee < 0) {
            mSecondAmount.setVisibility(View.GONE);
        } else {
            mSecondAmount.setText("需信用卡担保：" + guarantee + "元");
            mSecondAmount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The amount to guarantee for the chosen arrival time and rooms, or -1 when no policy asks for
     * a guarantee: the whole order when one asks for the full amount, else every room's first
     * night.
     */
    private int guarantee() {
        boolean need = false;
        boolean quanE = false;
        if (mPolicy != null) {
            // The hour is the first two characters of the chosen time: 22 for 22:00, 23 for 23:59.
            int hour = Integer.parseInt(ARRIVE_TIMES[mArriveIndex].substring(0, 2));
            for (RoomInfo.Policy policy : mPolicy) {
                // Each policy is checked against the arrival date, hour and rooms; one policy
                // needing a guarantee makes it needed, and one asking for the full amount makes it
                // full.
                DanBao danBao = new DanBao(policy, mCome);
                danBao.cal(hour, mRooms);
                need |= danBao.isNeedDanBao();
                quanE |= danBao.isNeedQuanE();
            }
        }
        if (!need) {
            return -1;
        }
        // With avgPrice 300, orderPrice 900 and 2 rooms this gives 600 for the first nights, or
        // 1800 when the full amount is asked.
        return (quanE ? mOrderPrice : mAvgPrice) * mRooms;
    }

    private void submit(String name, String mobile) {
        // The launching intent still carries the ids; any that are missing are sent as 0.
        Intent intent = getIntent();
        // The extras CreditCardActivity reads, which are also the booking's HOTEL_SUBMIT params.
        Bundle order = new Bundle();
        order.putLong("hotelId", intent.getLongExtra("hotelId", 0));
        order.putString("hotelName", intent.getStringExtra("hotelName"));
        order.putLong("roomTypeId", intent.getLongExtra("roomTypeId", 0));
        order.putLong("policyId", intent.getLongExtra("policyId", 0));
        order.putString("comeDate", mComeDate);
        order.putString("leaveDate", mLeaveDate);
        order.putInt("rooms", mRooms);
        order.putString("contactName", name);
        order.putString("contactMobile", mobile);
        order.putString("arriveTime", ARRIVE_TIMES[mArriveIndex]);

        // Computed again rather than cached; for the same picks it matches what refresh showed.
        int guarantee = guarantee();
        if (guarantee >= 0) {
            // On this path price holds the guarantee amount, not the order total.
            order.putString("price", String.valueOf(guarantee));
            Intent cardIntent = new Intent(this, CreditCardActivity.class);
            cardIntent.putExtras(order);
            startActivity(cardIntent);
            // Nothing is posted here; CreditCardActivity receives every key of the order bundle.
            return;
        }
        // Without a guarantee price is the whole order, for example 900 * 2 rooms = 1800.
        order.putString("price", String.valueOf(mOrderPrice * mRooms));
        Params params = new Params(this);
        // Every bundle entry becomes a string param, so ints and longs go as their decimal text
        // under the same keys the card path uses.
        for (String key : order.keySet()) {
            params.put(key, String.valueOf(order.get(key)));
        }

        // The progress dialog stays up while the request runs and is closed only in
        // onMBRequestFinish.
        final ProgressFragment pf = ProgressFragment.newInstance();
        pf.show(getSupportFragmentManager(), "hotelOrder");
        HTTPREQ.HOTEL_SUBMIT.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                // A response that arrives after the screen is destroyed does not open the success
                // screen.
                if (isDestroy) {
                    return;
                }
                Submit result = PojoParser.parseSubmit(response.toString());
                Intent successIntent = new Intent(HotelOrderActivity.this, HotelOrderSuccessActivity.class);
                successIntent.putExtra("serial_id", result.result.serial_id);
                startActivity(successIntent);
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // The failure response's append info, when not empty, is the message shown;
                // otherwise a generic failure text.
                HotelStatus status = PojoParser.parseHotelStatus(response.toString());
                String append = status.getAppend_info();
                Toast.makeText(HotelOrderActivity.this, TextUtils.isEmpty(append) ? "提交订单失败" : append,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                pf.dismiss();
            }
        });
    }

    /**
     * One full-screen popup lists either the rooms counts (1 to MAX_ROOMS) or the arrival times;
     * the dimmed area above the list closes it.
     */
    private void showPopup(int picking) {
        if (mPopupWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.hotel_order_popup, null, false);
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setAnimationStyle(R.style.popupAnimation);
            // Focusable, so the window takes key focus and the back key can close it.
            mPopupWindow.setFocusable(true);
            contentView.findViewById(R.id.hotel_order_popup_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
            mPopupTitle = (TextView) contentView.findViewById(R.id.hotel_order_popup_time);
            mPopupList = (ListView) contentView.findViewById(R.id.hotel_order_popup_list);
            mPopupList.setOnItemClickListener(this);
        }
        // Recorded before the list appears so onItemClick knows which field a tapped position
        // belongs to.
        mPicking = picking;
        String[] items;
        if (picking == R.id.room_number) {
            mPopupTitle.setText("选择房间数");
            // Entries run from 1 to MAX_ROOMS, so position i stands for i + 1 rooms.
            items = new String[MAX_ROOMS];
            for (int i = 0; i < MAX_ROOMS; i++) {
                items[i] = (i + 1) + "间";
            }
        } else {
            mPopupTitle.setText("选择最晚到店时间");
            items = new String[ARRIVE_TIMES.length];
            for (int i = 0; i < ARRIVE_TIMES.length; i++) {
                items[i] = ARRIVE_TIMES[i] + "之前";
            }
        }
        // A new adapter on each call replaces the other picker's items.
        mPopupList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_hotel_order_popup, items));
        // Anchored to the content root at the bottom with no offset; being full-screen, it covers
        // the whole screen.
        mPopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
    }
}
