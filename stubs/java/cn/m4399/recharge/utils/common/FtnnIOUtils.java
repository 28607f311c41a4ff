/*
 * Stand-in for the billing library's file utility: the members the SDK calls.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FtnnIOUtils {

	/**
	 * The file's text, or null when it cannot be read.
	 */
	public static String readFile(File file) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			byte[] data = new byte[(int) file.length()];
			in.readFully(data);
			in.close();
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static File getExternalFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	public static File getCacheFile(Context ctx, String name) {
		return new File(ctx.getCacheDir(), name);
	}
}
