/*
 * Shows search results for the keyword in the launching intent. On first creation it adds a
 * NearByFragment that receives all the intent extras as arguments, and it always titles the screen
 * with the keyword.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SearchResultActivity extends BannerActivity {

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.search_result_activity);
		Intent intent = getIntent();
		if (savedBundleInstance == null) {
			NearByFragment fragment=new NearByFragment();
			fragment.setArguments(intent.getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
		String keyword = getIntent().getStringExtra("keyword");
		((TextView)findViewById(R.id.title)).setText(keyword);
	}
}
