/*
 * Shows a sight's traffic text, passed in the "traffic" extra, under a banner titled for traffic
 * info, with a fixed "no traffic info" message when the value is missing.
 */
package com.lorvenia.crazysight;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lorvenia.crazysight.util.MB;

public class SightDetailSummaryActivity extends BannerActivity {
    private String mTraffic;
    private TextView mTrafficView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTraffic = getIntent().getStringExtra("traffic");
        MB.print("MBDebug","traffic is "+mTraffic);
        setContentView(R.layout.detail_traffic_activity);
        setBannerTitle("交通信息");
        mTrafficView = (TextView) findViewById(R.id.traffic);
        // TextUtils.isEmpty covers both null and "", so either shows the fallback message.
        if(TextUtils.isEmpty(mTraffic)){
            mTrafficView.setText("暂无交通信息");
        }else{
            mTrafficView.setText(mTraffic);
        }
    }
    
}
