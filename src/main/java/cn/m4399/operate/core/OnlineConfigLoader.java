/*
 * Fetches the game's online configuration by posting the device parameters, phone number and IMSI,
 * then applies and caches the result. A response is valid only when its code is "100" and it has a
 * result object. A valid result is saved to a property file, pushed into the shared DeviceManager
 * game model and handed to the callback. An invalid response or HTTP failure goes to
 * fallbackConfig, which replays the last cached result unless a refresh was requested. The
 * callback field persists across load calls; passing null keeps the previous one, initially a
 * no-op.
 */
package cn.m4399.operate.core;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfigLoader {

	private DeviceManager deviceManager;
	private String phone;
	private String imsi;
	/**
	 * No-op default so that delivery never has to check for a missing callback.
	 */
	private ConfigCallback callback = new ConfigCallback() {

		@Override
		public void onConfigReceived(JSONObject config) {

		}

		@Override
		public void onLoadFailed() {

		}
	};
	private PropertyUtils properties;

	public interface ConfigCallback {
		void onConfigReceived(JSONObject config);

		void onLoadFailed();
	}

	public OnlineConfigLoader(Context ctx) {
		deviceManager = DeviceManager.getInstance();
		// Phone and IMSI are read once here; load() also depends on DeviceManager.init having run,
		// since device params are built from its Context.
		phone = SystemUtils.getTelNum(ctx);
		imsi = SystemUtils.getImsi(ctx);
		properties = new PropertyUtils(ctx, "ope_sdk", "online_config");
	}

	public void load(final boolean refresh, ConfigCallback configCallback) {
		if (null != configCallback) {
			callback = configCallback;
		}
		// A fresh client per call; replies arrive through the handler below, so load() returns
		// before any callback fires.
		final AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device", deviceManager.getDeviceParams());
		params.put("phone", phone);
		params.put("imsi", imsi);
		FtnnLog.v("init sdk config params: [ preload: " + refresh + ", params: "
				+ params + "]");
		client.post("https://m.gameapi.example/openapi/game-config.html", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						FtnnLog.v("onSuccess: [ statusCode=" + statusCode
								+ ", response=" + response + "]");
						if (null == response
								|| !response.optString("code").equals("100")
								|| null == response.optJSONObject("result")) {
							fallbackConfig(refresh);
							return;
						}

						onConfigLoaded(response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						FtnnLog.v("onFailure: [ statusCode=" + statusCode
								+ ", errorResponse=" + errorResponse + "]");
						fallbackConfig(refresh);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						FtnnLog.v("onFailure: [ statusCode=" + statusCode
								+ ", responseString=" + responseString + "]");
						fallbackConfig(refresh);
					}

				});
	}

	private void onConfigLoaded(JSONObject response) {
		JSONObject result = response.optJSONObject("result");
		saveConfig(result);
		// 每次都刷新client_id以及game_union为最新结果
		String clientId = result.optString("client_id", "");
		// An empty or missing value leaves the previous client id unchanged; the key below follows
		// the same rule for the game union.
		if (!StringUtils.isEmpty(clientId)) {
			deviceManager.setClientId(clientId);
		}
		String key = result.optString("key", "");
		if (!StringUtils.isEmpty(key)) {
			deviceManager.setGameUnion(key);
		}
		// Unlike the two strings above, these are always written: a missing forums_id stores -1,
		// and any is_autoupdate other than "1" turns auto-update off.
		int forumsId = result.optInt("forums_id", -1);
		deviceManager.getGameConfig().setForumsId(forumsId);

		boolean autoUpdate = "1".equals(result.optString("is_autoupdate"));
		deviceManager.getGameConfig().setAutoUpdate(autoUpdate);
		FtnnLog.v("After net config loaded: " + deviceManager);
		callback.onConfigReceived(result);
	}

	private void fallbackConfig(boolean refresh) {
		try {
			// With refresh true the cache is skipped and failure is reported at once; otherwise
			// the cached result is passed on if it parses. The cached object is not applied to
			// DeviceManager, and exceptions thrown by the callback are caught and only printed.
			if (!refresh) {
				JSONObject localConfig = loadCachedConfig();
				if (null != localConfig) {
					callback.onConfigReceived(localConfig);
				} else {
					callback.onLoadFailed();
				}
			} else {
				callback.onLoadFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveConfig(JSONObject config) {
		properties.setProperty("online_config", config.toString());
	}

	/**
	 * Returns null when nothing was saved or when the stored text is not valid JSON.
	 */
	private JSONObject loadCachedConfig() {
		String config = properties.getProperty("online_config", null);
		JSONObject result = null;
		if (null != config) {
			try {
				result = new JSONObject(config);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
