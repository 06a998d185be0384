/*
 * Base implementation of the pull-down refresh callback whose onRefresh does nothing, for
 * subclasses to override.
 */
package com.lorvenia.crazysight.listener;

import android.view.View;

import com.lorvenia.crazysight.widget.MBAbsListView;

/**
 * 下拉刷新的监听事件
 * 
 * 
 */
public class MBDownReFreshListener implements MBAbsListView.OnDownRefreshListener {

    @Override
    public void onRefresh(View v) {

    }

}
