/*
 * A base class for the app's activities. In onCreate it sets up shared helpers: the image tag
 * factory, resources, the location proxy from the application, a receiver manager and the profile.
 * It also adds transitions to startActivity and exit, shows and dismisses a blocking loading
 * dialog, and reports resume and pause to the analytics SDKs. For network errors it swaps a
 * ListView for the layout's refresh_view, whose click calls the reloadData hook. Subclasses
 * override reloadData and onNetworkError, and their layouts must contain R.id.refresh_view to use
 * those helpers.
 */
package com.lorvenia.crazysight;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.avoscloud.AVAnalytics;
import com.baidu.location.BDLocation;
import com.lorvenia.crazysight.location.BaiduLocationProxy;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

    protected View mReloadBtn;

    protected ImageManager imageManager;

    protected ImageTagFactory imageTagFactory;

    protected Resources mRes;

    protected ProfileConstant mProfileConstant;

    protected BaiduLocationProxy mBaidu;

    private Dialog mLoadingDialog;

    protected ReceiverManager mReceiverManager;
    
    protected boolean isDestroy = false;

    /**
     * Subclasses must call this first. onDestroy uses mReceiverManager, which only exists once
     * this has run.
     */
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        imageManager = CrazySightApplication.getImageLoader();
        // Images shown through this factory use a transparent placeholder, fade in, and save
        // thumbnails.
        imageTagFactory = ImageTagFactory.newInstance(this, R.drawable.transparent);
        imageTagFactory.setAnimation(R.anim.fade_in);
        imageTagFactory.setSaveThumbnail(true);
        mRes  = getResources();
        mBaidu = getBaidu();
        mReceiverManager = new ReceiverManager(this);
        mProfileConstant = ProfileConstant.getInstance(this);
        
    }

    /**
     * Both loadPhoto overloads go through the application's imageLoader, not the imageManager
     * field.
     */
    public void loadPhoto(ImageView view, String url) {
        getApp().imageLoader.displayImage(url, view);
    }

    public void loadPhoto(ImageView view, String url, ImageLoadingListener listener) {
        getApp().imageLoader.displayImage(url, view, listener);
    }

    
    public BaiduLocationProxy getBaidu() {
        return ((CrazySightApplication) getApplication()).mBaidu;
    }

    public BDLocation getBaiduLocation() {
        CrazySightApplication application = ((CrazySightApplication) getApplication());
        // This returns the location kept in a static field of the application class, not one held
        // by this activity.
        return CrazySightApplication.mBaiduLocation;
    }

    public CrazySightApplication getApp() {
        return ((CrazySightApplication) getApplication());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void exit() {
        finish();
        // The return transition is applied right after finish so that it goes with the closing
        // activity.
        ViewUtils.setReturnTransition(BaseActivity.this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch through this activity gets the enter transition, including launches made by
        // subclasses.
        ViewUtils.setEnterTransition(BaseActivity.this);
    }

    public void showLoading() {
        // Each call builds a new dialog and replaces mLoadingDialog, so dismissLoading only
        // reaches the one shown most recently.
        mLoadingDialog = new Dialog(BaseActivity.this, R.style.MyDialog);
        View view = getLayoutInflater().inflate(R.layout.mb_progress_dialog_layout, null);
        mLoadingDialog.setContentView(view);
        // Because it is not cancelable, the back key cannot close it; only dismissLoading can.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();
    }

    public void showLoading(boolean cancleAble) {
        mLoadingDialog = new Dialog(BaseActivity.this, R.style.MyDialog);
        View view = getLayoutInflater().inflate(R.layout.mb_progress_dialog_layout, null);
        mLoadingDialog.setContentView(view);
        mLoadingDialog.setCancelable(cancleAble);
        mLoadingDialog.show();
    }

    public void dismissLoading() {
        // Errors from dismiss, for example when the window is already gone, are printed instead of
        // thrown.
        try {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /** UMeng */
    protected void onResume() {
        super.onResume();
        /** MobclickAgent.onResume(this) 之后将会重新为Session计时 */
        MobclickAgent.onResume(this);
        // AVAnalytics is only told when sysVersion is above 8, so a value of 9 reports to both
        // SDKs and 8 reports only to MobclickAgent.
        if (getApp().sysVersion > 8) {
            AVAnalytics.onResume(this);
        }
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (getApp().sysVersion > 8) {
            AVAnalytics.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before receivers are unregistered and super runs, so callbacks that
        // arrive later can check it.
        isDestroy = true;
        mReceiverManager.unregisterReceiver();
        super.onDestroy();
    }
    
    protected void onNetworkError() {}
    
    protected void showRefreshView(ListView hideView) {
        // 8 is View.GONE. The list and its empty view are both hidden, so only the refresh button
        // is visible.
        hideView.setVisibility(8);
        View hideEmpty = hideView.getEmptyView();
        if (hideEmpty != null) {
            hideEmpty.setVisibility(8);
        }
        mReloadBtn = findViewById(R.id.refresh_view);
        mReloadBtn.setVisibility(0);
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap hands control to the subclass, which usually calls hideRefreshView and
                // then refetches.
                reloadData();
            }
        });
    }
    
    protected void hideRefreshView(ListView showView) {
        showView.setVisibility(0);
        View emptyView = showView.getEmptyView();
        if (emptyView != null) {
            emptyView.setVisibility(0);
        }
        findViewById(R.id.refresh_view).setVisibility(8);
    }
    
    /**
     * The default does nothing. Subclasses that use showRefreshView override it to retry their
     * request.
     */
    protected void reloadData() {}

}
