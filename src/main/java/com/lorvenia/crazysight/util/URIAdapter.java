package com.lorvenia.crazysight.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class URIAdapter
{
	private static String host = "crazysight://";
		  
	public static String[] resolveFromUrl(String url)
	{
		if (url.contains(host)) {
			url = url.substring(host.length(), url.length());
            return url.split("/");
		} else {
			return new String[0];
		}
	}
	
	public static Map<String, String> getPramasFromUrl(String url){
	    int position = url.indexOf("?");
	    Map<String, String> map;
	    String []pramas;
	    // A '?' at index 0, or no '?' at all, gives an empty map. Pairs without '=' are skipped,
	    // "a=b=c" keeps only "b", and a repeated key keeps its last value.
	    if (position > 0) {
            pramas = url.substring(position + 1, url.length()).split("&");
            map = new HashMap<String, String>();
            for (String prama : pramas) {
                String[] result = prama.split("=");
                if (result.length > 1) {
                    map.put(result[0], result[1]);
                }
            }
        } else {
            map = new HashMap<String, String>();
        }
	    return map;
    }
	
	public static Intent putPrama(Map<String, String> pramas, Intent intent){
	    for (String key : pramas.keySet()) {
	        intent.putExtra(key, pramas.get(key));
        }
	    return intent;
	}
	public String getRealImage(Context context, String sImage)
	{
		if(sImage == null)
			return null;
			
		String sRealUrl = ProfileConstant.getInstance(context).getTcimage_url_base()+"300_225/"+sImage;
		return sRealUrl;		
	}
	
	public enum SizeCode
	{
		ImageSizeXS(0), ImageSizeS(1), ImageSizeM(2), ImageSizeL(3), ImageSizeXL(4);
		private int nCode;
		private SizeCode(int _nCode)
		{nCode = _nCode;}
	}
	
	public String getRealImage(Context context, SizeCode sizecode, String sImage)
	{
		String sRealUrl = null;
		if(sImage == null){
			return null;
		}
			
		String sURLBASE = ProfileConstant.getInstance(context).getTcimage_url_base();
		// For base B, ImageSizeM and "a.jpg" the result is B + "350_263/a.jpg"; a null image name
		// returns null before the base is read.
		switch(sizecode)
		{
		case ImageSizeXS:
			sRealUrl = sURLBASE+ "134_100/" + sImage;
			break;
		case ImageSizeS:
			sRealUrl = sURLBASE+ "300_225/" + sImage;
			break;
		case ImageSizeM:
			sRealUrl = sURLBASE+ "350_263/" + sImage;
			break;
		case ImageSizeL:
			sRealUrl = sURLBASE+ "448_228/" + sImage;
			break;
		case ImageSizeXL:
			sRealUrl = sURLBASE+ "740_350/" + sImage;
			break;
		default:
			sRealUrl = sURLBASE+"300_225/"+sImage;
		}
		
		return sRealUrl;		
	}
}
