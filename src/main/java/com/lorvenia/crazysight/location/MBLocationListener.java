package com.lorvenia.crazysight.location;

import com.baidu.location.BDLocation;

/**
 * 原生定位类 和百度的定位listener提供一致的接口
 * 
 */
public class MBLocationListener {

    /**
     * 定位
     * 
     * @param location
     *      定位结果
     */
    public void onLocationChanged(BDLocation location) {
        
    }
    
    /**
     * 定位错误
     */
    public void onLocationError() {
        
    }
    
    /**
     * 定位失败
     */
    public void onLocationFaile() {
        
    }
}
