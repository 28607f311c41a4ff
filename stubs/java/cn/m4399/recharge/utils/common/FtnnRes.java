/*
 * Stand-in for the billing library's resource utility: the text of the app's string resource of a name.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import cn.m4399.operate.OperateCenterConfig;

public class FtnnRes {

	/**
	 * Resolved in the app context that OperateCenterConfig holds; null when there is none or no such
	 * string.
	 */
	public static String RStringStr(String name) {
		Context ctx = OperateCenterConfig.getConfig().getAppContext();
		if (ctx == null) {
			return null;
		}
		int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
		return id == 0 ? null : ctx.getString(id);
	}
}
