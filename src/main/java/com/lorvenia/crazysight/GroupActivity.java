package com.lorvenia.crazysight;

import android.os.Bundle;
import android.view.View;

/**
 * One forum group's topic list: hosts GroupFragment, which reads the "groupId" (long) and
 * "groupName" (String) extras, and supplies the back button the fragment hides.
 */
public class GroupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        // forum_activity must contain group_back and fragment_container, both looked up below.
        setContentView(R.layout.forum_activity);

        findViewById(R.id.group_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        // After a recreation the fragment manager restores the fragment with its arguments.
        if (savedBundleInstance == null) {
            GroupFragment fragment = new GroupFragment();
            // The intent extras become the fragment's arguments as they are, so any extra besides
            // groupId and groupName comes along too.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
