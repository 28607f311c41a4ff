/*
 * Stand-in for the billing library's string utility: the members the SDK calls.
 */
package cn.m4399.recharge.utils.common;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static int str2Int(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * True for a non-empty string of digits only.
	 */
	public static boolean checkDigitalString(String s) {
		return s != null && s.matches("[0-9]+");
	}
}
