// Stand-in for the Sina Weibo SDK, which can't be had. authorize() answers as a user who
// consents: later, on the main thread, the listener's onComplete gets a Bundle with a fresh
// access_token and uid (random) and expires_in. No activity is involved, so authorizeCallBack
// has nothing to do.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
    }

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
                values.putString("expires_in", String.valueOf(30L * 24 * 3600));
                values.putString("uid", String.valueOf(1000000000L + new Random().nextInt(1000000000)));
                if (listener != null) listener.onComplete(values);
            }
        });
    }

    /**
     * Empty here; the Sina SDK finishes authorization from this activity result.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
