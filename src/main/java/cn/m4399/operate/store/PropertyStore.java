/*
 * A lazily created singleton that passes each read and write straight to DeviceManager's property
 * methods. It keeps no values of its own, so the properties persist wherever DeviceManager stores
 * them.
 */
package cn.m4399.operate.store;

import cn.m4399.operate.core.DeviceManager;

import java.util.HashMap;

/**
 * 持久化的键值存储，交由 DeviceManager 的设备属性文件保存。
 */
public class PropertyStore {
	private static PropertyStore instance;

	private PropertyStore() {
	}

	/**
	 * Creates the instance under the class lock on the first call.
	 */
	public static PropertyStore getInstance() {
		synchronized (PropertyStore.class) {
			if (null == instance) {
				instance = new PropertyStore();
			}
		}
		return instance;
	}

	public String getProperty(String key, String defaultValue) {
		return DeviceManager.getInstance().getProperty(key, defaultValue);
	}

	public void setProperty(String key, String value) {
		DeviceManager.getInstance().setProperty(key, value);
	}

	public void setProperties(HashMap<String, String> datas) {
		DeviceManager.getInstance().setProperties(datas);
	}
}
