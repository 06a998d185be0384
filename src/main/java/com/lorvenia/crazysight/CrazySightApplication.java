/*
 * Builds the shared services once, when the process starts and before any screen's onCreate runs:
 * the REST client singleton, the image loader singleton with memory and disk caching on by
 * default, a second image manager reached through the static getImageLoader, and the location
 * proxy. Screens then reach these through the application object or the static members.
 */
package com.lorvenia.crazysight;

import android.app.Application;
import android.os.Build;

import com.baidu.location.BDLocation;
import com.lorvenia.crazysight.http.MBRestClient;
import com.lorvenia.crazysight.location.BaiduLocationProxy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;

/**
 * The application: makes the HTTP client, the two image loaders and the location proxy before any
 * screen starts.
 */
public class CrazySightApplication extends Application {

    public static int sysVersion = Build.VERSION.SDK_INT;

    public static BDLocation mBaiduLocation;

    private static ImageManager imageManager;

    public ImageLoader imageLoader;

    public BaiduLocationProxy mBaidu;

    public String mMyCity;

    public String mMyProvince;

    @Override
    public void onCreate() {
        super.onCreate();
        // Called only so the client singleton exists early; the returned instance is not kept.
        MBRestClient.getInstance();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build();
        // The loader is a process-wide singleton, so this init also configures later
        // ImageLoader.getInstance() callers such as the photo pager.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        imageManager = new ImageManager(this, new LoaderSettings.SettingsBuilder().build(this));

        mBaidu = BaiduLocationProxy.getInstance(this);
    }

    /**
     * Returns the manager built in onCreate, not the imageLoader field.
     */
    public static ImageManager getImageLoader() {
        return imageManager;
    }
}
