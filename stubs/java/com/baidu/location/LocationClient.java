// Stand-in for the Baidu location SDK, which can't be had. A device stand-in: fixes come from
// Android's LocationManager, the last known location of the GPS or network provider (the more
// recent one), so a run or a test sets the position through Android's location service
// (Robolectric: ShadowLocationManager.setLastKnownLocation). With no position each fix is a
// failure, locType 167. Fixes go to the listeners on the main thread: one right after start()
// or requestLocation(), then one every scanSpan ms while started.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;
    private boolean mPending;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mPending = false;
            if (!mStarted) return;
            BDLocation location = locate();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
                l.onReceiveLocation(location);
            }
            // a listener may have stopped, or restarted and so already scheduled, the client
            if (mStarted && !mPending && mOption.scanSpan >= 1000) schedule(mOption.scanSpan);
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) mOption = option;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        if (mStarted) return;
        mStarted = true;
        schedule(0);
    }

    public void stop() {
        mStarted = false;
        mPending = false;
        mHandler.removeCallbacks(mTick);
    }

    /** Asks for a fix now. 0: asked; 1: not started; 2: no listener. */
    public int requestLocation() {
        if (!mStarted) return 1;
        if (mListeners.isEmpty()) return 2;
        schedule(0);
        return 0;
    }

    private void schedule(long delayMillis) {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, delayMillis);
        mPending = true;
    }

    private BDLocation locate() {
        Location best = null;
        String bestProvider = null;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            String[] providers = mOption.openGps
                    ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[] {LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                        bestProvider = provider;
                    }
                } catch (RuntimeException e) { // no permission, or no such provider
                    Log.d("LocationClient", provider + ": " + e);
                }
            }
        }
        if (best == null) return new BDLocation(167, System.currentTimeMillis(), 0, 0, 0);
        int type = LocationManager.GPS_PROVIDER.equals(bestProvider) ? 61 : 161;
        long time = best.getTime() > 0 ? best.getTime() : System.currentTimeMillis();
        return new BDLocation(type, time, best.getLatitude(), best.getLongitude(), best.getAccuracy());
    }
}
