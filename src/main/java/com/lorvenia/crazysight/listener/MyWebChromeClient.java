package com.lorvenia.crazysight.listener;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * A chrome client that shows a page's load progress on a bar: the bar stays visible while the page
 * loads and is hidden once it reaches 100.
 */
public class MyWebChromeClient extends WebChromeClient {

    private final ProgressBar mProgressBar;

    public MyWebChromeClient(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Below 100 the bar is shown again, so a later page load after a finished one shows it
        // anew.
        if (newProgress < 100) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(newProgress);
        } else {
            // Filled to 100 before hiding.
            mProgressBar.setProgress(100);
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
