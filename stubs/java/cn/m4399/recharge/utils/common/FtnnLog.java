/*
 * Stand-in for the billing library's log utility: the members the SDK calls, written to android.util.Log.
 */
package cn.m4399.recharge.utils.common;

import android.util.Log;

public class FtnnLog {
	private static final String TAG = "m4399";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String format, Object... args) {
		Log.i(TAG, args.length == 0 ? format : String.format(format, args));
	}
}
