/*
 * Handles callbacks from the WeChat SDK after an authorization or share request, turning them into
 * toasts and, for an accepted login, a server-side sign-in. onCreate and onNewIntent hand the
 * launching intent to the SDK, which calls back into onResp. An accepted authorization passes its
 * code to loginWithThirdParty. A successful reply is written to the profile by setupUserProfile
 * and announced with a broadcast, while a failure with status 212 calls getUserInfo, whose success
 * takes the same store-and-broadcast path. Most outcomes end by finishing the activity, and each
 * request's loading indicator is dismissed in its finish callback.
 */
package com.lorvenia.crazysight.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lorvenia.crazysight.BaseActivity;
import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Login;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Reassigned on every intent received, in both onCreate and onNewIntent.
     */
    IWXAPI api;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public WXEntryActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent reads the SDK result out of the intent and calls onReq or onResp on this
        // activity.
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must run before handleIntent, which reads getIntent(); without it a relaunch would
        // dispatch the earlier intent again.
        setIntent(intent);
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.handleIntent(getIntent(), this);
    }

    /**
     * Requests coming from the SDK are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {}

    @Override
    public void onResp(BaseResp baseResp) {
        // Response types other than 1 and 2 reach the default branch, which neither shows a toast
        // nor finishes the activity.
        switch (baseResp.getType()) {
            case 1: // authorization response
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        Toast.makeText(this, "认证被否决", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        Toast.makeText(this, "您已取消授权登录", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        // The cast is made only for a successful type 1 response, which is
                        // expected to be a SendAuth.Resp carrying the authorization code.
                        SendAuth.Resp loginResp = (SendAuth.Resp) baseResp;
                        loginWithThirdParty(loginResp.code);
                        break;
                    default:
                        Toast.makeText(this, "未知错误", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;

            case 2: // share response
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        Toast.makeText(this, "分享成功！", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        Toast.makeText(this, "取消分享", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    default:
                        Toast.makeText(this, "未知错误，未分享成功，请稍后再试试", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Posts the code with fixed client_id and auth_type values. The loading shown here is
     * dismissed in onMBRequestFinish, whichever outcome callback ran.
     */
    private void loginWithThirdParty(String code) {
        showLoading();

        Params para = new Params(this);
        para.put("client_id", "3");
        para.put("auth_type", "4");
        para.put("code", code);

        HTTPREQ.THIRDPARTY_LOGIN.execute("", para, new MBJsonHttpResponseHandler(this) {

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                // Once the activity is destroyed, the toast, analytics event and finish are all
                // skipped.
                if (isDestroy)
                    return;

                Toast.makeText(WXEntryActivity.this, "网络连接出错", Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(WXEntryActivity.this, "wx_network_error");
                WXEntryActivity.this.finish();
            }

            @Override
            protected void onMBRequestException() {
                super.onMBRequestException();
                Toast.makeText(WXEntryActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                WXEntryActivity.this.finish();
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // The failure body is parsed into a Status whose message is both shown and sent as
                // the "wx_login_fail" analytics event.
                Status st = PojoParser.parseStatus(response.toString());
                Toast.makeText(WXEntryActivity.this, st.getMsg(), Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(WXEntryActivity.this, "wx_login_fail", st.getMsg());
                // 212 is the only status that keeps the activity open, because a second request to
                // getUserInfo then runs.
                if (st.getStatus() == 212) {
                    getUserInfo();
                } else {
                    WXEntryActivity.this.finish();
                }
            }

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                Login login = PojoParser.parseLogin(response.toString());

                // The profile is written before the broadcast, so anything reacting to
                // ACTION_WEIXIN_LOGIN_SUCC sees the new session already stored.
                setupUserProfile(login);
                //登录成功后发送广播
                sendBroadcast(new Intent("ACTION_WEIXIN_LOGIN_SUCC"));

                Toast.makeText(WXEntryActivity.this, "授权成功", Toast.LENGTH_SHORT).show();

                finish();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                dismissLoading();
            }

        });
    }

    /**
     * Copies the login result into the profile store: login flag, session id, user id, name,
     * mobile (from the contacts phone), notify power and message count. The avatar URL and
     * nickname go through the mProfileConstant field rather than getInstance(this).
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

    /**
     * Sends no fields beyond what Params adds itself. It is reached only after the login request
     * failed with status 212.
     */
    private void getUserInfo() {
        showLoading();

        Params para = new Params(this);

        // On success this mirrors the login success path, but with a different toast and a debug
        // log.
        HTTPREQ.GET_USER_INFO.execute("", para, new MBJsonHttpResponseHandler(this) {

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                // When the activity is already destroyed, nothing is stored or broadcast and
                // finish is not called.
                if (!isDestroy) {
                    Login login = PojoParser.parseLogin(response.toString());

                    setupUserProfile(login);
                    //登录成功后发送广播
                    sendBroadcast(new Intent("ACTION_WEIXIN_LOGIN_SUCC"));

                    Toast.makeText(WXEntryActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    Log.d("weixintest", "success");
                    finish();

                }
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                Status st = PojoParser.parseStatus(response.toString());
                Toast.makeText(WXEntryActivity.this, st.getMsg(), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                // Unlike the login handler, this error path does not check isDestroy or send an
                // analytics event.
                Toast.makeText(WXEntryActivity.this, "网络连接出错", Toast.LENGTH_SHORT).show();

                finish();
            }

            @Override
            protected void onMBRequestException() {
                super.onMBRequestException();
                Toast.makeText(WXEntryActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                finish();
            }

            // Pairs with the showLoading at the start of getUserInfo.
            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                dismissLoading();
            }
        });
    }

}
