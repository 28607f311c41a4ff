/*
 * Groups the SDK's callback interfaces for a raw JSON response, an update-check result, and
 * download progress and completion. UpdateManager calls the last two.
 */
package cn.m4399.operate.model.callback;

import cn.m4399.operate.UpgradeInfo;

import org.json.JSONObject;

/**
 * SDK 的回调接口
 */
public class Callbacks {

	public interface JsonCallback {
		void onResponse(JSONObject response);
	}

	/**
	 * 检查更新完成的回调
	 */
	public interface OnCheckFinishedListener {
		void onCheckResponse(UpgradeInfo info);
	}

	/**
	 * 下载更新的回调
	 */
	public interface OnDownloadListener {
		/**
		 * 下载进度，单位为字节
		 */
		void onDownloadProgress(long progress, long max);

		/**
		 * 下载结束
		 */
		void onDownloadFinished(boolean success, int resultCode, String message);
	}
}
