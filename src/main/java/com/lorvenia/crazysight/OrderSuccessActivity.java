/*
 * Confirmation screen shown after an order is placed. It offers a way back to MainActivity and,
 * when the launching intent carried a "serial_id" extra, a button that opens OrderDetailActivity
 * with the same extras.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class OrderSuccessActivity extends BannerActivity implements View.OnClickListener {

    private String mSerialId;
    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.order_success_activity);
        setBannerTitle("填写订单");

        // Without a serial id there is no order to open, so the view-order button is hidden. Its
        // listener is still attached below, but a gone view receives no clicks.
        mSerialId = getIntent().getStringExtra("serial_id");
        if (mSerialId == null) {
            findViewById(R.id.view_order).setVisibility(View.GONE);
        }

        findViewById(R.id.view_order).setOnClickListener(this);
        findViewById(R.id.home).setOnClickListener(this);



    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.home:
                Intent home = new Intent(this, MainActivity.class);
                // CLEAR_TOP reuses a MainActivity already in the task and finishes the screens
                // above it, instead of stacking a new one.
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                break;
            case R.id.view_order:
                Intent order = new Intent(this, OrderDetailActivity.class);
                Bundle bdl = getIntent().getExtras();
                // All incoming extras, serial_id included, are forwarded to OrderDetailActivity
                // with write_db added as true.
                bdl.putBoolean("write_db", true);
                order.putExtras(bdl);
                startActivity(order);
                break;
        }


}
}
