/*
 * Hosts a NearByFragment that receives all of this activity's intent extras, and titles the screen
 * with the "theme" extra.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ThemeActivity extends BannerActivity {

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.theme_activity);
        Intent intent = getIntent();
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedBundleInstance == null) {
            NearByFragment fragment = new NearByFragment();
            fragment.setArguments(intent.getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

        String keyword = getIntent().getStringExtra("theme");
        ((TextView) findViewById(R.id.title)).setText(keyword);
    }
}
