/*
 * Stand-in for the billing library's time utility: the member the SDK calls.
 */
package cn.m4399.recharge.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FtnnTimeUtils {

	/**
	 * A time in seconds as a yyyy-MM-dd date.
	 */
	public static String formatDate(int seconds) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000L));
	}
}
