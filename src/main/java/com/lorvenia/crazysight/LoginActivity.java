/*
 * Implements the sign-in screen, where a user logs in with phone and password or through Tencent
 * Weibo, WeChat, Sina Weibo or QQ authorization. Each path except WeChat ends by sending a token
 * to the server: account login goes through login, and the three others go through
 * loginWithThirdParty. Every successful server response, including the user-info retry in
 * getUserInfo, passes through setupUserProfile and then loginSuccess, which broadcasts
 * ACTION_LOGINED, may forward to an order screen, and finishes. WeChat success arrives instead as
 * an ACTION_WEIXIN_LOGIN_SUCC broadcast that calls loginSuccess directly. A Tencent Weibo token
 * and openid kept in shared persistence are read in onCreate and again after the Authorize screen
 * returns.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Login;
import com.lorvenia.crazysight.model.QQresp;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.Form;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used both to register with WeChat in regToWx and as the state value of the WeChat auth
	 * request.
	 */
	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	/**
	 * Created in regToWx during onCreate; the WeChat click branch dereferences it, so regToWx must
	 * run before any click can arrive.
	 */
	IWXAPI api;
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Replaced with a new instance on every QQ click; loginWithThirdParty logs this instance out
	 * when the auth type is QQ.
	 */
	Tencent mTencent;
	private Form mForm;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.login_activity);
		((TextView) findViewById(R.id.title)).setText("登录");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.login_forget_password).setOnClickListener(this);
		findViewById(R.id.tweibo).setOnClickListener(this);
		findViewById(R.id.wechat).setOnClickListener(this);
		findViewById(R.id.sinaweibo).setOnClickListener(this);
		findViewById(R.id.qq).setOnClickListener(this);
		mForm = (Form) findViewById(R.id.form);
		// The "to_order" extra marks a launch from the ordering flow: it shows a guest-order
		// button, and loginSuccess then forwards to the order screen instead of just closing.
		if (getIntent().hasExtra("to_order")) {
			View directOrder = findViewById(R.id.direct_order);
			directOrder.setVisibility(View.VISIBLE);
			directOrder.setOnClickListener(this);
		}
		
		// 注册到微信
		regToWx();
		
		// 加载腾讯微博openid和access token
		getTencentWeiboTokenAndOpenId();
		
		// WeChat authorization completes outside this activity and is reported by this broadcast;
		// the listener only calls loginSuccess, so no profile data is written here.
		mReceiverManager.registerReceiver("ACTION_WEIXIN_LOGIN_SUCC");
		mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {
			@Override
			public void onReceive(Intent intent) {
				loginSuccess();
			}
		});
		
		// Built once here and handed to a new SsoHandler on each Sina Weibo click.
		mWeiboAuth = new WeiboAuth(this, Constants.APP_KEY, Constants.REDIRECT_URL, Constants.SCOPE);
	}

	/**
	 * Copies the server's Login fields into ProfileConstant and sets the logged-in flag; every
	 * server success path calls this before loginSuccess, so the data is already stored when
	 * ACTION_LOGINED goes out.
	 */
	private void setupUserProfile(Login login) {
		ProfileConstant.getInstance(this).setIsLogin(true);
		ProfileConstant.getInstance(this).setSessionId(login.getSession_id());
		ProfileConstant.getInstance(this).setUserid(login.getId());
		ProfileConstant.getInstance(this).setUsername(login.getName());
		ProfileConstant.getInstance(this).setMobile(login.getContactsPhone());
		ProfileConstant.getInstance(this).setNotify_power(login.getNotify_power());
		ProfileConstant.getInstance(this).setMessageNumConfig(login.getMessage_count());
		mProfileConstant.setAvatarUrl(login.getAvatarUrl());
		mProfileConstant.setNickname(login.getNickname());
	}
	
	/** 登陆成功后广播登陆成功信息 */
	private void loginSuccess() {
		sendBroadcast(new Intent("ACTION_LOGINED"));
		// toOrder reads this activity's intent extras, so it has to run before finish.
		if (getIntent().hasExtra("to_order")) {
			toOrder();
		}
		finish();
	}

	private void toOrder() {
		Intent intent;
		// The "hotelOrder" extra selects the hotel order screen; all extras are copied across, so
		// the order screen receives the same data that launched this one.
		if(getIntent().hasExtra("hotelOrder")){
		    intent = new Intent(this,HotelOrderActivity.class);
		}else{
		    intent = new Intent(this, OrderActivity.class);
		}
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
	}

	/**
	 * Cached Tencent Weibo credentials; null or empty means no earlier authorization has been
	 * stored.
	 */
	private String tecnetWeiboToken;
	private String tecnetWeiboOpenid;
	private void getTencentWeiboTokenAndOpenId() {
		// Read under "ACCESS_TOKEN" and "OPEN_ID", the same keys that onAuthPassed writes.
		tecnetWeiboToken = Util.getSharePersistent(getApplicationContext(), "ACCESS_TOKEN");
		tecnetWeiboOpenid = Util.getSharePersistent(getApplicationContext(), "OPEN_ID");
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login:
			MobclickAgent.onEvent(this, "login_acount");
			login();
			break;

		case R.id.register:
			Intent registerIntent = new Intent(this, RegisterActivity.class);
			if (getIntent().hasExtra("to_order")) {
				registerIntent.putExtras(getIntent().getExtras());
			}
			// Whatever phone number and password are typed so far go to the register screen,
			// together with any order extras.
			registerIntent.putExtra("tel", mForm.getTel());
			registerIntent.putExtra("password", mForm.getPassword());
			startActivity(registerIntent);
			ViewUtils.setEnterTransition(this);
			break;

		case R.id.login_forget_password:
			Intent intent = new Intent(this, GetVerificationCodeActivity.class);
			// NO_HISTORY keeps the verification screen off the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			ViewUtils.setEnterTransition(this);
			break;

		case R.id.back:
			MobclickAgent.onEvent(this, "login_back");
			ViewUtils.setReturnTransition(this);
			finish();
			break;

		case R.id.direct_order:
			MobclickAgent.onEvent(this, "guest_order");
			toOrder();
			break;

		case R.id.tweibo: // 腾讯微博登录
			System.out.println("click tx weibo");
			// When both cached values are non-empty, authorization is skipped and they go straight
			// to the server. Otherwise auth runs with APP_KEY from the SDK config; Long.valueOf
			// throws NumberFormatException if that property is absent or not numeric.
			if (!TextUtils.isEmpty(tecnetWeiboToken) && !TextUtils.isEmpty(tecnetWeiboOpenid)) {
				loginWithThirdParty(TencentWeiBo, tecnetWeiboToken, tecnetWeiboOpenid);
			} else {
				final long appid = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
				final String app_secket = Util.getConfig().getProperty("APP_KEY_SEC");
				auth(appid, app_secket);
			}
			break;

		case R.id.wechat: // 微信登陆
			// The request is only sent when WeChat is installed and supports the API; the result
			// comes back through the broadcast registered in onCreate, not through this method.
			if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = APP_ID;
				api.sendReq(req);
				
			} else {
				Toast.makeText(this, "检测到您未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.sinaweibo: // 新浪微博登录
			// The handler is kept in a field because onActivityResult must forward
			// non-Tencent-Weibo results to it.
			mSsoHandler = new SsoHandler(LoginActivity.this, mWeiboAuth);
			mSsoHandler.authorize(new AuthListener());
			break;

		case R.id.qq: // 腾讯qq登录
			// The loading indicator shown here is dismissed by each BaseUiListener callback.
			showLoading(true);
			mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
			if (!mTencent.isSessionValid()) {
				mTencent.login(this, "get_simple_userinfo", new BaseUiListener());
			}
			break;
		}
	}
	
	// 通过账号密码登录
	private void login() {
		// validate returns null when the form is acceptable; otherwise the returned message is
		// shown and no request is sent.
		String msg = mForm.validate(false);
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} else {
			Params params = new Params(this);
			// Every login request in this class sends client_id "3".
			params.put("client_id", "3");
			params.put("phone", mForm.getTel());
			params.put("passwd", mForm.getPassword());
			showLoading();
			HTTPREQ.USER_LOGIN.execute("", params, new MBJsonHttpResponseHandler(this) {
				@Override
				protected void onMBRequestSuccess(JSONObject response) {
					super.onMBRequestSuccess(response);
					MB.d("loge","logined response: " + response.toString());
					Login login = PojoParser.parseLogin(response.toString());
					setupUserProfile(login);
					loginSuccess();
				}
				
				@Override
				protected void onMBRequestFailure(JSONObject response) {
					super.onMBRequestFailure(response);
					// isDestroy skips UI work when the activity is gone by the time the response
					// arrives.
					if (!isDestroy) {
						Status status = PojoParser.parseStatus(response.toString());
						MobclickAgent.onEvent(LoginActivity.this, "login_acount_failure", status.getMsg());
						Toast.makeText(LoginActivity.this, status.getMsg(), Toast.LENGTH_SHORT).show();
						// Status 212 triggers getUserInfo, whose success completes the login using
						// the returned user info.
						if(status.getStatus() == 212){
							getUserInfo();
						}
					}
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
	
	
	// 通过第三方登录
	private void loginWithThirdParty(String thirdParty, String token, String openid) {
		// Shared by the Tencent Weibo, QQ and Sina paths; thirdParty is one of the auth_type codes
		// declared below.
		showLoading();
		Params params = new Params(this);
		params.put("client_id", "3");
		params.put("auth_type", thirdParty);
		// openid is optional: the Sina path passes null, so the parameter is omitted for it.
		if (openid != null) {
			params.put("openid", openid);
		}
		params.put("token", token);
		// For QQ the Tencent session is logged out before the request; the token has already been
		// copied into params.
		if(thirdParty.equals(TencentQQ)){
			mTencent.logout(this);
		}
		HTTPREQ.THIRDPARTY_LOGIN.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				if (!isDestroy) {
					Status status = PojoParser.parseStatus(response.toString());
					MobclickAgent.onEvent(LoginActivity.this, "tencent_weibo_login_acount_failure", status.getMsg());
					Toast.makeText(LoginActivity.this, status.getMsg(), Toast.LENGTH_SHORT).show();
					if(status.getStatus() == 212){
						getUserInfo();
					}
				}
			}

			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				if (!isDestroy) {
					Login login = PojoParser.parseLogin(response.toString());
					setupUserProfile(login);
					loginSuccess();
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
	 * Registers the Tencent Weibo listener and then starts authorization. When Weibo is not
	 * installed, Authorize is opened for a result that onActivityResult handles. On a version
	 * mismatch it is opened without a result. On success the token goes to the server and is
	 * cached.
	 */
	private void auth(final long appid, final String app_secket) {
		final Context context = getApplicationContext();
		AuthHelper.register(this, appid, app_secket, new OnAuthListener() {
			@Override
			public void onWeiBoNotInstalled() {
				final Intent i = new Intent(LoginActivity.this, Authorize.class);
				startActivityForResult(i, LoginActivity.TENCENTWEIBO_LOGIN_CODE);
			}

			@Override
			public void onWeiboVersionMisMatch() {
				Toast.makeText(LoginActivity.this, "onWeiboVersionMisMatch", 1000).show();
				final Intent i = new Intent(LoginActivity.this, Authorize.class);
				startActivity(i);
			}

			@Override
			public void onAuthFail(final int result, String err) {
				Toast.makeText(LoginActivity.this, "result : " + result, 1000).show();
			}

			@Override
			public void onAuthPassed(final String name, final WeiboToken token) {
				// The login is sent first, then the token is cached under the keys
				// getTencentWeiboTokenAndOpenId reads, so a later click skips authorization.
				// AUTHORIZETIME is in whole seconds: 12,345,678 ms becomes 12,345.
				loginWithThirdParty(TencentWeiBo, token.accessToken, token.openID);
				
				Util.saveSharePersistent(context, "ACCESS_TOKEN", token.accessToken);
				Util.saveSharePersistent(context, "EXPIRES_IN", String.valueOf(token.expiresIn));
				Util.saveSharePersistent(context, "OPEN_ID", token.openID);
				Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
				Util.saveSharePersistent(context, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
				Util.saveSharePersistent(context, "AUTHORIZETIME", String.valueOf((System.currentTimeMillis() / 1000)));
			}
		});
		AuthHelper.auth(this, "");
	}
	
	
	private void regToWx() {
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
	}

	/**
	 * Request code for the Authorize screen; any other code is forwarded to mSsoHandler, but only
	 * once a Sina authorization has created it.
	 */
	static final int TENCENTWEIBO_LOGIN_CODE = 0;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MB.print("MBDebug", "result code is " + resultCode + " data is " + data);
		if (requestCode == TENCENTWEIBO_LOGIN_CODE) {
			// Authorize stores its result in shared persistence, so the cached values are reread,
			// and login continues only when both are non-empty.
			getTencentWeiboTokenAndOpenId();
			if (tecnetWeiboOpenid.length() > 0 && tecnetWeiboToken.length() > 0) {
				loginWithThirdParty(TencentWeiBo, tecnetWeiboToken, tecnetWeiboOpenid);
			}
			
        } else if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}

	
	/**
	 * Called after a status-212 failure. It sends a request with only the default Params, and a
	 * successful reply is treated as a completed login, with the same profile setup and
	 * loginSuccess as the other paths.
	 */
	private void getUserInfo() {
		showLoading();
		Params params = new Params(this);
		HTTPREQ.GET_USER_INFO.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				if (!isDestroy) {
					Login login = PojoParser.parseLogin(response.toString());
					setupUserProfile(login);
					loginSuccess();
					Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				if (!isDestroy) {
					Status status = PojoParser.parseStatus(response.toString());
					Toast.makeText(LoginActivity.this, status.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				Toast.makeText(LoginActivity.this, "网络连接出错", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onMBRequestException() {
				super.onMBRequestException();
				Toast.makeText(LoginActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onMBRequestFinish() {
				super.onMBRequestFinish();
				dismissLoading();
			}
		});
		
	}
	
	
	
	/**
	 * auth_type codes sent to the server to tell it which provider issued the token.
	 */
	private static final String SinaWeiBo = "1";
	private static final String TencentQQ = "2";
	private static final String TencentWeiBo = "3";
	private static final String Weixin = "4";
	
	/**
	 * Handles QQ SDK callbacks. Each outcome dismisses the loading indicator started by the QQ
	 * click, and only onComplete continues to the server.
	 */
	private class BaseUiListener implements IUiListener {
		final Context context = LoginActivity.this.getApplicationContext();
		@Override
		public void onComplete(Object response) {
			dismissLoading();
			Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
			// The response is cast to JSONObject; its access_token and openid are parsed and
			// passed to loginWithThirdParty.
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
			final QQresp qqResp = PojoParser.parseQQresp(values.toString());
			loginWithThirdParty(TencentQQ, qqResp.getAccess_token(), qqResp.getOpenid());
		}

		@Override
		public void onError(UiError e) {
			dismissLoading();
			Toast.makeText(LoginActivity.this, "授权出错: " + e.errorDetail, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			dismissLoading();
			Toast.makeText(LoginActivity.this, "授权取消", Toast.LENGTH_LONG).show();
		}

	}
	
	private WeiboAuth mWeiboAuth;
    private SsoHandler mSsoHandler;
    private Oauth2AccessToken mAccessToken;
    private TextView mTokenText;
    private Long qqExpires;
    private String qqOpenId;
    private String qqToken;
    private String wxCode;

	/**
	 * Handles Sina Weibo authorization. A valid session sends only the token to the server, with
	 * openid null. An invalid one shows a failure message that includes the bundle's "code" when
	 * present.
	 */
	class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                Toast.makeText(LoginActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                loginWithThirdParty(SinaWeiBo, mAccessToken.getToken(), null);
            } else {
                String code = values.getString("code");
                String message = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this, "授权取消", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(LoginActivity.this, "授权发生异常 : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /** 新浪微博授权所需的参数。 */
	public interface Constants {
        /** 替换为开发者的appkey */
        public static final String APP_KEY      = "YOUR_SINA_WEIBO_APP_KEY";
        //开发者申明
        public static final String REDIRECT_URL = "http://app.example/sinaweibo/oauth";
        //待授权scope
        public static final String SCOPE = "";
    }
}
