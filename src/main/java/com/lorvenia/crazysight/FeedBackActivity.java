/*
 * Lets the user type feedback and, on send, appends it as a timestamped row to the on-screen
 * container. Rows are added only to the view hierarchy, one per send tap.
 */
package com.lorvenia.crazysight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedBackActivity extends BannerActivity implements View.OnClickListener {

    private ViewGroup mContainer;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.feed_back_activity);
        setBannerTitle("咨询与反馈");
        mContainer = (ViewGroup) findViewById(R.id.container);

        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Passes the click to BannerActivity before checking for the send button.
        super.onClick(view);
        if (view.getId() == R.id.send) {
            // An empty field still adds a row, with empty text.
            String comment = ((EditText)findViewById(R.id.feedback_field)).getText().toString();
            addRow(comment);
        }
    }

    private void addRow(String msg) {
        // Inflated against the container for layout params but not attached, then added at the
        // end; the time uses the device clock in year-month-day hour:minute:second form.
        View row = LayoutInflater.from(this).inflate(R.layout.row_feedback, mContainer, false);
        ((TextView)row.findViewById(R.id.time)).setText(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        ((TextView)row.findViewById(R.id.text)).setText(msg);
        mContainer.addView(row);
    }
}
