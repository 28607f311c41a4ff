/*
 * Stand-in for the billing library's persistent key/value store, kept in SharedPreferences named
 * from dir and name, so values last across restarts.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PropertyUtils {
	private final SharedPreferences prefs;

	public PropertyUtils(Context ctx, String dir, String name) {
		prefs = ctx.getSharedPreferences(dir + "_" + name, Context.MODE_PRIVATE);
	}

	public String getProperty(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setProperty(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void setProperties(HashMap<String, String> values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> e : values.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.commit();
	}
}
