package com.lorvenia.crazysight;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows a sight's preferential policy: the "title" extra in the banner, the "msg" extra below.
 */
public class SaverDetailActivity extends BannerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saver_detail_activity);
        // After setContentView, since setBannerTitle finds R.id.title in the layout and ignores
        // the call without one.
        setBannerTitle(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.saver_detail_msg)).setText(getIntent().getStringExtra("msg"));
    }

}
