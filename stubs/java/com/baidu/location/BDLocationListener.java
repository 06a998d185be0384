// Stand-in for the Baidu location SDK, which can't be had: receives fixes on the main thread.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    /** never called by the stand-in */
    void onReceivePoi(BDLocation location);
}
