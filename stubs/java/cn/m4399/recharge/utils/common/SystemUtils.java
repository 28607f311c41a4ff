/*
 * Stand-in for the billing library's system utility: the members the SDK calls, read from the
 * Android framework.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class SystemUtils {

	/**
	 * The active network's type name, "" when there is none.
	 */
	public static String getActiveNetworkType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? "" : info.getTypeName();
	}

	public static String getTelNum(Context ctx) {
		try {
			return telephony(ctx).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getImsi(Context ctx) {
		try {
			return telephony(ctx).getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	private static TelephonyManager telephony(Context ctx) {
		return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getUniqueID(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static DisplayMetrics getResolution(Context ctx) {
		return ctx.getResources().getDisplayMetrics();
	}

	public static PackageInfo getPkgInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static ApplicationInfo getAppInfo(Context ctx) {
		return ctx.getApplicationInfo();
	}

	/**
	 * The app's manifest meta-data value of the key, null when absent.
	 */
	public static Object getMetadata(Context ctx, String key) {
		try {
			Bundle data = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return data == null ? null : data.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
