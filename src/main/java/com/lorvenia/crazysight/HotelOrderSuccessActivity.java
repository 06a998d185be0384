/*
 * Confirms a placed hotel order, offering to open that order by the serial id from the intent or
 * to return to the main screen. Without a serial id, the view-order button is hidden. Opening the
 * order passes write_db as true, and going home finishes any activities above an existing
 * MainActivity.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class HotelOrderSuccessActivity extends BannerActivity implements View.OnClickListener {
    private String mSerialId;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.hotel_order_success_activity);
        setBannerTitle("\u586b\u5199\u8ba2\u5355");
        mSerialId = getIntent().getStringExtra("serial_id");
        // The button is hidden, but its click listener is still attached below.
        if (mSerialId == null)
            findViewById(R.id.view_order).setVisibility(View.GONE);
        findViewById(R.id.view_order).setOnClickListener(this);
        findViewById(R.id.home).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.view_order:
            Intent intent2 = new Intent(this, HotelOrderDetailActivity.class);
            intent2.putExtra("serial_id", mSerialId);
            intent2.putExtra("write_db", true);
            startActivity(intent2);
            break;
        case R.id.home:
            Intent intent1 = new Intent(this, MainActivity.class);
            // If MainActivity is already in the task, the activities above it are finished instead
            // of a new copy being stacked.
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            break;
        default:
            break;
        }
    }
}
