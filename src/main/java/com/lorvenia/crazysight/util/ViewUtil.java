package com.lorvenia.crazysight.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Gives a list a view to show while it is empty.
 */
public class ViewUtil {

    /**
     * Inflates layoutRes beside the list, in the list's parent, and makes it the list's empty view.
     */
    public static void setEmptyView(Activity activity, AbsListView list, int layoutRes) {
        ViewGroup parent = (ViewGroup) list.getParent();
        // Inflating against the parent gives the view the parent's layout params, and false leaves
        // the attaching to addView.
        View emptyView = activity.getLayoutInflater().inflate(layoutRes, parent, false);
        // The list's parent must be a ViewGroup, or the cast above fails.
        parent.addView(emptyView);
        list.setEmptyView(emptyView);
    }
}
