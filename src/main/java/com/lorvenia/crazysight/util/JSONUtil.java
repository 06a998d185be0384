/*
 * Maps each element of an org.json array into an object with Gson, and reads a response's "status"
 * field.
 */
package com.lorvenia.crazysight.util;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * json数组转化为对象列表
     */
    public static <T> ArrayList<T> jsonarrayToList(JSONArray array, Class<T> pojo) {
        ArrayList<T> reslist = new ArrayList<T>();
        // 解析
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each element is turned back into JSON text and parsed by a new Gson. A null
                // array gives an empty list.
                reslist.add(new Gson().fromJson(array.optString(i), pojo));
            }
        }
        return reslist;
    }

	public static boolean isSuccess(JSONObject response) {
		// optInt yields 0 for a missing status, which counts as failure.
		return response.optInt("status") == 200;
	}
}
