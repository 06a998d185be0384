package com.lorvenia.crazysight;

import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Shared base for fragments, the twin of BaseActivity: image loading, receiver registration,
 * the profile and the chosen city and province.
 */
public class BaseFragment extends Fragment {

    protected ReceiverManager mReceiverManager;

    protected ProfileConstant mProfileConstant;

    protected Resources mRes;

    protected boolean mNoMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, when the fragment is attached and getActivity() is not null.
        mReceiverManager = new ReceiverManager(getActivity());
        mProfileConstant = ProfileConstant.getInstance(getActivity());
        mRes = getResources();
    }

    @Override
    public void onDestroy() {
        // Receivers registered through mReceiverManager are released here.
        mReceiverManager.unregisterReceiver();
        super.onDestroy();
    }

    public CrazySightApplication getApp() {
        // Valid only while attached: getActivity() is null before onAttach and after onDetach.
        return (CrazySightApplication) getActivity().getApplication();
    }

    public Application getApplication() {
        return getActivity().getApplication();
    }

    public void loadPhoto(ImageView view, String url) {
        // Uses the loader CrazySightApplication initialised, with its default memory and disk
        // caching.
        getApp().imageLoader.displayImage(url, view);
    }

    public void loadPhoto(ImageView view, String url, ImageLoadingListener listener) {
        getApp().imageLoader.displayImage(url, view, listener);
    }

    /**
     * Empty by default; subclasses override what they need.
     */
    protected void onNetworkError() {}

    /**
     * Does nothing by default; a subclass that shows a reload view overrides it.
     */
    protected void reloadData() {}

    /**
     * Reads the profile afresh on each call rather than through mProfileConstant.
     */
    long getMyCityId() {
        return ProfileConstant.getInstance(getActivity()).getMyCityId();
    }

    long getMyProvinceId() {
        return ProfileConstant.getInstance(getActivity()).getMyProvinceId();
    }
}
