/*
 * Shows one order fetched from the server by the serial id passed in the intent, and offers
 * actions that depend on that order's state. onCreate reads the extras and schedules loadDetail. A
 * successful response stores the pay status, order status and cancel flag in fields. fillDetail
 * then adds label/value rows to three sections, and setBuyAndCancel picks the buy button's text
 * and handler from those fields. onClick handles the help, cancel and buy taps: cancelling sends
 * the cancel request and broadcasts a list reload, paying fetches a payment URL and opens it in
 * WebViewActivity, and help opens the dialer.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.OrderDetail;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.util.BitmapUtil;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.widget.MBDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class OrderDetailActivity extends BannerActivity implements View.OnClickListener {

    private ViewGroup orderStatus;
    private ViewGroup ticketStatus;
    private ViewGroup personStatus;
    private String mSerialId;
    /**
     * A value of 1 lets the cancel tap send the cancel request from the app; any other value makes
     * the same tap offer a phone call instead.
     */
    private int mEnableCancel;
    private View leftDot;
    private View rightDot;
    /**
     * Maps order status codes to the label shown in the status row. Codes missing from it are
     * shown with the code-0 label, and fillDetail then resets mOrderStatus to 0.
     */
    private HashMap<Integer, String> orderMap;
    /**
     * Order status code from the last detail response, possibly reset to 0 by fillDetail. It
     * drives the buy button's state and whether the cancel button is shown.
     */
    private int mOrderStatus;
    /**
     * A value of 0 selects the pay-on-site label and makes the buy button a continue-buying link,
     * whatever the order status is.
     */
    private int mPayStatus;
    /**
     * When true, every detail request adds use_write_db=1.
     */
    private boolean mUseWriteDb;


    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        Intent intent = getIntent();
        // The same serial id is sent with every detail, pay and cancel request this screen makes.
        mSerialId = intent.getStringExtra("serial_id");
        mUseWriteDb = intent.getBooleanExtra("write_db", false);
        initOrderMap();
        setContentView(R.layout.order_detail_activity);
        setBannerTitle("订单详情");
        orderStatus = (ViewGroup)findViewById(R.id.orders_status);
        ticketStatus = (ViewGroup) findViewById(R.id.ticket_status);
        personStatus = (ViewGroup) findViewById(R.id.person_status);
        leftDot = findViewById(R.id.left_img);
        rightDot = findViewById(R.id.right_img);
        // Holds the refresh view, which is shown when the detail request fails with status 220;
        // tapping it runs loadDetail again.
        mReloadBtn = findViewById(R.id.refresh_view);
        ((ImageView)findViewById(R.id.refresh_img)).setImageResource(R.drawable.icon_no_ticket);
        ((TextView) findViewById(R.id.refresh_title)).setText("正在出票中...");
        ((TextView) findViewById(R.id.refresh_desc)).setText("稍等一下,再点击刷新下试试看..");
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDetail();
            }
        });
        // The first load runs 400 ms (200 * 2) after onCreate, through a Handler bound to the main
        // thread's looper, rather than inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDetail();
            }
        }, 200 * 2);
        findViewById(R.id.help).setOnClickListener(this);
    }

    /**
     * Must run before fillDetail reads the map; onCreate calls it before any load is scheduled.
     */
    private void initOrderMap() {
        orderMap = new HashMap<Integer, String>();
        orderMap.put(0, "未知");
        orderMap.put(1, "待游玩");
        orderMap.put(2, "已取消");
        orderMap.put(3, "已游玩");
        orderMap.put(4, "未游玩");
        orderMap.put(7, "出票中");
        orderMap.put(8, "取消订单中");
        orderMap.put(9, "待支付");
        orderMap.put(10, "支付处理中");
    }

    /**
     * Each call shows the loading indicator. The finish callback dismisses it, and the success and
     * failure paths dismiss it too. The isDestroy checks keep the success and failure paths from
     * touching views once the activity is destroyed.
     */
    private void loadDetail() {
        Params params = new Params(this);
        params.put("serial_id", mSerialId);
        if (mUseWriteDb) params.put("use_write_db", "1");
        showLoading();
        HTTPREQ.ORDER_NEW_DETAIL.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                if (!isDestroy) {
                    dismissLoading();
                    // Made visible before parsing, so the wrap shows even when parsing returns
                    // null and no rows are filled.
                    findViewById(R.id.detail_wrap).setVisibility(View.VISIBLE);
                    OrderDetail od = PojoParser.parseOrderDetail(response.toString());
                    // On null the fields keep their earlier values and no rows are added.
                    if (od != null) {
                        mPayStatus = od.getPayStatus();
                        mOrderStatus = od.getOrderStatus();
                        mEnableCancel = od.getEnableCancel();
                        ((TextView) findViewById(R.id.name)).setText(od.getSceneryName());
                        fillDetail(od);
                    }
                }
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                if (!isDestroy) {
                    Status status = PojoParser.parseStatus(response.toString());
                    // 状态220时显示刷新视图
                    if (status.getStatus() == 220) {
                        mReloadBtn.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(OrderDetailActivity.this, status.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                    dismissLoading();
                }
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                dismissLoading();
            }
        });
    }

    /**
     * Rows are appended, not replaced, which is why the retry button clears the sections before
     * reloading. Example: a status code of 5 is not in orderMap, so the row shows the code-0 label
     * and mOrderStatus becomes 0. With a nonzero pay status, setBuyAndCancel then falls through to
     * the retry branch.
     */
    private void fillDetail(OrderDetail od) {
        String state = orderMap.get(od.getOrderStatus());
        if (null == state) {
            state = "未知";
            mOrderStatus = 0;
        }
        orderStatus.addView(addRow("订单编号",od.getSerialId()));
        orderStatus.addView(addRow("订单状态",state));
        // Keeps only the text before the first space, for example the date part of a date-and-time
        // value; a value with no space is shown whole.
        orderStatus.addView(addRow("下单日期",od.getCreateDate().split(" ")[0]));
        orderStatus.addView(addRow("订单金额", String.valueOf(od.getTicketPrice())));
        // Pay status 0 shows the pay-on-site label; any other value shows online payment.
        orderStatus.addView(addRow("支付方式", od.getPayStatus() == 0 ? "景点支付" : "在线支付"));
        ticketStatus.addView(addRow("门票类型", od.getTicketName()));
        ticketStatus.addView(addRow("门票数量", String.valueOf(od.getTicketQuantity())));
        ticketStatus.addView(addRow("游玩时间", od.getTravelDate().split(" ")[0]));
        ticketStatus.addView(addRow("取票地址", "票务中心网络窗口"));
        ticketStatus.addView(addRow("景点地址", od.getSceneryAddress()));
        personStatus.addView(addRow("取票人", od.getBookingMan()));
        personStatus.addView(addRow("联系方式",od.getBookingMobile()));
        orderStatus.setVisibility(View.VISIBLE);
        ticketStatus.setVisibility(View.VISIBLE);
        personStatus.setVisibility(View.VISIBLE);
        BitmapUtil.repeater(leftDot, getResources().getDrawable(R.drawable.dot_line));
        BitmapUtil.repeater(rightDot, getResources().getDrawable(R.drawable.dot_line));
        // Must come after the success callback has set mPayStatus and mOrderStatus, because the
        // button state is read from those fields.
        setBuyAndCancel();
    }


    private View addRow(String key, String value) {
        View v = getLayoutInflater().inflate(R.layout.order_item, null, false);
        ((TextView) v.findViewById(R.id.order_key)).setText(key);
        ((TextView) v.findViewById(R.id.order_value)).setText(value);
        return v;
    }

    /**
     * The conditions are checked in order, so pay status 0 wins over every later check. For
     * example, pay status 0 with order status 9 shows continue-buying, not complete-payment.
     * Statuses 1 to 4 also continue buying, 9 enables payment, and 7, 8 and 10 show their state
     * disabled. Anything else, including 0 after fillDetail's reset, becomes a retry button.
     */
    private void setBuyAndCancel() {
        TextView buyBtn = (TextView) findViewById(R.id.buy);
        // Reset to the activity's onClick on every call, which replaces any retry listener an
        // earlier load set in the else branch.
        buyBtn.setOnClickListener(this);
        buyBtn.setVisibility(View.VISIBLE);
        if (mPayStatus == 0 || mOrderStatus == 1 || mOrderStatus == 2 || mOrderStatus == 3 || mOrderStatus == 4) {
            buyBtn.setText("继续购买");
            buyBtn.setEnabled(true);
        } else if (mOrderStatus == 9) {
            buyBtn.setText("完成支付");
            buyBtn.setEnabled(true);
        } else if (mOrderStatus == 7) {
            buyBtn.setText("出票中");
            buyBtn.setEnabled(false);
        } else if (mOrderStatus == 8) {
            buyBtn.setText("取消订单中");
            buyBtn.setEnabled(false);
        } else if (mOrderStatus == 10) {
            buyBtn.setText("支付处理中");
            buyBtn.setEnabled(false);
        } else {
            buyBtn.setText("请刷新重试");
            // Clears all three sections before reloading, because fillDetail appends rows.
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderStatus.removeAllViews();
                    personStatus.removeAllViews();
                    ticketStatus.removeAllViews();
                    loadDetail();
                }
            });
            buyBtn.setEnabled(true);
        }
        // Cancel is offered only for status 1. onClick then uses mEnableCancel to choose between
        // the in-app request and the phone dialog.
        if (mOrderStatus == 1) {
            findViewById(R.id.cancel).setOnClickListener(this);
            findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cancel).setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server for a payment page for this order and, on success, opens the parsed
     * alipay_url in WebViewActivity with a banner and title. A null parse result does nothing. The
     * loading indicator is dismissed in finish.
     */
    private void payOrder() {
        Params params = new Params(this);
        params.put("serial_id", mSerialId);
        showLoading();
        HTTPREQ.ORDER_PAY_URL.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                if (!isDestroy) {
                    OrderDetail od = PojoParser.parseOrderDetail(response.toString());
                    if (od == null) return;
                    Intent webIntent = new Intent(OrderDetailActivity.this, WebViewActivity.class);
                    webIntent.putExtra("url", od.alipay_url);
                    webIntent.putExtra("title", "完成支付");
                    webIntent.putExtra("showBanner", true);
                    startActivity(webIntent);
                }
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                Status status = PojoParser.parseStatus(response.toString());
                Toast.makeText(OrderDetailActivity.this, status.getMsg(), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                OrderDetailActivity.this.onNetworkError();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                dismissLoading();
            }
        });
    }


    /**
     * Opens the dialer with a fixed service number only when DeviceUtil.canCall allows it;
     * otherwise the tap does nothing.
     */
    private void callTel() {
        if (DeviceUtil.canCall(OrderDetailActivity.this)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:4000000000"));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.help:
                callTel();
                break;
            case R.id.cancel:
                // On success this dismisses loading, broadcasts the reload action that
                // OrderListFragment registers for, and exits. Only the success callback is
                // overridden here.
                if (mEnableCancel == 1) {
                    showLoading();
                    Params params = new Params(OrderDetailActivity.this);
                    params.put("serial_id", mSerialId);
                    params.put("cancel_reason_type", "1");
                    HTTPREQ.CANCEL_ORDER.execute("", params, new MBJsonHttpResponseHandler(OrderDetailActivity.this) {
                        @Override
                        protected void onMBRequestSuccess(JSONObject response) {
                            super.onMBRequestSuccess(response);
                            if (!isDestroy) {
                                dismissLoading();
                                sendBroadcast(new Intent("ACTION_RELOAD_SIGHT_ORDER_LIST"));
                                exit();
                            }
                        }
                    });
                } else {
                    final MBDialog dialog = new MBDialog(OrderDetailActivity.this);
                    // The width is four fifths of the screen width, for example 864 px on a 1080
                    // px wide display.
                    dialog.setDialogSize(getResources().getDisplayMetrics().widthPixels*4/5, -2)
                        .setMessage("您需要拨打客服电话来取消订单，是否拨打?")
                        .setPositiveButton("是", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callTel();
                            }
                        })
                        .setNegativeButton("否", null)
                        .show();
                }
                break;

            case R.id.buy:
                // Status 9 starts payment. Every other tap returns to MainActivity, and
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in
                // the task.
                if (mOrderStatus == 9) {
                    payOrder();
                } else {
                    Intent intent = new Intent(OrderDetailActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
        }
    }

}
