/*
 * Checks for a game update over HTTP, downloads the full apk or a patch on a worker thread with
 * resume and md5 checks, and opens the system installer. State passes through the singleton in
 * call order. doCheck stores checkResult, doDownload reads it and sets verifiedApk, and doInstall
 * uses verifiedApk. Called out of order, doDownload reports failure and doInstall does nothing.
 * Download progress and finish callbacks are posted to the main thread. autoCheck chains all three
 * steps behind a dialog when the game config enables auto update.
 */
package cn.m4399.operate.control.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.core.DeviceManager;
import cn.m4399.operate.core.ResultStrings;
import cn.m4399.operate.model.CheckApkResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.util.FileHasher;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 游戏更新：检查、下载（全量包或增量包，可断点续传，md5 校验）、安装，以及自动更新。
 */
public class UpdateManager {
	/**
	 * Holds the single manager. destroy clears it, so the next getInstance builds a new one with
	 * the context passed at that time.
	 */
	private static UpdateManager instance;
	private Context context;
	/**
	 * 更新文件的存储目录
	 */
	private String gameDir;
	/**
	 * The last successful check response. It stays null until a check succeeds, and a failed check
	 * leaves the previous value in place.
	 */
	private CheckApkResult checkResult;
	/**
	 * 校验通过、可以安装的 apk
	 */
	private File verifiedApk;
	/**
	 * Moves the download callbacks onto the main thread, since download runs on a worker thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private UpdateManager(Context context) {
		this.context = context;
		// Update files live under the app's external files directory, and mkdirs leaves an
		// existing directory as it is.
		File dir = new File(context.getExternalFilesDir(null), "m4399_upgrade");
		dir.mkdirs();
		gameDir = dir.getPath();
	}

	/**
	 * The context passed on the first call is kept. Contexts passed in later calls are ignored
	 * until destroy.
	 */
	public static UpdateManager getInstance(Context context) {
		synchronized (UpdateManager.class) {
			if (null == instance) {
				instance = new UpdateManager(context);
			}
		}
		return instance;
	}

	public static void destroy() {
		instance = null;
	}

	/**
	 * 配置开启了自动更新时检查更新，有更新则弹框提示
	 */
	public void autoCheck() {
		// Does nothing unless the game config's auto-update flag is set. Any result other than
		// APK_CHECK_NEED_UPDATE, failures included, shows no dialog.
		if (!DeviceManager.getInstance().getGameConfig().isAutoUpdate()) {
			return;
		}
		doCheck(new Callbacks.OnCheckFinishedListener() {
			@Override
			public void onCheckResponse(UpgradeInfo info) {
				if (info.getResultCode() == UpgradeInfo.APK_CHECK_NEED_UPDATE) {
					showUpgradeDialog(info);
				}
			}
		});
	}

