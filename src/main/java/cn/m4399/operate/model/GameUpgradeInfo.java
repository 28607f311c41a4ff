/*
 * Holds one upgrade offer and works out where its download lives and whether a usable local copy
 * already exists. The constructor copies the fields and picks a patch or a full APK depending on
 * whether "patch" is empty. It then builds the target path in gameDir and checks any file already
 * there. A local APK counts only if its archive versionCode and MD5 both match. Failing that, a
 * matching MD5 in gameDir/.upgrade_meta keeps the files. Otherwise the files and the meta are
 * deleted.
 */
package cn.m4399.operate.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.util.FileHasher;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * 游戏更新包信息，包括增量包 (patch) 和全量包 (apk)。
 */
@SuppressWarnings("serial")
public class GameUpgradeInfo implements Serializable {

    /**
     * 游戏 ID
     */
    private String id;
    /**
     * 包名
     */
    private String packageName;
    /**
     * 版本号
     */
    private String version;
    /**
     * 内部版本号
     */
    private int versionCode;
    /**
     * 发布日期
     */
    private String releaseDate;
    /**
     * 版本类型(0:不强制用户更新 1:强制用户更新)
     */
    private int compel;
    /**
     * 更新内容描述
     */
    private String updateInfo;

    /**
     * apk 的 md5 值
     */
    private String md5File;

    /**
     * 安装包大小文本描述
     */
    private String sizeText;
    /**
     * 安装包大小字节数
     */
    private long sizeByte;

    /**
     * 下载地址
     */
    private String downUrl;

    /**
     * 增量包的 md5
     */
    private String patchMd5;

    /**
     * 增量包的名字
     */
    private String patch;
    /**
     * 增量包大小
     */
    private String patchSize;

    /**
     * 此次返回的安装包类型
     */
    private int upgradeType;
    /**
     * apk 或 patch 包最终的存储地址
     */
    private String apkPath;
    /**
     * 设定的检测更新路径
     */
    private String gameDir;
    /**
     * 本地是否已有可用的安装包
     */
    private boolean haveLocalApk;

