/*
 * Registers a new account by phone number and password and logs the user in on success. onCreate
 * fills the form from the tel and password extras of the launching intent and shows the
 * repeat-password field. Tapping register validates the form and posts the request. Success stores
 * the session in the profile, broadcasts ACTION_LOGINED and, when the intent has to_order,
 * continues to OrderActivity before finishing. A failure shows a toast, and a loading indicator
 * stays up from the start of the request to its end.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Register;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.widget.Form;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private Form mForm;
	private String tel;
	private String password;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.register_activity);
		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("免费注册帐号");
		findViewById(R.id.register).setOnClickListener(this);
		mForm = (Form) findViewById(R.id.form);
		findViewById(R.id.repeat_secret_wrap).setVisibility(View.VISIBLE);

		// The launching intent must carry extras; if getExtras returns null, the next line throws
		// NullPointerException.
		Bundle extra = getIntent().getExtras();
		tel = extra.getString("tel");
		password = extra.getString("password");
		mForm.setTel(tel);
		mForm.setPassword(password);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.register) {
			MobclickAgent.onEvent(this, "login_register");
			register();
		} else if (id == R.id.back) {
			this.exit();
		}
	}

	private void register() {
		// validate returns an error message to show, or null when the input passes.
		String msg = mForm.validate(true);
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} else {
			Params params = new Params(this);
			params.put("client_id", "3");
			params.put("phone", mForm.getTel());
			params.put("passwd", mForm.getPassword());
			// Paired with dismissLoading in onMBRequestFinish, which runs whatever the outcome.
			showLoading();
			HTTPREQ.REGISTER_USER.execute("", params, new MBJsonHttpResponseHandler(this) {

				@Override
				protected void onMBRequestSuccess(JSONObject response) {
					super.onMBRequestSuccess(response);
					if (!isDestroy) {
						Register reg = PojoParser.parseRegister(response.toString());
						MobclickAgent.onEvent(RegisterActivity.this, "login_register_success");
						setupUserProfile(reg);
						sendBroadcast(new Intent("ACTION_LOGINED"));
						// Forwards all the original extras, to_order included, to OrderActivity.
						if (getIntent().hasExtra("to_order")) {
							Intent intent = new Intent(RegisterActivity.this, OrderActivity.class);
							intent.putExtras(getIntent().getExtras());
							startActivity(intent);
						}
						finish();
					}
				}

				@Override
				protected void onMBRequestFailure(JSONObject response) {
					super.onMBRequestFailure(response);
					Register reg = PojoParser.parseRegister(response.toString());
					MobclickAgent.onEvent(RegisterActivity.this, "login_register_success", reg.msg);
					String msg = null;
					// Status 206 gets a fixed client-side message; any other status shows the
					// server's msg.
					switch (reg.status) {
					case 206:
						msg = "这个号码已经被注册过了.请尝试直接登录";
						break;
					default:
						msg = reg.msg;
						break;
					}
					Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
				}

				@Override
				protected void onMBRequestError() {
					super.onMBRequestError();
					onNetworkError();
				}

				@Override
				protected void onMBRequestFinish() {
					super.onMBRequestFinish();
					dismissLoading();
				}
			});
		}
	}

	private void setupUserProfile(Register register) {
		ProfileConstant.getInstance(this).setIsLogin(true);
		ProfileConstant.getInstance(this).setSessionId(register.result.session_id);
		// Stores the phone number from the form, which the user may have edited, rather than the
		// tel extra.
		ProfileConstant.getInstance(this).setMobile(mForm.getTel());
		ProfileConstant.getInstance(this).setNotify_power(1);
	}
}
