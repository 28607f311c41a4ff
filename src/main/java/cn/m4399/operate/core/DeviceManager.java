/*
 * Keeps a lazily created singleton that owns the device, game and user models plus a property
 * store, and turns them into the device-parameter JSON string sent with requests. init(ctx) must
 * run before getDeviceParams or getProperty, because it sets the Context used to read the network
 * type and creates the property store. The JSON is assembled by string concatenation from model
 * getters and the debug flag of OperateCenterConfig, with the network type re-read on every build.
 */
package cn.m4399.operate.core;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.util.HashMap;

/**
 * 维护设备、游戏和用户数据模型
 */
public class DeviceManager {
	private static DeviceManager instance;
	private DeviceInfo deviceInfo = new DeviceInfo();
	private GameInfo gameConfig = new GameInfo();
	private UserInfo serverSession = new UserInfo();
	private PropertyUtils properties;
	private Context context;

	private DeviceManager() {
	}

	public static DeviceManager getInstance() {
		synchronized (DeviceManager.class) {
			if (null == instance) {
				instance = new DeviceManager();
			}
		}
		return instance;
	}

	/**
	 * 初始化设备数据管理类
	 * 
	 * @param ctx
	 *            环境句柄
	 */
	public void init(Context ctx) {
		context = ctx;
		properties = new PropertyUtils(ctx, "ope_sdk", "device");
		deviceInfo.load(ctx);
		gameConfig.init(ctx);
		// Replaces the session object on each init, so a reference obtained earlier from
		// getServerSession() does not see the newly loaded uid.
		serverSession = new UserInfo();
		serverSession.loadUid(ctx);
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public GameInfo getGameConfig() {
		return gameConfig;
	}

	public UserInfo getServerSession() {
		return serverSession;
	}

	/**
	 * Package-private so only classes in this package, such as OnlineConfigLoader, can push
	 * server-issued values into the game model.
	 */
	void setClientId(String clientId) {
		gameConfig.setClientId(clientId);
	}

	void setGameUnion(String gameUnion) {
		gameConfig.setGameUnion(gameUnion);
	}

	/**
	 * 获取追加了UID的设备参数
	 */
	public String getDeviceParams() {
		// buildParams ends with a closing brace, so this replacement adds UID as the last key:
		// ...,"NETWORK_TYPE":"X"} becomes ...,"NETWORK_TYPE":"X","UID":"123"}.
		return buildParams().replace("}",
				",\"UID\":\"" + serverSession.getUid() + "\"}");
	}

	private String buildParams() {
		StringBuilder sb = new StringBuilder();
		OperateCenterConfig settings = OperateCenterConfig.getConfig();
		sb.append("{").append("\"DEVICE_IDENTIFIER\":\"")
			.append(deviceInfo.getId()).append("\",")
			.append("\"SCREEN_RESOLUTION\":\""
					+ deviceInfo.getWidth() + "*" + deviceInfo.getHeight() + "\",")
			.append("\"DEVICE_MODEL\":\"" + deviceInfo.getModel() + "\",")
			.append("\"DEVICE_MODEL_VERSION\":\"" + deviceInfo.getExtra() + "\",")
			.append("\"SYSTEM_VERSION\":\"" + deviceInfo.getOsVersion() + "\",")
			.append("\"PLATFORM_TYPE\":\"" + DeviceInfo.getPlatform() + "\",")
			.append("\"GAME_KEY\":\"" + gameConfig.getGameKey() + "\",")
			.append("\"CANAL_IDENTIFIER\":\"" + gameConfig.getChannel() + "\",");
		// SERVER_SERIAL appears only when the session type is non-empty, so consumers must allow
		// the key to be absent.
		if (!TextUtils.isEmpty(serverSession.getType())) {
			sb.append("\"SERVER_SERIAL\":\"" + serverSession.getType() + "\",");
		}
		sb
				.append("\"SDK_VERSION\":\"" + SingleOperateCenter.getVersion() + "\",")
				.append("\"GAME_VERSION\":\"" + gameConfig.getVersion() + "\",")
				.append("\"BID\":\"" + gameConfig.getPackageName() + "\",")
				.append("\"IMSI\":\"" + deviceInfo.getImsi() + "\",")
				.append("\"PHONE\":\"" + deviceInfo.getPhone() + "\",");
		String udid = deviceInfo.getUdid();
		// Only UDID is normalised, so that a null id becomes an empty string instead of the text
		// null.
		if (udid == null) {
			udid = "";
		}
		sb.append("\"UDID\":\"" + udid + "\",")
		.append("\"DEBUG\":\"" + String.valueOf(settings.isDebugEnabled()) + "\"");
		// Has to run before the concat below so the appended value reflects current connectivity,
		// not the one stored by the previous build.
		updateNetworkType();
		return sb.toString().concat(
		// 网络类型随状态而变，每次重新获取
				",\"NETWORK_TYPE\":\"" + deviceInfo.getNetworkType() + "\"}");
	}

	private void updateNetworkType() {
		deviceInfo.setNetworkType(SystemUtils.getActiveNetworkType(context));
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Does nothing if init() has not yet created the store.
	 */
	public void setProperty(String key, String value) {
		if (null != properties) {
			properties.setProperty(key, value);
		}
	}

	public void setProperties(HashMap<String, String> datas) {
		if (null != properties && null != datas) {
			properties.setProperties(datas);
		}
	}

	@Override
	public String toString() {
		return "Device: \n" + getDeviceInfo().toString() + "\n"
				+ getGameConfig().toString() + "\n"
				+ getServerSession().toString();
	}
}
