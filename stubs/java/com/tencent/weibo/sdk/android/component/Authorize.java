// Stand-in for the Tencent Weibo SDK, which can't be had: its web authorization screen. It
// answers as a user who consents: it stores a fresh access token and openid (random UUIDs) under
// ACCESS_TOKEN / OPEN_ID (and EXPIRES_IN, REFRESH_TOKEN, CLIENT_ID, AUTHORIZETIME) in the store
// Util.getSharePersistent reads, and finishes at once with RESULT_OK.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.api.util.Util;

import java.util.UUID;

public class Authorize extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows no page, unlike the Tencent Weibo SDK's web login screen.
        super.onCreate(savedInstanceState);
        Context c = getApplicationContext();
        String token = UUID.randomUUID().toString().replace("-", "");
        String openId = UUID.randomUUID().toString().replace("-", "");
        Util.saveSharePersistent(c, "ACCESS_TOKEN", token);
        Util.saveSharePersistent(c, "EXPIRES_IN", String.valueOf(90L * 24 * 3600));
        Util.saveSharePersistent(c, "OPEN_ID", openId);
        Util.saveSharePersistent(c, "REFRESH_TOKEN", "");
        Util.saveSharePersistent(c, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
        Util.saveSharePersistent(c, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000));
        setResult(RESULT_OK, new Intent().putExtra("ACCESS_TOKEN", token).putExtra("OPEN_ID", openId));
        finish();
    }
}