    /**
     * The order of the steps below matters. gameDir is set before the meta checks and deletes,
     * which build paths from it, and initUpgradeType runs before buildApkPath and isPatch, which
     * read upgradeType. Missing keys give "" or 0, so an absent "patch" means a full-APK upgrade.
     */
    public GameUpgradeInfo(String gameDir, JSONObject data) {
        id = data.optString("id");
        packageName = data.optString("packag");
        version = data.optString("version");
        versionCode = data.optInt("versioncode");
        releaseDate = FtnnTimeUtils.formatDate(data.optInt("dateline"));
        compel = data.optInt("is_compel");
        updateInfo = data.optString("update_info");
        md5File = data.optString("md5_file");
        sizeText = data.optString("size");
        sizeByte = data.optLong("size_byte");
        downUrl = data.optString("downurl");
        patch = data.optString("patch");
        patchSize = data.optString("patchSize");
        patchMd5 = data.optString("patchMd5");

        this.gameDir = gameDir;

        // 安装包类型
        initUpgradeType();

        // 检查本地安装文件
        buildApkPath(gameDir);
        if (isPatch()) {
            checkPatch(apkPath);
        } else {
            haveLocalApk = checkLocalApk(apkPath);
            // For a full APK, nothing is deleted if the file is valid or the meta MD5 equals
            // md5File; only when both checks fail are the apk and the meta file removed.
            if (!haveLocalApk && !checkMeta(md5File)) { // 非增量包只要有就可以，但要检查 meta
                deleteFile(apkPath); // 需要重新下载时就清理文件
            }
        }
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public boolean isPatch() {
        return upgradeType == UpgradeInfo.UPGRADE_TYPE_PATCH;
    }

    public long getSizeByte() {
        return sizeByte;
    }

    public boolean isHaveLocalApk() {
        return haveLocalApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public final String getMd5File() {
        return md5File;
    }

    public final String getPatchMd5() {
        return patchMd5;
    }

    public final String getDownUrl() {
        return downUrl;
    }

    public final String getPatch() {
        return patch;
    }

    public final String getApkPath() {
        return apkPath;
    }

    public String getGameDir() {
        return gameDir;
    }

    public final String getVersion() {
        return version;
    }

    public final String getReleaseDate() {
        return releaseDate;
    }

    /**
     * Only the value 1 means forced; 0, which is also what a missing key gives, and any other
     * value mean optional.
     */
    public boolean isCompel() {
        return compel == 1;
    }

    public final String getUpdateInfo() {
        return updateInfo;
    }

    public final String getPatchSize() {
        return patchSize;
    }

    public final String getSizeText() {
        return sizeText;
    }

    private void initUpgradeType() {
        upgradeType = StringUtils.isEmpty(patch) ? UpgradeInfo.UPGRADE_TYPE_APK
                : UpgradeInfo.UPGRADE_TYPE_PATCH;
    }

    /**
     * Uses only the last path segment of packageName. Example: gameDir "/d" and packageName
     * "com.a.b" give "/d/com.a.b.apk.patch" for a patch, or "/d/com.a.b.apk" otherwise.
     */
    private void buildApkPath(final String gameDir) {
        String extension = isPatch() ? ".apk.patch" : ".apk";
        apkPath = gameDir + "/" + new File(packageName).getName() + extension;
    }

    /**
     * Uses the app context from OperateCenterConfig. Example: an archive versionCode of 12 against
     * an expected 12 leads to MD5 hashing, and the result is true only if the hash equals md5File.
     * A different versionCode, or an archive that PackageManager cannot parse, returns false
     * without hashing.
     */
    private boolean checkLocalApk(final String apkPath) {
        boolean ret = false;

        File file = new File(apkPath);
        if ((file != null) && file.exists()) {
            // 首先检测安装文件的 PackageInfo
            PackageManager packageManager = OperateCenterConfig.getConfig().getAppContext()
                    .getPackageManager();
            PackageInfo packageInfo = packageManager
                    .getPackageArchiveInfo(apkPath, 0);
            // 使用 versionCode 比较版本
            if ((packageInfo != null) && (packageInfo.versionCode == versionCode)) {

                // 比较 md5
                String localApkMd5 = FileHasher.computeMd5(file);
                FtnnLog.v("GameUpgradeInfo",
                        "localApkMd5: " + localApkMd5 + ", onlineApkMd5: " + md5File);
                if (md5File.equals(localApkMd5)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * The applied APK is expected at the patch path minus ".patch", for example "/d/com.a.b.apk".
     * If that APK is valid, haveLocalApk becomes true and nothing is deleted.
     */
    private void checkPatch(final String patchPath) {
        // 有了下载好的 patch 包也要处理
        String apkPath = patchPath.replace(".patch", "");
        haveLocalApk = checkLocalApk(apkPath);
        // 有效文件存在就可以直接使用，否则检查 meta，都不能使用的话就需要清理文件
        if (!haveLocalApk && !checkMeta(patchMd5)) {
            deleteFile(patchPath);
            deleteFile(apkPath);
        }
    }

    private void deleteFile(final String filePath) {
        deleteFiles(new File(filePath));
    }

    /**
     * Deletes the given file and then, whatever happened, also deletes gameDir/.upgrade_meta, so
     * any cleanup also drops the saved MD5.
     */
    private void deleteFiles(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }

        file = new File(gameDir + "/" + ".upgrade_meta");
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Compares the expected MD5 with the full contents of gameDir/.upgrade_meta. Example: a meta
     * file holding exactly patchMd5 returns true. A null expected value returns false without
     * reading the file.
     */
    private boolean checkMeta(final String localMd5) {
        if (localMd5 == null) {
            return false;
        }

        File file = new File(gameDir + "/" + ".upgrade_meta");
        String savedMd5 = FtnnIOUtils.readFile(file);
        FtnnLog.v("GameUpgradeInfo", "md5: localMd5 = " + localMd5 + ": " + savedMd5);
        return localMd5.equals(savedMd5);
    }

    @Override
    public String toString() {
        return "GameUpgradeInfo: ["
                + id + ", "
                + packageName + ", "
                + version + ", "
                + versionCode + ", "
                + releaseDate + ", "
                + "(update info)" + updateInfo + ", "
                + "(isCompel)" + compel + ", "
                + md5File + ","
                + downUrl + ","
                + sizeText + ","
                + sizeByte + ", "
                + "(haveLocalApk)" + haveLocalApk + ", "
                + patchMd5 + "," + patchSize + ", "
                + patch + ", "
                + apkPath + "]";
    }
}
