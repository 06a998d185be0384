/*
 * Shows a web page inside an EventFragment. It passes the decoded URL, the decoded title (or the
 * default "网页" when none is given) and the showBanner flag from the intent extras. On a page whose
 * url contains "alipay.com", the Back key leaves for the order list instead of going back.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.URLEncodeUtils;

public class WebViewActivity extends BannerActivity {
    public Boolean mShowBanner;
    public String url;
    public String title;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.event_activity);
        Bundle mBundle = getIntent().getExtras();
        url = mBundle.getString("url");
        title = mBundle.getString("title");
        // showBanner is false when the extra is missing. A missing url makes decodeURL throw
        // below.
        mShowBanner = mBundle.getBoolean("showBanner");
        EventFragment mEvent = new EventFragment();
        MB.print("MBDebug", "web view load url is " + url);
        Bundle bundle = new Bundle();
        bundle.putString("url", URLEncodeUtils.decodeURL(url));
        bundle.putBoolean("showBanner", mShowBanner);
        // An empty or missing title falls back to the default label.
        if (!TextUtils.isEmpty(title))
            bundle.putString("title", URLEncodeUtils.decodeURL(title));
        else
            bundle.putString("title", "网页");
        mEvent.setArguments(bundle);

        // After a recreation the fragment manager restores the page's fragment.
        if (savedBundleInstance == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.webview_content, mEvent);
            ft.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean ret = false;
        // indexOf > 0 needs the text to appear after the first character, which holds for any URL
        // that begins with a scheme. On these pages a first Back press (repeat count 0) clears the
        // activities above OrderListActivity and returns there. Other keys and other pages get the
        // default handling.
        if (url.indexOf("alipay.com") > 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                Intent intent = new Intent(this, OrderListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, keyEvent);
            }
        } else {
            ret = super.onKeyDown(keyCode, keyEvent);
        }
        return ret;
    }
}