	private void showUpgradeDialog(UpgradeInfo info) {
		// For a compulsory update the dialog cannot be dismissed by back and has no cancel button,
		// leaving only the download button. A successful download from that button goes straight
		// on to doInstall.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(info.getUpgradeMsg())
				.setCancelable(!info.isCompel())
				.setPositiveButton(ResultStrings.resultStrings.get(51),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doDownload(new Callbacks.OnDownloadListener() {
									@Override
									public void onDownloadProgress(long progress, long max) {
									}

									@Override
									public void onDownloadFinished(boolean success, int resultCode,
											String message) {
										FtnnLog.v("Auto update: " + message);
										if (success) {
											doInstall();
										}
									}
								});
							}
						});
		if (!info.isCompel()) {
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FtnnLog.v(ResultStrings.resultStrings.get(50));
						}
					});
		}
		builder.show();
	}

	/**
	 * Posts the device params and the installed version code. On a JSON reply, the parsed result
	 * is stored in checkResult before the listener sees it, so that doDownload can use it.
	 */
	public void doCheck(final Callbacks.OnCheckFinishedListener listener) {
		RequestParams params = new RequestParams();
		params.put("device", DeviceManager.getInstance().getDeviceParams());
		params.put("versioncode", String.valueOf(DeviceManager.getInstance().getGameConfig().getVersionCode()));
		new AsyncHttpClient().post("https://m.gameapi.example/openapi/check-upgrade.html", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						FtnnLog.v("Check upgrade: " + response);
						checkResult = new CheckApkResult(gameDir, response);
						listener.onCheckResponse(checkResult.toUpgradeInfo());
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						onCheckFailed(statusCode, listener);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						onCheckFailed(statusCode, listener);
					}
				});
	}

	/**
	 * Builds a failure result without touching checkResult. Any nonzero HTTP status becomes code
	 * 53 with the check-error string.
	 */
	private void onCheckFailed(int statusCode, Callbacks.OnCheckFinishedListener listener) {
		// 没有收到应答视为无网络
		CheckApkResult result = statusCode == 0
				? new CheckApkResult(-2, "m4399_ope_no_network")
				: new CheckApkResult(53, "m4399_ope_update_result_check_error");
		listener.onCheckResponse(result.toUpgradeInfo());
	}

	public void doDownload(final Callbacks.OnDownloadListener listener) {
		// Fails at once, through the main-thread callback, if no check has succeeded or the result
		// carries no upgrade info.
		final GameUpgradeInfo info = null == checkResult ? null : checkResult.getUpgradeInfo();
		if (null == info) {
			finishDownload(listener, false);
			return;
		}
		if (info.isHaveLocalApk()) {
			// An apk the check already found locally is used as is. Its path is taken from the
			// patch path by dropping ".patch", so game.apk.patch becomes game.apk.
			verifiedApk = new File(info.getApkPath().replace(".patch", ""));
			finishDownload(listener, true);
			return;
		}
		// The download runs on its own thread. Any Exception there counts as failure, and
		// finishDownload still reports the result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					success = download(info, listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finishDownload(listener, success);
			}
		}).start();
	}

	private void finishDownload(final Callbacks.OnDownloadListener listener, final boolean success) {
		// Code 52 means success and 54 means failure. The message is the result string for that
		// code.
		final int code = success ? 52 : 54;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDownloadFinished(success, code, ResultStrings.resultStrings.get(code));
			}
		});
	}

	private boolean download(GameUpgradeInfo info, final Callbacks.OnDownloadListener listener)
			throws Exception {
		// A patch is checked against the patch md5; a full download is checked against the apk
		// md5.
		String fileMd5 = info.isPatch() ? info.getPatchMd5() : info.getMd5File();
		File file = new File(info.getApkPath());
		// meta 记录正在下载的文件的 md5，下次检查时据此保留未完成的文件
		File meta = new File(gameDir, ".upgrade_meta");
		OutputStream metaOut = new FileOutputStream(meta);
		metaOut.write(fileMd5.getBytes("UTF-8"));
		metaOut.close();

		// 续传已有的部分文件
		long done = file.length();
		HttpURLConnection conn = (HttpURLConnection) new URL(info.getDownUrl()).openConnection();
		// Only a partial file requests a byte range. A missing or empty file has length 0 and is
		// downloaded from the start.
		if (done > 0) {
			conn.setRequestProperty("Range", "bytes=" + done + "-");
		}
		int status = conn.getResponseCode();
		// A server that ignores the range answers 200 with the whole file. The offset is then
		// reset, so the file is overwritten rather than appended to.
		if (status != HttpURLConnection.HTTP_PARTIAL) {
			done = 0;
		}
		// Any status other than 200 or 206 fails, and the partial file is kept for a later resume.
		if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
			return false;
		}
		// The total is the offset plus the remaining length. With 1000 bytes on disk and a 206
		// reply of Content-Length 4000, max is 5000.
		final long max = done + conn.getContentLength();
		InputStream in = conn.getInputStream();
		// Appends only when resuming from a nonzero offset; otherwise the file is truncated.
		OutputStream out = new FileOutputStream(file, done > 0);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				done += n;
				final long progress = done;
				// Each buffer read posts one progress callback carrying the running byte count.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDownloadProgress(progress, max);
					}
				});
			}
		} finally {
			out.close();
			in.close();
		}

		File apk = file;
		// The whole file, including any resumed part, is hashed once the stream has ended.
		if (!fileMd5.equals(FileHasher.computeMd5(file))) {
			// 文件已损坏，不能续传，删除后需重新下载
			file.delete();
			meta.delete();
			return false;
		}
		// A patch is applied to the installed apk, writing the new apk next to the patch under the
		// name without ".patch".
		if (info.isPatch()) {
			apk = new File(info.getApkPath().replace(".patch", ""));
			applyPatch(file, apk);
		}
		// The final apk, whether patched or downloaded, must match the full-apk md5. A mismatch
		// deletes only the apk and leaves the patch and the meta file in place.
		if (!info.getMd5File().equals(FileHasher.computeMd5(apk))) {
			apk.delete();
			return false;
		}
		// Reached only after every hash check has passed.
		verifiedApk = apk;
		return true;
	}

	/**
	 * 将增量包合并到已安装的 apk 上，得到新的 apk
	 */
	private void applyPatch(File patch, File apk) throws Exception {
		// The patch base is the apk this app is installed from, so a bsdiff patch only works if it
		// was made against that exact file.
		InputStream oldIn = new FileInputStream(SystemUtils.getAppInfo(context).sourceDir);
		InputStream patchIn = new FileInputStream(patch);
		OutputStream out = new FileOutputStream(apk);
		try {
			// Both the old apk and the patch are read fully into memory before patching.
			Patch.patch(IOUtils.toByteArray(oldIn), IOUtils.toByteArray(patchIn), out);
		} finally {
			oldIn.close();
			patchIn.close();
			out.close();
		}
	}

	/**
	 * Returns without action when there is no verified apk or the file has since been removed.
	 * Otherwise it opens the file with the package-archive MIME type. NEW_TASK is needed because
	 * the stored context need not be an activity.
	 */
	public void doInstall() {
		if (null == verifiedApk || !verifiedApk.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(verifiedApk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
