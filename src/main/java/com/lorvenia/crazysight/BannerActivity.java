package com.lorvenia.crazysight;

import android.view.View;
import android.widget.TextView;

/**
 * Base of the screens with a plain title bar: its back button leaves the screen and
 * setBannerTitle names it. Subclasses that handle clicks call super.onClick first.
 */
public class BannerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Runs after every setContentView, so a subclass that sets its layout after super.onCreate
     * still gets its back button wired.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Not every layout has its own bar (WebViewActivity's sits in a fragment).
        View back = findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(this);
        }
    }

    public void setBannerTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled here; other ids are left to the subclass.
        if (v.getId() == R.id.back) {
            exit();
        }
    }
}
