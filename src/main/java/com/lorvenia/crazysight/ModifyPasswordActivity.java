/*
 * Lets a user set a new password using an SMS verification code. The phone number arrives as an
 * intent extra, and a 60-second countdown locks the resend button as soon as the screen opens.
 * Resend and submit each disable their own button while the request runs. Submitting first passes
 * check(), then resetPassword(); success opens LoginActivity, and failure re-enables the button
 * with a retry label.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.widget.BgButton;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
	private TextView mHint;
	private EditText mVerifyCode;
	private EditText mNewPassword;
	private EditText mNewPassword2;
	private BgButton mModify;
	private BgButton mGetNewVerifyCode;
	private String mPhone;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.modify_password_activity);

		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("修改密码");

		mVerifyCode = (EditText) findViewById(R.id.modify_password_code);
		mNewPassword = (EditText) findViewById(R.id.modify_password_new);
		mNewPassword2 = (EditText) findViewById(R.id.modify_password_new_2);
		mHint = (TextView) findViewById(R.id.modify_password_hint);
		mModify = (BgButton) findViewById(R.id.modify_password_modify);
		mModify.setOnClickListener(this);
		mGetNewVerifyCode = (BgButton) findViewById(R.id.modify_password_get_new_code);
		mGetNewVerifyCode.setOnClickListener(this);

		// Without extras mPhone stays null and the hint keeps its layout text, but the countdown
		// below still starts.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mPhone = bundle.getString("phone");
			mHint.setText("验证码已经通过短信发送到" + mPhone);
		}
		// The hint says a code was already sent, so resending stays locked for the first 60
		// seconds.
		startCount();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		case R.id.modify_password_modify:
			// Only a passing check() sends the request, so the server never receives empty fields
			// or mismatched passwords.
			if (check()) {
				resetPassword();
			}
			break;
		case R.id.modify_password_get_new_code:
			getVerificationCode();
			break;
		}
	}

	private void getVerificationCode() {
		// Disabling the button before the request stops repeated taps from sending several SMS
		// requests. Failure and error re-enable it directly, while success hands it to a new
		// countdown.
		mGetNewVerifyCode.setText("请求中...");
		mGetNewVerifyCode.setEnabled(false);
		Params params = new Params(this);
		params.put("phone", mPhone);

		HTTPREQ.GET_VERIFY_MSG.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				if (!isDestroy) {
					MB.debug(response.toString());
					Toast.makeText(ModifyPasswordActivity.this, "短信已发送到您的手机", Toast.LENGTH_SHORT).show();
					startCount();
				}
			}

			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				mGetNewVerifyCode.setText("获取失败，重新获取");
				mGetNewVerifyCode.setEnabled(true);
			}

			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				onNetworkError();
				mGetNewVerifyCode.setText("获取失败，重新获取");
				mGetNewVerifyCode.setEnabled(true);
			}

		});
	}

	private void resetPassword() {
		mModify.setText("修改中...");
		mModify.setEnabled(false);
		Params params = new Params(this);
		// The request carries only the code and the new password; the phone number is not added
		// here.
		params.put("phone_verify_code", mVerifyCode.getText().toString());
		params.put("new_password", mNewPassword.getText().toString());

		HTTPREQ.RESET_PASSWORD.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				if (!isDestroy) {
					MB.debug(response.toString());
					Toast.makeText(ModifyPasswordActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
					// With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task,
					// every activity above it is finished, this one included.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}

			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				// The server's reason is read from result.msg; the fallback text is used when
				// result or its msg is missing.
				JSONObject result = response.optJSONObject("result");
				String msg = result != null ? result.optString("msg", "修改失败") : "修改失败";
				Toast.makeText(ModifyPasswordActivity.this, msg, Toast.LENGTH_LONG).show();
				mModify.setText("修改失败，点击重试");
				mModify.setEnabled(true);
			}

			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				mModify.setText("修改失败，点击重试");
				mModify.setEnabled(true);
			}

		});
	}

	/**
	 * Checks the fields in order and toasts only the first problem. It returns true only when all
	 * three are non-empty and both passwords match exactly; for example "1234", "abc", "abd" fails
	 * the last rule.
	 */
	private boolean check() {
		boolean result = false;
		String code = mVerifyCode.getText().toString();
		String pwd = mNewPassword.getText().toString();
		String pwd2 = mNewPassword2.getText().toString();
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(pwd2)) {
			Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
		} else if (!pwd.equals(pwd2)) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	private void startCount() {
		mGetNewVerifyCode.setEnabled(false);
		// Counts down 60000 ms in 1000 ms ticks, showing whole seconds left, so 59600 ms displays
		// 59. When it finishes, it restores the plain label and re-enables the button.
		new CountDownTimer(60000, 1000) {
			@Override
            public void onTick(long millisUntilFinished) {
				mGetNewVerifyCode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
            }

			@Override
            public void onFinish() {
				mGetNewVerifyCode.setText("重新获取");
				mGetNewVerifyCode.setEnabled(true);
            }
		}.start();
	}
}
