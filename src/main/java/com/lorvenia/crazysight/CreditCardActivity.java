/*
 * Collects credit-card guarantee details for a hotel booking and submits them together with the
 * booking data passed in the launching intent's extras. onCreate binds the form fields and shows
 * the amount from the "price" extra, and onClick routes each tap to the bank picker activity, the
 * certificate-type popup or submission. The chosen bank comes back through onActivityResult, while
 * the certificate type is picked from a popup built once, whose adapter writes the choice into the
 * form. On submit, check() runs first and stops at the first invalid field; only if every field
 * passes does postOrder() send the extras and form values through HTTPREQ.HOTEL_SUBMIT and open
 * the success screen on a good response.
 */
package com.lorvenia.crazysight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.HotelStatus;
import com.lorvenia.crazysight.model.Submit;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ValidateUtil;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.ProgressFragment;

import org.json.JSONObject;

public class CreditCardActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Request code for the bank picker; onActivityResult accepts only results tagged with it.
   */
  private static final int REQ_BANK = 0;
  /**
   * Extras from the launching screen; postOrder reads the hotel, room, date, contact and price
   * values for the request from here.
   */
  private Bundle mBundle;

  /**
   * Built on the first certificate-type tap by initPopupWindow and reused on every later tap.
   */
  private PopupWindow mPopupWindow;

  private EditText mBank;
  private EditText mCreditNumber;
  private EditText mCVV;
  private EditText mYear;
  private EditText mMonth;
  private EditText mName;
  private EditText mMobile;
  private EditText mCertificateType;
  private EditText mCertificateNumber;

  private TextView mTvAmount;

  private TextView mSubmit;

  @Override protected void onCreate(Bundle savedBundleInstance) {
    super.onCreate(savedBundleInstance);
    setContentView(R.layout.credit_card_activity);
    findViewById(R.id.back).setOnClickListener(this);
    TextView title = (TextView) findViewById(R.id.title);
    title.setText("信用卡担保");
    mBank = (EditText) findViewById(R.id.credit_card_bank_list);
    mCreditNumber = (EditText) findViewById(R.id.credit_card_number);
    mCVV = (EditText) findViewById(R.id.credit_card_card_cvv);
    mYear = (EditText) findViewById(R.id.credit_card_card_year);
    mMonth = (EditText) findViewById(R.id.credit_card_card_month);
    mName = (EditText) findViewById(R.id.credit_card_name);
    mMobile = (EditText) findViewById(R.id.credit_card_mobile);
    mCertificateType = (EditText) findViewById(R.id.credit_card_certificate_type);
    mCertificateNumber = (EditText) findViewById(R.id.credit_card_certificate_number);

    mTvAmount = (TextView) findViewById(R.id.credit_card_amount);
    mSubmit = (TextView) findViewById(R.id.credit_card_submit);

    mBundle = getIntent().getExtras();
    if (mBundle != null) {
      // The price string is shown as passed: an extra of "300" yields the amount label prefix,
      // then 300, then the currency unit.
      String price = mBundle.getString("price");
      mTvAmount.setText("担保总额：" + price + "元");
    }

    // Bank and certificate type are pickers, so only they and the submit button get click
    // handling; the other fields are read as text at submit time.
    mBank.setOnClickListener(this);
    mCertificateType.setOnClickListener(this);
    mSubmit.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.back) {
      exit();
    } else if (id == R.id.credit_card_bank_list) {
      Intent intent = new Intent(this, BankListActivity.class);
      startActivityForResult(intent, REQ_BANK);
      // Applies the app's enter transition right after the picker activity is started.
      ViewUtils.setEnterTransition(CreditCardActivity.this);
    } else if (id == R.id.credit_card_certificate_type) {
      // Lazy creation keeps one popup and one adapter for the life of the activity.
      if (mPopupWindow == null) {
        initPopupWindow();
      }
      // Anchored to the activity's root content view so the full-screen popup appears from the
      // bottom of the window.
      mPopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
    } else if (id == R.id.credit_card_submit) {
      // check() shows a toast for the first failing field and returns false, so no request is sent
      // and no progress dialog appears.
      if (check()) {
        postOrder();
      }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results, results for other request codes and results without data are ignored.
    if (resultCode == Activity.RESULT_OK && requestCode == REQ_BANK && data != null) {
      mBank.setText(data.getStringExtra("bank"));
      // A new bank clears the card number, CVV and expiry, so values typed for the previous bank
      // are not sent with the new one.
      mCreditNumber.getText().clear();
      mCVV.getText().clear();
      mYear.getText().clear();
      mMonth.getText().clear();
    }
  }

  /**
   * Shows a progress dialog, builds the request from the booking extras plus the current form
   * values, and posts it; the dialog is closed in onMBRequestFinish.
   */
  private void postOrder() {
    final ProgressFragment pf = ProgressFragment.newInstance();
    pf.show(getSupportFragmentManager(), "hotelOrder");

    Params params = new Params(this);
    params.put("hotelId", mBundle.getLong("hotelId"));
    params.put("hotelName", mBundle.getString("hotelName"));
    params.put("roomTypeId", mBundle.getLong("roomTypeId"));
    params.put("policyId", mBundle.getLong("policyId"));
    params.put("comeDate", mBundle.getString("comeDate"));
    params.put("leaveDate", mBundle.getString("leaveDate"));
    params.put("rooms", mBundle.getInt("rooms"));
    params.put("contactName", mBundle.getString("contactName"));
    params.put("contactMobile", mBundle.getString("contactMobile"));
    params.put("arriveTime", mBundle.getString("arriveTime"));
    params.put("price", mBundle.getString("price"));
    params.put("cardType", mBank.getText().toString());
    params.put("cardNumber", mCreditNumber.getText().toString());
    params.put("valiCode", mCVV.getText().toString());
    params.put("masterName", mName.getText().toString());
    params.put("masterMobile", mMobile.getText().toString());
    // Expiry goes out year first with a dash, so year 27 and month 05 are sent as 27-05.
    params.put("periodDate", mYear.getText().toString() + "-" + mMonth.getText().toString());
    params.put("certificatesType", mCertificateType.getText().toString());
    params.put("certificatesNumber", mCertificateNumber.getText().toString());
    HTTPREQ.HOTEL_SUBMIT.execute("", params, new MBJsonHttpResponseHandler(this) {
      @Override protected void onMBRequestSuccess(JSONObject response) {
        super.onMBRequestSuccess(response);
        // Only while isDestroy is false is the response parsed and the success screen opened; the
        // parsed serial_id is the one value handed to that screen.
        if (!isDestroy) {
          MB.d("loge", "success, response: " + response.toString());
          Submit result = PojoParser.parseSubmit(response.toString());
          Intent orderIntent = new Intent(CreditCardActivity.this, HotelOrderSuccessActivity.class);
          orderIntent.putExtra("serial_id", result.result.serial_id);
          startActivity(orderIntent);
          ViewUtils.setEnterTransition(CreditCardActivity.this);
        }
      }

      @Override protected void onMBRequestFailure(JSONObject response) {
        super.onMBRequestFailure(response);
        MB.d("loge", "failure, response: " + response.toString());
        HotelStatus status = PojoParser.parseHotelStatus(response.toString());
        // The server's append_info text becomes the toast message when it is non-empty; otherwise
        // a generic order-failed message is shown.
        String append = status.getAppend_info();

        if (TextUtils.isEmpty(append)) {
          Toast.makeText(CreditCardActivity.this, "提交订单失败", Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(CreditCardActivity.this, append, Toast.LENGTH_LONG).show();
        }
      }

      @Override protected void onMBRequestError() {
        super.onMBRequestError();
      }

      @Override protected void onMBRequestFinish() {
        super.onMBRequestFinish();
        // Closes the progress dialog shown at the start of postOrder.
        pf.dismiss();
      }
    });
  }

  /**
   * Validates in screen order and returns at the first failure with one toast. Rules: bank chosen,
   * card number 13 to 19 characters, CVV exactly 3 characters, month 2 characters in the range 1
   * to 12, year 2 characters, name at least 2 characters, mobile accepted by
   * ValidateUtil.validateNumber, certificate type chosen and certificate number non-empty.
   */
  private boolean check() {
    if (TextUtils.isEmpty(mBank.getText().toString())) {
      Toast.makeText(this, "请选择银行", Toast.LENGTH_SHORT).show();
      return false;
    } else {
      String cardNumber = mCreditNumber.getText().toString();
      if (TextUtils.isEmpty(cardNumber)) {
        Toast.makeText(this, "请输入银行卡号", Toast.LENGTH_SHORT).show();
        return false;
      } else {
        int len = cardNumber.length();
        // Only the length is tested here: a 16-character number passes, while 12 or 20 characters
        // fail.
        if (len < 13 || len > 19) {
          Toast.makeText(this, "银行卡号格式不正确", Toast.LENGTH_SHORT).show();
          return false;
        } else {
          String cvv = mCVV.getText().toString();
          if (TextUtils.isEmpty(cvv)) {
            Toast.makeText(this, "请输入CVV2码", Toast.LENGTH_SHORT).show();
            return false;
          } else {
            if (cvv.length() != 3) {
              Toast.makeText(this, "请输入3位CVV2码", Toast.LENGTH_SHORT).show();
              return false;
            } else {
              String month = mMonth.getText().toString();
              if (TextUtils.isEmpty(month)) {
                Toast.makeText(this, "请输入有效期", Toast.LENGTH_SHORT).show();
                return false;
              } else {
                if (month.length() != 2) {
                  Toast.makeText(this, "请输入2位月份", Toast.LENGTH_SHORT).show();
                  return false;
                } else {
                  // Month "07" parses to 7 and passes; "00" or "13" fails the range test below.
                  int m = Integer.parseInt(month);
                  if (m < 1 || m > 12) {
                    Toast.makeText(this, "月份格式不正确", Toast.LENGTH_SHORT).show();
                    return false;
                  } else {
                    String year = mYear.getText().toString();
                    if (TextUtils.isEmpty(year)) {
                      Toast.makeText(this, "请输入有效期", Toast.LENGTH_SHORT).show();
                      return false;
                    } else {
                      // The year is checked only for length; it is not compared with the current
                      // date.
                      if (year.length() != 2) {
                        Toast.makeText(this, "请输入2位年份", Toast.LENGTH_SHORT).show();
                        return false;
                      } else {
                        String name = mName.getText().toString();
                        if (TextUtils.isEmpty(name)) {
                          Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
                          return false;
                        } else {
                          if (name.length() < 2) {
                            Toast.makeText(this, "姓名必须大于两个字符", Toast.LENGTH_SHORT).show();
                            return false;
                          } else {
                            String mobile = mMobile.getText().toString();
                            if (TextUtils.isEmpty(mobile)) {
                              Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
                              return false;
                            } else {
                              if (!ValidateUtil.validateNumber(mobile)) {
                                Toast.makeText(this, "电话号码格式不正确", Toast.LENGTH_SHORT).show();
                                return false;
                              } else {
                                if (TextUtils.isEmpty(mCertificateType.getText().toString())) {
                                  Toast.makeText(this, "请选择证件类型", Toast.LENGTH_SHORT).show();
                                  return false;
                                } else {
                                  if (TextUtils.isEmpty(mCertificateNumber.getText().toString())) {
                                    Toast.makeText(this, "请输入证件号码", Toast.LENGTH_SHORT).show();
                                    return false;
                                  } else {
                                    return true;
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Inflates the certificate-type picker at full screen with the popup animation style;
   * setFocusable lets the popup take focus and key events while shown. Tapping the dismiss view
   * closes it, and the list's adapter also serves as its item-click listener.
   */
  private void initPopupWindow() {
    View contentView =
        LayoutInflater.from(this).inflate(R.layout.certificate_type_popup, null, false);
    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    mPopupWindow.setAnimationStyle(R.style.popupAnimation);
    mPopupWindow.setFocusable(true);

    View dismiss = contentView.findViewById(R.id.certificate_type_popup_dismiss);
    dismiss.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mPopupWindow.dismiss();
      }
    });

    ListView list = (ListView) contentView.findViewById(R.id.certificate_type_popup_list);
    PopupAdapter adapter = new PopupAdapter();
    list.setAdapter(adapter);
    list.setOnItemClickListener(adapter);
  }

  /**
   * Serves a fixed list of five certificate-type labels; getItem returns null and getItemId
   * returns 0, so the chosen type is read by position from types.
   */
  private class PopupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private String[] types = new String[] { "身份证", "护照", "军官证", "台胞证", "其他证件" };

    @Override public int getCount() {
      return types.length;
    }

    @Override public Object getItem(int position) {
      return null;
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // A row is inflated and given a ViewHolder only when convertView is null; recycled rows
      // already carry their holder in the tag.
      if (convertView == null) {
        convertView =
            LayoutInflater.from(CreditCardActivity.this).inflate(R.layout.list_item_certificate_type_popup,
                parent, false);
        ViewHolder holder = new ViewHolder();
        holder.type = (TextView) convertView.findViewById(R.id.certificate_type_type);
        convertView.setTag(holder);
      }
      ViewHolder holder = (ViewHolder) convertView.getTag();
      holder.type.setText(types[position]);
      return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Writes the chosen label into the form and clears the certificate number, so a number
      // entered under the previous type is not sent with the new one.
      mCertificateType.setText(types[position]);
      mCertificateNumber.getText().clear();
      mPopupWindow.dismiss();
    }

    private class ViewHolder {

      public TextView type;
    }
  }
}
