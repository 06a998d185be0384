/*
 * Reads the channel tag and version name of the installed package, and splits an "&"-separated
 * "key=value" string into a map. Every method is static, keeps no state, and returns an empty
 * result when the package lookup fails.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class ConfigUtil {

    /**
     * 获取当前渠道
     */
    public static String getChannel(Context context) {
        // Stays empty when the package lookup throws.
        String channel = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns an absent key into the text "null", and a non-string meta-data
            // value into its string form.
            channel = String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return channel;
    }

    /**
     * @Description: 得到当前版本名字
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Any exception, not only a missing package, leaves the empty version name.
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 解析url中参数
     */
    public static HashMap<String, String> getPrama(String param) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // A pair like "a" or "a=" is stored with an empty value, and a value containing "="
        // is cut at its first "=".
        String[] params = param.split("&");
        for (String pra : params) {
            // A limit of -1 keeps trailing empty pieces, so "a=" splits into ["a", ""] rather than
            // ["a"].
            String[] prama = pra.split("=", -1);
            // Duplicate keys keep the last value: "a=1&a=2" maps a to "2". An empty input yields
            // one entry with key "" and value "".
            paramMap.put(prama[0], prama.length > 1 ? prama[1] : "");
        }
        return paramMap;
    }
}
