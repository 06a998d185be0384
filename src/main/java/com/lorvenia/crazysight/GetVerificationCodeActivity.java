/*
 * Lets a user request an SMS verification code for a phone number. check validates the field and
 * shows a toast for the first rule it fails. getVerificationCode disables the button and sends the
 * number to the server. On success it shows a toast and opens ModifyPasswordActivity with the
 * phone; on failure or network error it re-enables the button with a retry label.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.ValidateUtil;
import com.lorvenia.crazysight.widget.BgButton;

import org.json.JSONObject;

public class GetVerificationCodeActivity extends BaseActivity implements View.OnClickListener{

	private EditText mPhone;
	private BgButton mGet;
	
	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.get_verification_code_activity);
		//1.init title
		findViewById(R.id.back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("获取验证码");
		//2.init views
		mPhone = (EditText) findViewById(R.id.get_verification_code_tel);
		mGet = (BgButton) findViewById(R.id.get_verification_code_get);
		mGet.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		case R.id.get_verification_code_get:
			if(check()){
				getVerificationCode();
			}
			break;
		default:
			break;
		}
	}
	
	private void getVerificationCode() {
		//1.set btn text, disable the button, and execute the task
		mGet.setText("请求中...");
		// Disabling the button blocks duplicate sends while the request is in flight. Only the
		// failure and error callbacks re-enable it, so after a success it stays disabled.
		mGet.setEnabled(false);
		Params params = new Params(GetVerificationCodeActivity.this);
		// The number is read once here, and the success callback reuses it for the intent extra,
		// so later edits to the field do not change what is passed on.
		String phone = mPhone.getText().toString();
		params.put("phone", phone);
		HTTPREQ.GET_VERIFY_MSG.execute("", params, new MBJsonHttpResponseHandler(GetVerificationCodeActivity.this) {
		
			@Override
			protected void onMBRequestSuccess(JSONObject resp) {
				super.onMBRequestSuccess(resp);
				// UI work is skipped if the activity has been destroyed by the time the response
				// arrives.
				if(!isDestroy){
					//1.notify user and open the modify-password page
					MB.debug(resp.toString());
					Toast.makeText(GetVerificationCodeActivity.this, "短信已发送到您的手机", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(GetVerificationCodeActivity.this, ModifyPasswordActivity.class);
					intent.putExtra("phone" , phone);
					startActivity(intent);
				}
			}
			
			@Override
			protected void onMBRequestFailure(JSONObject resp) {
				super.onMBRequestFailure(resp);
				mGet.setText("获取失败，重新获取");
				mGet.setEnabled(true);
			}
		
			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				onNetworkError();
				mGet.setText("获取失败，重新获取");
				mGet.setEnabled(true);
			}

		});
	}

	/**
	 * 校验手机号码，不合法时提示用户
	 */
	private boolean check() {
		// Returns true only when the field is non-empty and passes validateNumber; otherwise it
		// shows one toast describing the first problem found.
		boolean re = false;
		String tel = mPhone.getText().toString();
		if(TextUtils.isEmpty(tel)){
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		}else if(!ValidateUtil.validateNumber(tel)){
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
		}else{
			re = true;
		}
		return re;
	}

}
