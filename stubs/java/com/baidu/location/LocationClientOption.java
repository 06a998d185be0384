// Stand-in for the Baidu location SDK, which can't be had: the client's options.
package com.baidu.location;

public class LocationClientOption {

    String prodName;
    String coorType = "gcj02";
    boolean openGps;
    int scanSpan;

    public void setProdName(String prodName) { this.prodName = prodName; }

    /** Recorded only: fixes carry Android's WGS-84 coordinates unconverted. */
    public void setCoorType(String coorType) { this.coorType = coorType; }

    /** false: only the network provider is asked */
    public void setOpenGps(boolean openGps) { this.openGps = openGps; }

    /** >= 1000 ms: a fix every scanSpan while started; less: one fix per start/requestLocation */
    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
}
