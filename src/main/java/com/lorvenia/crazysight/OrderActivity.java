/*
 * Builds an order form for one ticket policy passed in through the launching Intent. The user
 * picks a travel date in CalendarActivity, fills in booker details and per-ticket guest details,
 * and submits. onCreate reads the policy into mP, sets labels and entry tips from its pay mode,
 * and inserts an OrderTicketView into the ticket container. On submit, getOrderParams collects
 * view text into Params, adds guest JSON when the policy needs real names, validates, and saves
 * the profile. The success callback then opens either a confirmation screen or a payment web page,
 * depending on pay mode. onActivityResult writes a chosen date or contact name back into the form.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.AppendInfo;
import com.lorvenia.crazysight.model.SightDetailTicket;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.model.Submit;
import com.lorvenia.crazysight.util.ConfigUtil;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ValidateUtil;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.OrderTicketView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc: 订单填写activity
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell a date result from a contact-name result.
     */
    private static final int REQUEST_CALENDAR = 0;
    private static final int REQUEST_CONTACT = 1;
    // pay on site
    private static final int PMODE_FLASH = 0;
    // pay online
    private static final int PMODE_WAP = 1;

    /**
     * Is -1 when the launching Intent has no "scenery_id" extra; it is sent as scenery_id.
     */
    private long mSceneryId;
    private String mSceneryName;
    /**
     * Shows the chosen date as yyyy-MM-dd; getOrderParams reads it back by the same id R.id.date
     * as travel_date.
     */
    private TextView mDateView;
    /**
     * mMode shows the policy remark, and mShowDetail is the link that expands it to full length.
     */
    private TextView mMode, mShowDetail;


    /**
     * Ticket policy read from the "p" extra; its fields are read directly in onCreate, so the
     * extra must be present. It decides pay mode, real-name guests and whether an ID card or email
     * is required, and it is passed on to CalendarActivity.
     */
    private SightDetailTicket.P mP;
    private SightDetailTicket.Ahead mAhead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity);

        ((TextView) findViewById(R.id.title)).setText("填写订单");
        findViewById(R.id.fav).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);
        mDateView = (TextView) findViewById(R.id.date);
        Intent intent = getIntent();
        mP = (SightDetailTicket.P) intent.getSerializableExtra("p");
        mAhead = (SightDetailTicket.Ahead) intent.getSerializableExtra("ahead");
        mSceneryId = intent.getLongExtra("scenery_id", -1);
        mSceneryName = intent.getStringExtra("scenery_name");

        // Built with the policy and the order_price label; its rows under ticket_container are
        // what addGuests and the contact result look up later.
        OrderTicketView ticketView = new OrderTicketView(this, mP, (TextView) findViewById(R.id.order_price));
        ViewGroup ticketWrapper = (ViewGroup) findViewById(R.id.ticket_container);
        ticketWrapper.addView(ticketView);


        TextView payMethod = (TextView) findViewById(R.id.pay_method);
        // Any pay mode other than pay on site is shown as online payment.
        payMethod.setText(mP.pMode == PMODE_FLASH ? "现场支付" : "在线支付");
        TextView ticketName = (TextView) findViewById(R.id.ticket_name);
        ticketName.setText(mP.policyName);
        mMode = (TextView) findViewById(R.id.ticket_mode);
        mShowDetail = (TextView) findViewById(R.id.ticket_show_detail);
        mShowDetail.setOnClickListener(this);
        String remark = mP.remark;
        // An empty remark hides both views; a remark shorter than 50 characters shows without the
        // expand link, e.g. 30 characters leaves mMode visible and mShowDetail gone.
        if (TextUtils.isEmpty(remark)) {
            mMode.setVisibility(View.GONE);
            mShowDetail.setVisibility(View.GONE);
        } else {
            mMode.setText(remark);
            if (remark.length() < 50) {
                mShowDetail.setVisibility(View.GONE);
            }
        }
        String gmode = mP.gMode;
        TextView viewTips = (TextView) findViewById(R.id.view_tips);
        String tips;
        // Pay on site and pay online differ in the entry tips and in the submit button's label.
        if (mP.pMode == PMODE_FLASH) {
            tips = "入园说明：提交订单后您将收到确认短信，凭此短信直接到同程指定的售票口按照优惠价付款取票";
            ((TextView) findViewById(R.id.submit)).setText("提交订单");
        } else {
            tips = "入园说明：提交订单后您需要在支付宝页面进行在线付款，付款成功后将收到入园说明短信，根据短信说明入园即可";
            ((TextView) findViewById(R.id.submit)).setText("在线支付");
        }
        // When gMode is set, it is appended as a pickup-location line under the tips.
        if (TextUtils.isEmpty(gmode)) {
            viewTips.setText(tips);
        } else {
            viewTips.setText(tips + "\n" + "取票地点：" + gmode);
        }

        findViewById(R.id.row_date_picker).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Handles four ids: back, the date row, submit and the remark expand link.
        int id = v.getId();
        if (id == R.id.back) {
            exit();
        } else if (id == R.id.row_date_picker) {
            MobclickAgent.onEvent(this, "ticket_order_cal");
            Intent intent = new Intent(this, CalendarActivity.class);
            intent.putExtra("p", mP);
            // The picked date comes back in onActivityResult under REQUEST_CALENDAR.
            startActivityForResult(intent, REQUEST_CALENDAR);
            ViewUtils.setEnterTransition(this);
        } else if (id == R.id.submit) {
            // A null result means a check failed and its toast is already shown, so no loading
            // indicator starts and nothing is sent.
            final Params params = getOrderParams();
            if (params != null) {
                showLoading();
                // Client fields are added after validation, so they play no part in the checks;
                // scenery_name is put again with the same value.
                params.put("client_type", "android");
                params.put("client_version", ConfigUtil.getVersionName(this));
                params.put("channel", ConfigUtil.getChannel(OrderActivity.this));
                params.put("scenery_name", mSceneryName);
                params.put("ticket_price", mP.tcPrice);
                // Only online payment sends wap_pay=1, and each mode logs its own analytics event.
                if (mP.pMode == PMODE_WAP) {
                    params.put("wap_pay", 1);
                    MobclickAgent.onEvent(this, "ticket_order_pay_submit");
                } else {
                    MobclickAgent.onEvent(this, "ticket_order_submit");
                }
                HTTPREQ.SUBMIT_SIGHT_ORDER.execute("", params, new MBJsonHttpResponseHandler(this) {
                    @Override
                    protected void onMBRequestSuccess(JSONObject json) {
                        super.onMBRequestSuccess(json);
                        // The response can arrive after the activity is destroyed; this check
                        // returns early so no screen is started from a dead activity.
                        if (isDestroy) {
                            return;
                        }
                        MobclickAgent.onEvent(OrderActivity.this, "ticket_order_submit_success");
                        Submit submit = PojoParser.parseSubmit(json.toString());

                        // The branch mirrors pMode: pay on site needs the order's serial_id for
                        // the success screen, while online pay opens the returned payment URL in a
                        // web view.
                        if (mP.pMode == PMODE_FLASH) {
                            Intent intent = new Intent(OrderActivity.this, OrderSuccessActivity.class);
                            intent.putExtra("serial_id", submit.result.serial_id);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(OrderActivity.this, WebViewActivity.class);
                            intent.putExtra("url", submit.result.alipay_url);
                            intent.putExtra("title", "支付宝支付");
                            intent.putExtra("showBanner", true);
                            startActivity(intent);
                        }

                    }

                    @Override
                    protected void onMBRequestFailure(JSONObject json) {
                        super.onMBRequestFailure(json);
                        Status status = PojoParser.parseStatus(json.toString());
                        // For status 205 the toast shows rspDesc from the response's append_info
                        // object; any other status shows the status message. Both cases log the
                        // failure event with the status message.
                        if (status.getStatus() == 205) {
                            AppendInfo info = PojoParser.parseAppendInfo(json.optJSONObject("append_info").toString());
                            Toast.makeText(OrderActivity.this, info.rspDesc, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(OrderActivity.this, status.getMsg(), Toast.LENGTH_LONG).show();
                        }
                        MobclickAgent.onEvent(OrderActivity.this, "ticket_order_submit_failure", status.getMsg());
                    }


                    @Override
                    protected void onMBRequestError() {
                        super.onMBRequestError();
                        onNetworkError();
                    }

                    @Override
                    protected void onMBRequestFinish() {
                        // Hides the loading indicator that was shown just before execute.
                        super.onMBRequestFinish();
                        dismissLoading();
                    }
                });
            }
        } else if (id == R.id.ticket_show_detail) {
            // Lifting the line limit and ellipsis shows the whole remark, so the expand link is
            // hidden as it has no further use.
            mMode.setMaxLines(Integer.MAX_VALUE);
            mMode.setEllipsize(null);
            mShowDetail.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the previous date or name stays in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CALENDAR) {
                // A missing "date" extra gives 0, the epoch; the format uses the device's default
                // time zone.
                long dateInMills = data.getLongExtra("date", 0);
                Date date = new Date(dateInMills);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String dateStr = sdf.format(date);
                mDateView.setText(dateStr);
            } else if (requestCode == REQUEST_CONTACT) {
                // child_index selects the ticket row, and the default 0 targets the first row.
                ViewGroup ticketContainer = (ViewGroup) findViewById(R.id.widget_order).findViewById(R.id.ticket_container);
                int index = data.getIntExtra("child_index", 0);
                String selectName = data.getStringExtra("contact_name");
                TextView nameView = (TextView) ticketContainer.getChildAt(index).findViewById(R.id.name_field);
                nameView.setText(selectName);
            }
        }
    }

    /**
     * Reads text from an EditText inside one ticket row; the view at textId must be an EditText or
     * the cast throws.
     */
    private String getText(View parent, int textId) {
        EditText v = (EditText) parent.findViewById(textId);
        return v.getText().toString();
    }


    /**
     * Returns null when the id is not in the layout; validateNotNull rejects that as empty, and
     * the optional card and email are then skipped. findViewById returns the first match, so with
     * several ticket rows this reads the first name_field or tel_field found.
     */
    private String getViewText(int id) {
        View v = findViewById(id);
        if (v != null) {
            TextView textView = (TextView) v;
            return textView.getText().toString();
        } else {
            return null;
        }
    }

    /**
     * The same name and mobile serve as both booker (b_) and traveller (t_). Returns null when
     * validation fails, and the profile is saved only after every check passes.
     */
    private Params getOrderParams() {
        Params params = new Params(this);
        String name = getViewText(R.id.name_field);
        String mobile = getViewText(R.id.tel_field);
        String date = getViewText(R.id.date);
        params.put("scenery_id", mSceneryId);
        params.put("scenery_name", mSceneryName);
        params.put("b_man", name);
        params.put("b_mobile", mobile);
        params.put("t_name", name);
        params.put("t_mobile", mobile);
        params.put("policy_id", mP.policyId);
        params.put("travel_date", date);
        String card = getViewText(R.id.user_card_field);
        String email = getViewText(R.id.email_field);
        // Card and email are put only when non-empty, so validateParams sees null for a skipped
        // field.
        if (!TextUtils.isEmpty(card)) {
            params.put("id_card", card);
        }
        if (!TextUtils.isEmpty(email)) {
            params.put("b_email", email);
            MB.d("params", params.toString());
        }
        params.put("is_prize", "0");
        // With realName == 1 each ticket row becomes a guest in other_guest; otherwise no guest
        // list is sent or checked.
        if (mP.realName == 1) {
            addGuests(params);
        }
        // Count read from the order widget's ticket_count label; see getTicketCount for the
        // fallback.
        params.put("tickets", getTicketCount());

        // Saving to the profile only after validation keeps rejected input out of the stored name,
        // mobile, card and email.
        boolean validate = validateParams(params);
        if (validate) {
            if (!TextUtils.isEmpty(card)) {
                ProfileConstant.getInstance(this).setCard(card);
            }
            ProfileConstant.getInstance(this).setUsername(name);
            ProfileConstant.getInstance(this).setMobile(mobile);
            if (!TextUtils.isEmpty(email)) {
                ProfileConstant.getInstance(this).setEmail(email);
            }
            return params;
        }
        return null;
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast appears: mobile, name,
     * date, then the ID card only when useCard == 1, then the email only when isNeedMail == 1.
     * After that, every guest in other_guest must have a valid name and mobile, plus a card when
     * useCard == 1.
     */
    private boolean validateParams(Params params) {
        if (validateMobile(params.get("t_mobile"))
                && validateName(params.get("t_name"))
                && validateDate(params.get("travel_date"))
                && (mP == null || mP.useCard != 1 || validateIDCard(params.get("id_card")))
                && (mP == null || mP.isNeedMail != 1 || validateBEmail(params.get("b_email")))
                ) {
            // validate guest
            JSONArray ja = null;
            try {
                // No other_guest value, as when realName is not 1, leaves ja null and skips the
                // guest loop.
                if (!TextUtils.isEmpty(params.get("other_guest"))) {
                    ja = new JSONArray(params.get("other_guest"));
                }
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.optJSONObject(i);
                        // The first bad guest field shows its toast and ends validation with
                        // false.
                        if (!validateName(jo.optString("g_name")) ||
                                !validateMobile(jo.optString("g_mobile")) ||
                                (mP.useCard == 1 && !validateIDCard(jo.optString("g_card")))) {
                            return false;
                        }
                    }
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private boolean validateName(String name) {
        return validateNotNull(name, "名字不能为空");
    }

    private boolean validateDate(String date) {
        return validateNotNull(date, "日期不能为空");
    }

    private boolean validateBEmail(String email) {
        if (!ValidateUtil.validateEmail(email)) {
            Toast.makeText(this, "电子邮箱格式填写错误", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean validateIDCard(String card) {
        if (!ValidateUtil.validateCard(card)) {
            Toast.makeText(this, "身份证填写错误", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so both are rejected with the given message.
     */
    private boolean validateNotNull(String str, String tips) {
        if (TextUtils.isEmpty(str)) {
            Toast.makeText(this, tips, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean validateMobile(String mobile) {
        if (!ValidateUtil.validateNumber(mobile)) {
            Toast.makeText(this, "手机号码填写错误", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     * Falls back to 1 when the label text is not an integer, e.g. "" gives 1 while "3" gives 3.
     */
    private int getTicketCount() {
        View orderWidget = findViewById(R.id.widget_order);
        TextView ticketCountView = (TextView) orderWidget.findViewById(R.id.ticket_count);
        String ticketCountText = ticketCountView.getText().toString();
        int ticketCount = 1;
        try {
            ticketCount = Integer.parseInt(ticketCountText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ticketCount;
    }

    /**
     * Builds one JSON object per ticket row, in row order, with g_name and g_mobile, and g_card
     * only when useCard == 1. For example, two rows give a two-element array that is stored as the
     * other_guest string for validateParams to parse back.
     */
    private void addGuests(Params params) {
        View orderWidget = findViewById(R.id.widget_order);
        ViewGroup ticketContainer = (ViewGroup) orderWidget.findViewById(R.id.ticket_container);
        try {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < ticketContainer.getChildCount(); i++) {
                JSONObject jo = new JSONObject();
                View childAt = ticketContainer.getChildAt(i);
                String name = getText(childAt, R.id.name_field);
                String mobile = getText(childAt, R.id.tel_field);
                jo.put("g_name", name);
                jo.put("g_mobile", mobile);
                if (mP.useCard == 1) {
                    jo.put("g_card", getText(childAt, R.id.user_card_field));
                }
                ja.put(i, jo);
            }
            params.put("other_guest", ja.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
