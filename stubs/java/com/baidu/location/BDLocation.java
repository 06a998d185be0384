// Stand-in for the Baidu location SDK, which can't be had: one location fix, made by
// LocationClient from Android's own last known location. locType 61 = GPS fix, 161 = network
// fix, 167 = no position to be had (the app counts it as a failure).
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {

    private final int locType;
    private final String time;
    private final double latitude;
    private final double longitude;
    private final float radius;

    BDLocation(int locType, long timeMillis, double latitude, double longitude, float radius) {
        this.locType = locType;
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getLocType() { return locType; }

    /** time of the fix, "yyyy-MM-dd HH:mm:ss" */
    public String getTime() { return time; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    /** accuracy in metres */
    public float getRadius() { return radius; }
}
