/*
 * Adds "load more" paging to a ListView: a scroll listener asks the registered listener for the
 * next page when the list nears its end. Two flags gate that request: enabled switches paging on
 * or off, and isLoading blocks repeat requests while a page loads. Callers should call startLoad
 * before fetching and completeLoad after it, or every scroll event near the end fires again. An
 * inflated footer shows either a progress bar or a "no more" view.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvenia.crazysight.R;

public class ObservableListView extends ListView {
	/**
	 * While false, scrolling never asks for more data; enable and disable also swap the footer's
	 * two views.
	 */
	private boolean enabled = true;
	private boolean isLoading = false;
	private ListViewListener listViewListener = null;
	/**
	 * Inflated once in init; all footer methods work on this one instance.
	 */
	private LinearLayout mFooter;
	private Context mContext;

	public ObservableListView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}

	public void setListViewListener(ListViewListener listViewListener) {
		this.listViewListener = listViewListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added as non-selectable before the adapter is set, so the list wraps the
		// adapter with room for the footer.
		addFooterView(mFooter, "Loading", false);
		super.setAdapter(adapter);
	}

	// 加载更多
	public void enable() {
		enabled = true;
		if (mFooter != null)
			mFooter.findViewById(R.id.loading_footer_progressbar).setVisibility(View.VISIBLE);
		if (mFooter != null)
			mFooter.findViewById(R.id.loading_footer_no_more).setVisibility(View.GONE);
	}

	// 底部完成
	public void disable() {
		enabled = false;
		mFooter.findViewById(R.id.loading_footer_progressbar).setVisibility(View.GONE);
		mFooter.findViewById(R.id.loading_footer_no_more).setVisibility(View.VISIBLE);
	}

	// 隐藏FooterView
	public void footerMiss() {
		mFooter.setVisibility(View.GONE);
	}

	public void startLoad() {
		// Adds the footer again only when none is attached, for example after removeFooter.
		if (getFooterViewsCount() <= 0)
			addFooterView(mFooter);
		isLoading = true;
	}

	public void completeLoad() {
		isLoading = false;
	}

	public void removeFooter() {
		removeFooterView(mFooter);
	}

	/**
	 * 初始化
	 */
	private void init() {
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (listViewListener != null) {
					// totalItemCount includes the footer, so a list holding only the footer (count
					// 1) never fires.
					if (enabled && !isLoading && totalItemCount > 1)
						if (getLastVisiblePosition() == -1 || getLastVisiblePosition() >= totalItemCount - 3)
							listViewListener.onScrollEnded();
				}
			}
		});

		// The footer is inflated with no parent, so its root layout params come from the list when
		// it is added.
		mFooter = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.loading_footer, null);
		mFooter.setClickable(false);
	}

	/**
	 * ListView监听
	 */
	public interface ListViewListener {
		public void onScrollEnded();
	}
}
