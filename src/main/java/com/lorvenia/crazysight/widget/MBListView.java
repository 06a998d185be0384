/*
 * A pull-to-refresh list that inflates its own refresh header and loading footer when an adapter
 * is set, and turns pull events into calls on a caller-supplied MBLoadAction. Pulling the header
 * calls loadAll. Stopping at the bottom in auto mode shows the footer spinner and calls loadMore,
 * and further loadMore calls wait until completeLoad(true). setProgressView installs the only
 * listener this class gives the base class for header events. That listener drives the progress
 * view, the header text and the arrow, and relays events to any listener stored by this class's
 * setOnUpRefreshListener.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.R;
import com.lorvenia.crazysight.listener.MBDownReFreshListener;
import com.lorvenia.crazysight.listener.MBUpReFreshListener;

import java.util.List;

public class MBListView extends MBAbsListView {
    private View headerView, footerView;
    private ImageView arrowImageView;
    private TextView showTextView;
    private boolean loadMoreFinished = true;
    private MBAbsListView.OnUpRefreshListener mOnUpRefreshListener = null;
    private MBSmoothProgressView progressView;
    private MBLoadAction mbLoadAction;
     private boolean isNoFooter = false;

    public MBListView(Context context) {
        super(context);
    }

    public MBListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MBListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Defaults to a smooth header pull, an auto-loading footer and no extra headers.
        setAdapter(adapter, null, MBAbsListView.PULL_SMOOTH, MBAbsListView.PULL_AUTO);
    }

    public void setAdapter(ListAdapter adapter, int upMode, int downMode) {
        setAdapter(adapter, null, upMode, downMode);
    }

    public void setAdapter(ListAdapter adapter, List<View> headerViews) {
        setAdapter(adapter, headerViews, MBAbsListView.PULL_NO_ACTION, MBAbsListView.PULL_AUTO);
    }

    /**
     * Each call inflates and adds a new footer and header before super.setAdapter. Any extra
     * header views sit below the pull header and switch it to PULL_NO_ACTION, so a release reports
     * no refresh.
     */
    public void setAdapter(ListAdapter adapter, List<View> headerViews, int upMode, int downMode) {
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_down_loading, null);
        super.addFooterView(footerView, downMode);

        headerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, null);
        showTextView = (TextView) headerView.findViewById(R.id.txt);
        arrowImageView = (ImageView) headerView.findViewById(R.id.up_down_arrow);

        super.addHeaderView(headerView, upMode);
        if (headerViews != null) {
            for(View v : headerViews){
                super.addHeaderView(v);
            }
            super.setUpMode(MBAbsListView.PULL_NO_ACTION);
        }
        super.setAdapter(adapter);

        // This goes through the override below, so it is only stored and runs when
        // setProgressView's relay forwards onRefresh.
        setOnUpRefreshListener(new MBUpReFreshListener() {
            @Override
            public void onRefresh() {
                tryLoadAll();

            }

            ;
        });

        // This goes straight to the base class, which calls it when scrolling stops at the bottom.
        setOnDownRefreshListener(new MBDownReFreshListener() {
            @Override
            public void onRefresh(View view) {
                if (getDownMode() == MBAbsListView.PULL_AUTO) {
                    showFooterLoading();
                    // 加载更多操作 ...
                    // 加载完成后调用 completeLoad 来完成加载

                     tryLoadMore();
                } else {
                    resetLayout();
                }
            }
        });
        // The list starts at the top, so this posts a header animation that settles at the hidden
        // padding.
        resetLayout();
            }

    public void setProgressView(final MBSmoothProgressView progressView) {
        this.progressView = progressView;
        super.setOnUpRefreshListener(new MBAbsListView.OnUpRefreshListener() {
            @Override
            public void onMoveBefore(float percent) {

                // Raising the percent to the power 1.5 makes progress start slowly; for example,
                // 0.5 becomes about 0.35.
                progressView.pullValue((float) Math.pow(percent, 1.5));
                if (showTextView != null && arrowImageView != null) {
                    showTextView.setVisibility(View.VISIBLE);
                    showTextView.setText("下拉刷新");
                    arrowImageView.setVisibility(View.VISIBLE);
                    arrowImageView.setImageResource(R.drawable.refresh_down_arrow);
                }
                if (mOnUpRefreshListener != null) {
                    mOnUpRefreshListener.onMoveBefore(percent);
                }
            }

            @Override
            public void onMoveAfter(float percent) {
                // Past the threshold the progress view is held full.
                progressView.pullValue(1.0f);

                if (showTextView != null && arrowImageView != null) {
                    showTextView.setText("松手刷新");
                    arrowImageView.setImageResource(R.drawable.refresh_up_arrow);
                }
                if (mOnUpRefreshListener != null) {
                    mOnUpRefreshListener.onMoveAfter(percent);
                }
            }

            @Override
            public void onRefresh() {
                progressView.startLoading();
                if (mOnUpRefreshListener != null) {
                    mOnUpRefreshListener.onRefresh();
                }
            }

            @Override
            public void onUnRefresh() {
                // onUnRefresh is not relayed to the stored listener.
                progressView.stopLoading();
            }
        });
    }

    @Override
    public void setOnUpRefreshListener(OnUpRefreshListener listener) {
        // Only stores the listener for the relay; it does not reach the base class directly.
        mOnUpRefreshListener = listener;
    }

    public void showFooterLoading() {
        // Does nothing after setNoFooter(true).
        if (footerView != null && !isNoFooter) {
            footerView.findViewById(R.id.loading_footer_no_more).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_footer_progressbar).setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    // 显示最下面的无更多
    public void showFooterNoMore() {
        if (footerView != null) {
            footerView.findViewById(R.id.loading_footer_no_more).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.loading_footer_progressbar).setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
            // PULL_SMOOTH tucks the footer behind its padding and stops auto loading, because the
            // base class only calls the down listener in PULL_AUTO.
            setDownMode(MBAbsListView.PULL_SMOOTH);
        }
    }

    // 隐藏最底部的无更多
    public void hideFooterView() {
        if (footerView != null) {
            footerView.findViewById(R.id.loading_footer_no_more).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_footer_progressbar).setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        }
    }

    // 隐藏头
    public void hideHeaderView() {
        hideHeaderView(true);
    }

    /**
     * Stops the progress animation and, on failure, shows a short toast; the header's padding is
     * restored by the base class's release animation.
     */
    public void hideHeaderView(Boolean isSucceed) {
        if (progressView != null) {
            progressView.stopLoading();
        }
        if (!isSucceed) {
            Toast.makeText(getContext(), "刷新失败", Toast.LENGTH_SHORT).show();
        }
    }

    public static interface MBLoadAction {
        void loadAll();
        void loadMore();
    }

    public void setMBLoadAction(MBLoadAction action){
        this.mbLoadAction = action;
    }

    public void tryLoadMore(){
        // The flag stays false until completeLoad(true), so repeated stops at the bottom start no
        // extra loads.
        if (loadMoreFinished && mbLoadAction != null) {
            loadMoreFinished = false;
            mbLoadAction.loadMore();
        }
    }

    public void tryLoadAll(){
        // Runs on each header refresh and hides the footer afterward.
        if (mbLoadAction != null) {
            mbLoadAction.loadAll();
            hideFooterView();
        }
    }

    /**
     * MBListView防止连续加载功能的方法
     */
    public void completeLoad(boolean isTrue) {
        // Passing false keeps loadMore blocked. The header stop and footer hide run 100 ms later,
        // and a footer in PULL_SMOOTH (for example after showFooterNoMore) stays visible.
        if (isTrue) {
            loadMoreFinished = true;
        }
        if (footerView != null) {
            footerView.findViewById(R.id.loading_footer_progressbar).setVisibility(View.GONE);
        }

         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideHeaderView();
                if (getDownMode() != MBAbsListView.PULL_SMOOTH) {
                    hideFooterView();
                }
            }
        }, 100);
    }

    /**
     * Needs setAdapter first, since footerView is created there. It also switches off auto loading
     * and stops showFooterLoading from showing the footer.
     */
    public void setNoFooter(boolean isNoFooter) {
        this.isNoFooter = isNoFooter;
        footerView.findViewById(R.id.loading_footer_no_more).setVisibility(View.GONE);
        footerView.findViewById(R.id.loading_footer_progressbar).setVisibility(View.GONE);
        setDownMode(MBAbsListView.PULL_SMOOTH);
    }

    public void completeLoad() {
        completeLoad(true);
    }
}
