/*
 * Gathers the running game's identity in init(Context), in this order. Name and key come from
 * manifest metadata, falling back to OperateCenterConfig. Package name, version and installed APK
 * path come from package info. Channel, client id and game union come from PropertyStore. The
 * channel step needs apkPath to be set first, because it may scan the APK. After init, the
 * resolved game key and client id are written back to PropertyStore. setClientId also persists,
 * while the other setters change only memory.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.store.PropertyStore;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameInfo {

    private String gameName;
    private String gameKey;
    private String gameUnion;
    private String channel;
    /**
     * 应用包名
     */
    private String packageName = "";
    /**
     * 应用版本名
     */
    private String versionName = "";
    /**
     * 应用版本号
     */
    private int versionCode = 0;

    /**
     * Path to the installed APK.
     */
    private String apkPath = "";

    /**
     * Stays -1 until setForumsId is called.
     */
    private int forumsId = -1;

    private String clientId;

    private boolean autoUpdate;

    public GameInfo() {
    }

    /**
     * Anything not found keeps its initial value: empty names and versionCode 0 when package info
     * is null, and an empty apkPath when application info is null.
     */
    public void init(Context context) {
        this.gameName = readGameName(context);
        this.gameKey = readGameKey(context);
        PackageInfo packageInfo = SystemUtils.getPkgInfo(context);
        if (packageInfo != null) {
            this.packageName = packageInfo.packageName;
            this.versionName = packageInfo.versionName;
            this.versionCode = packageInfo.versionCode;
        }
        ApplicationInfo applicationInfo = SystemUtils.getAppInfo(context);
        if (applicationInfo != null) {
            this.apkPath = applicationInfo.sourceDir;
        }

        this.channel = PropertyStore.getInstance().getProperty("CANAL_IDENTIFIER", "");
        // The APK is scanned only when no channel is stored yet and the manifest flag is on; a
        // stored channel is used as it is.
        if (TextUtils.isEmpty(channel) && isMultiChannelEnabled(context)) {
            // 尝试读取渠道名称
            this.channel = resolveChannel(apkPath);
        }

        this.clientId = PropertyStore.getInstance().getProperty("client_id", "");
        this.gameUnion = PropertyStore.getInstance().getProperty("game_union", "");

        FtnnLog.d("GameInfo inited: " + toString());

        // Persists gameKey, which may be the config fallback rather than the manifest value,
        // together with whatever client_id was loaded.
        saveProperties();
    }

    private void saveProperties() {
        HashMap<String, String> items = new HashMap<String, String>();
        items.put("GAME_KEY", gameKey);
        items.put("client_id", clientId);
        PropertyStore.getInstance().setProperties(items);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return versionName;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
    }

    public String getChannel() {
        return channel;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setForumsId(int forumsId) {
        this.forumsId = forumsId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
        setProperty("client_id", clientId);
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Metadata values may be of any type, so toString turns them into text. A missing key gives
     * null, which makes the callers fall back to OperateCenterConfig.
     */
    private String readMetadata(Context context, final String key) {
        Object obj = SystemUtils.getMetadata(context, key);
        return obj == null ? null : obj.toString();
    }

    private String readGameKey(Context context) {
        String applicationKey = readMetadata(context, "gamekey");

        if (applicationKey == null) {
            applicationKey = OperateCenterConfig.getConfig().getGameKey();
        }

        return applicationKey;
    }

    private String readGameName(Context context) {
        String applicationName = readMetadata(context, "name");

        if (applicationName == null) {
            applicationName = OperateCenterConfig.getConfig().getGameName();
        }

        return applicationName;
    }

    /**
     * Stores only a non-empty channel under "CANAL_IDENTIFIER", so after a failed scan nothing is
     * stored and the next init scans again.
     */
    private String resolveChannel(final String apkPath) {
        // 检测渠道名称
        String channel = scanChannelFromApk(apkPath);
        if (!TextUtils.isEmpty(channel)) {
            // 记住渠道名称
            PropertyStore.getInstance().setProperty("CANAL_IDENTIFIER", channel);
        }
        return channel;
    }

    /**
     * Bundle.getBoolean gives false for an absent key, and NameNotFoundException also leaves
     * false, so the scan runs only when the flag is explicitly true.
     */
    private boolean isMultiChannelEnabled(Context context) {
        boolean ret = false;
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                ret = appInfo.metaData.getBoolean("FTNN_FLAG_ENABLE_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            FtnnLog.v("Multi-channel distribution disabled!");
        }

        FtnnLog.d("Enabled multi channel distribution ? " + ret);
        return ret;
    }

    private void setProperty(String key, String value) {
        PropertyStore.getInstance().setProperty(key, value);
    }

    /**
     * Walks the zip entries of the APK and stops at the first directory entry of size 0 whose name
     * contains the prefix tested below. Returns "" when no entry matches or opening the archive
     * throws IOException.
     */
    private String scanChannelFromApk(final String source) {
        FtnnLog.d("Start at: " + System.currentTimeMillis());
        String channel = "";
        try {
            ZipFile zf = new ZipFile(source);
            Enumeration<? extends ZipEntry> e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String entryName = entry.getName();
                /**
                 *是否是文件夹，而且文件的大小是0
                 *获取的文件夹因为是assets文件，为m4399_{channel}，这样我们就可以比较文件名截取渠道名了
                 *
                 *如果需要判断渠道是否是指定的渠道，请在匹配字符串assets/m4399中改成渠道名称就ok了
                 * **/
                if (entry.isDirectory() && (entry.getSize() == 0)) {
                    // The channel is the text between the first underscore in the whole entry name
                    // and its last slash. Example: a matching entry ending in "_abc/" gives "abc".
                    if (entryName.contains("assets/m4399")) {
                        // 获取文件夹= m4399_{channel}
                        channel = entryName.substring(
                                entryName.indexOf('_') + 1, entryName.lastIndexOf("/"));
                        break;
                    }
                }
            }
            zf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FtnnLog.v("End at: " + System.currentTimeMillis() + ", detect channel name: " + channel);
        return channel;
    }

    @Override
    public String toString() {
        return "GameInfo: ["
                + gameName + ", "
                + gameKey + ", "
                + gameUnion + ", "
                + channel + ", "
                + packageName + ", "
                + versionName + ", "
                + versionCode + ", "
                + apkPath + ", "
                + forumsId + ", "
                + clientId + "]";
    }
}
