/*
 * ListView with an optional keyword header and a loading footer. addHeader inflates and attaches
 * the header, showHeader and hiddenHeader toggle it, and startLoad and completeLoad add and remove
 * the footer around a load.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.R;

public class HintListView extends ListView {

	private LinearLayout mHeader;
	private LinearLayout mFooter;
	private Context mContext;

	@SuppressWarnings("deprecation")
	public HintListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		init();
	}

	public HintListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		init();
	}

	@SuppressWarnings("deprecation")
	public HintListView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// The footer is inflated once per instance with no parent and reused on every startLoad.
		mFooter = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.loading_footer, null, false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * On older platform versions, header views must be added before setAdapter is called.
	 */
	public void addHeader() {
		mHeader = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.list_item_hint_header, this, false);
		this.addHeaderView(mHeader);
	}

	public void showHeader(String keyword) {
		// Does nothing until addHeader has created the header.
		if (mHeader != null) {
			TextView keywordView = (TextView) mHeader.findViewById(R.id.keyword);
			keywordView.setText(keyword);			
			mHeader.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	public void hiddenHeader(){
		if (mHeader != null) {
			mHeader.setVisibility(LinearLayout.GONE);
		}
	}
	
	public void startLoad() {
		// Removes mFooter before adding it again, so repeated startLoad calls leave a single copy.
		for (int i=getFooterViewsCount(); i>0; i--) {
			this.removeFooterView(mFooter);
		}
		this.addFooterView(mFooter);
	}

	public void completeLoad() {
		this.removeFooterView(mFooter);
	}
}
