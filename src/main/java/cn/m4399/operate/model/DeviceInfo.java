/*
 * Collects device details in load(Context): network type, unique id and screen size from
 * SystemUtils, model and OS release from Build, and IMSI and phone number. It also reads a udid
 * from PropertyStore. Every field keeps its default (null or 0) until load runs. setUdid writes
 * through to PropertyStore under "udid", so a later load reads back the stored value.
 */
package cn.m4399.operate.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.m4399.operate.store.PropertyStore;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.SystemUtils;

/**
 * 封装设备相关信息的类。
 */
public class DeviceInfo {
    /**
     * 联网方式
     */
    @SuppressLint("SdCardPath")
    private String networkType;

    private String id;

    private int width;
    private int height;

    private String model;
    private String extra;
    private String osVersion;

    private String imsi;
    private String phone;

    private String udid;

    public DeviceInfo() {
    }

    /**
     * Call this before using the getters; it fills every field in one pass and logs the result.
     * extra is always set to the empty string.
     */
    public void load(Context context) {
        this.networkType = SystemUtils.getActiveNetworkType(context);
        this.id = SystemUtils.getUniqueID(context);

        // Width & Height
        DisplayMetrics displayMetrics = SystemUtils.getResolution(context);
        this.width = displayMetrics.widthPixels;
        this.height = displayMetrics.heightPixels;

        this.model = Build.MODEL;
        this.extra = "";
        this.osVersion = Build.VERSION.RELEASE;

        this.imsi = SystemUtils.getImsi(context);
        this.phone = SystemUtils.getTelNum(context);

        // With null as the default, getUdid returns null until some setUdid call has stored a
        // value.
        this.udid = PropertyStore.getInstance().getProperty("udid", null);

        FtnnLog.d("DeviceInfo inited: " + toString());
    }

    public static String getPlatform() {
        return "Android";
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getModel() {
        return model;
    }

    public String getExtra() {
        return extra;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getImsi() {
        return imsi;
    }

    public String getPhone() {
        return phone;
    }

    public final String getUdid() {
        return udid;
    }

    /**
     * Updates memory and PropertyStore together, so this object and later loads agree on the udid.
     */
    public void setUdid(String udid) {
        this.udid = udid;
        PropertyStore.getInstance().setProperty("udid", udid);
    }

    /**
     * Leaves out extra and udid.
     */
    @Override
    public String toString() {
        return "DeviceInfo ["
                + networkType + ", "
                + id + ", "
                + width + ", "
                + height + ", "
                + model + ", "
                + osVersion + ", "
                + imsi + ", "
                + phone + "]";
    }
}
