/*
 * Base implementation of the four pull-up paging callbacks that does nothing, so a subclass can
 * override only the callbacks it needs.
 */
package com.lorvenia.crazysight.listener;

import com.lorvenia.crazysight.widget.MBAbsListView;

/**
 * 上拉翻页事件
 * 
 * 
 */
public class MBUpReFreshListener implements MBAbsListView.OnUpRefreshListener {

    @Override
    public void onMoveBefore(float percentage) {

    }

    @Override
    public void onMoveAfter(float percentage) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onUnRefresh() {

    }
    
    
}
