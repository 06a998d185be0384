/*
 * Splash screen that prepares app settings and then opens the first real screen. onCreate stores a
 * built-in image rule, then starts the config and image-rule requests, whose results overwrite
 * values in ProfileConstant; a successful config also binds the push token. Each onResume starts a
 * thread that waits 1.5 seconds and then launches the city selector on first launch or the main
 * screen otherwise, and onPause interrupts that wait. The launch does not wait for the requests to
 * finish.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;

import com.avos.avoscloud.AVInstallation;
import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.MyConfig;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

// 第一个页面
public class SplashActivity extends BaseActivity {
    private Runnable welcomeRunnable;
    private Thread welcomeThread;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.splash_activity);
        // Initializes the profile store before the steps below write to it.
        ProfileConstant.getInstance(this);
        // The default rule is stored before getImgRule runs, so a rule exists even if that request
        // fails; a successful response replaces it.
        setDefaultImgRule();
        getConfig();
        getImgRule();

        welcomeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt from onPause during this sleep throws, which skips the launch;
                    // the next onResume starts a new 1.5 second wait.
                    Thread.sleep(1500);
                    lanuchApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread is created on each resume, because a Thread cannot be started twice.
        welcomeThread = new Thread(welcomeRunnable);
        welcomeThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (welcomeThread != null) {
            welcomeThread.interrupt();
        }
    }

    private void getConfig() {
        Params params = new Params(this);
        HTTPREQ.CONFIG.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MyConfig config = PojoParser.parseMyConfig(response.toString());
                // Stores the session id, the login flag (1 means logged in, any other value means
                // not) and both image base URLs, then registers the push token.
                ProfileConstant.getInstance(SplashActivity.this).setSessionId(config.getSession_id());
                ProfileConstant.getInstance(SplashActivity.this).setIsLogin(config.getLogin() == 1 ? true : false);
                ProfileConstant.getInstance(SplashActivity.this).setTcimage_url_base(config.getTcimage_url_base());
                ProfileConstant.getInstance(SplashActivity.this).setTchotelimage_url_base(config.getHotelimage_url_base());
                bindToken();
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // A failure sends the server's message as an analytics event.
                Status status = PojoParser.parseStatus(response.toString());
                MobclickAgent.onEvent(SplashActivity.this, "config_faile", status.getMsg());
                MB.print("MBDebug", "request unknow error");
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                SplashActivity.this.onNetworkError();
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });
    }

    private void setDefaultImgRule() {
        String default_img_rule = "{image.baade.lorvenia.com: [\"@70w_70h_1c_1e.jpg\",\"@160w_160h_1c_1e.jpg\",\"@240w_240h_1c_1e.jpg\",\"@500w_4000h.jpg\",\"@640w_4000h.jpg\",\"@80w_80h_1c_1e.jpg\",\"@120w_120h_1c_1e.jpg\",\"@250w_4000h.jpg\"],\n" +
                "baade-image.b0.upaiyun.com: [\"!70x70.jpg\",\"!160x160.jpg\",\"!240x240.jpg\",\"!500x0.jpg\",\"!640x0.jpg\",\"!80x80.jpg\",\"!120x120.jpg\",\"!250x0.jpg\"]}";
        ProfileConstant.getInstance(SplashActivity.this).setImgRule(default_img_rule);
    }
    private void getImgRule() {
        Params params = new Params(this);
        // Requests the image rules for product_id 2.
        int product_id = 2;
        params.put("product_id", product_id);
        HTTPREQ.CONFIG_IMG_RULE.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                JSONObject jsoObject = response.optJSONObject("result");
                // The result's image_regular object becomes the stored rule, replacing the
                // default. message_count reads as 0 when absent, because optInt is used.
                ProfileConstant.getInstance(SplashActivity.this).setImgRule(jsoObject.optJSONObject("image_regular").toString());
                ProfileConstant.getInstance(SplashActivity.this).setMessageNumConfig(jsoObject.optInt("message_count"));
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
            }

            @Override
            protected void onMBRequestException() {
                super.onMBRequestException();
            }

        });
    }

    /**
     * A first launch goes to the city selector and later launches to the main screen. finish
     * removes the splash screen from the back stack.
     */
    private void lanuchApp() {
        Intent intent;
        if (ProfileConstant.getInstance(this).getIsFirstLaunch()) {
            intent = new Intent(this, CitySelectorActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void bindToken() {
        Params params = new Params(this);
        // The push installation id is sent as the token only when sysVersion exceeds 8; otherwise
        // the token is empty. client_id is always sent as "3".
        if (getApp().sysVersion > 8)
            params.put("token", AVInstallation.getCurrentInstallation().getInstallationId());
        else
            params.put("token", "");
        params.put("channel", "");
        params.put("client_id", "3");
        HTTPREQ.BIND_PUSH.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.debug(response.toString());
            }
        });
    }
}
