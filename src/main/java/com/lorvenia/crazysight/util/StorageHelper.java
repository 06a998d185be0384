/*
 * Builds a file Uri for a new JPEG photo named from the current time, in a public
 * Pictures/CrazySight folder when external storage is mounted and in the app cache directory
 * otherwise. Only the path is built; the image file itself is not created.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StorageHelper {
	public static Uri getOutputMediaFileUri(Context c) {  
        File file = getOutputMediaFile(c);  
        return (file == null) ? null : Uri.fromFile(file);  
    } 
	
	private static File getOutputMediaFile(Context c) {  
        File mediaStorageDir;  
        // Any state other than MEDIA_MOUNTED falls back to the private cache directory.
        if (android.os.Environment.getExternalStorageState()  
                .equals(android.os.Environment.MEDIA_MOUNTED)) {  
            mediaStorageDir = new File(android.os.Environment  
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),  
                    "CrazySight");  
        } else {  
            mediaStorageDir = c.getCacheDir();  
        }  
  
        // A folder that is missing and cannot be created gives null, and the public method then
        // returns a null Uri.
        if (!mediaStorageDir.exists()) {  
            if (!mediaStorageDir.mkdirs()) {  
                MB.d("loge", "make media storage dir failed!");  
                return null;  
            }  
        }  
  
        // The time stamp has second resolution, so two calls within one second produce the same
        // file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")  
                .format(new Date());  
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator  
                + "IMG_" + timeStamp + ".jpg");  
  
        return mediaFile;  
    }  
	
}
