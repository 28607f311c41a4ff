/*
 * Read-only value object carrying the outcome of an update check and, when an update is needed,
 * the details of the target package. The two-argument constructor records only a result code and
 * message, leaving the other fields at Java defaults. The full constructor delegates to it and
 * then fills in the upgrade details. The result codes (APK_CHECK_*) and the upgrade types
 * (UPGRADE_TYPE_*) are separate groups of int constants whose values overlap, so each field must
 * be compared only against its own group.
 */
package cn.m4399.operate;

/**
 * 游戏更新信息类，包含更新结果信息和更新的基本信息
 * 
 */
public final class UpgradeInfo {
	/**
	 * 无升级消息
	 */
	public static final int APK_CHECK_NO_UPDATE = 0;
	/**
	 * 需要升级
	 */
	public static final int APK_CHECK_NEED_UPDATE = 1;
	/**
	 * 传参错误
	 */
	public static final int APK_CHECK_PARAM_ERROR = 2;
	/**
	 * 存储空间不足
	 */
	public static final int APK_CHECK_STORAGE_ERROR = 3;
	/**
	 * 版本号和MD5不符
	 */
	public static final int APK_CHECK_APK_MD5 = 4;
	/**
	 * 版本检查失败
	 */
	public static final int APK_CHECK_ERROR = 5;
	/**
	 * 版本检查未知错误
	 */
	public static final int APK_CHECK_UNKNOWN_ERROR = 6;
	/**
	 * 更新类型为补丁包
	 */
	public static final int UPGRADE_TYPE_PATCH = 1;
	/**
	 * 更新类型为安装包
	 */
	public static final int UPGRADE_TYPE_APK = 0;
	/**
	 * 版本检查的结果值
	 */
	private int resultCode;
	/**
	 * 版本检查的结果描述消息
	 */
	private String resultMsg;
	/**
	 * 更新类型
	 */
	private int upgradeType;
	/**
	 * 更新信息中服务端提供的版本号
	 */
	private String versionName;
	/**
	 * 更新信息中apk的版本号
	 */
	private String versionCode;
	/**
	 * 更新信息，由服务端下发
	 */
	private String upgradeMsg;
	/**
	 * 更新时间
	 */
	private String upgradeTime;
	/**
	 * 本次升级增量包大小
	 */
	private String upgradeSize;
	/**
	 * 升级安装包后大小
	 */
	private String newApkSize;
	/**
	 * 此次更新是否为强制更新
	 */
	private boolean compel;
	/**
	 * 本地是否存在与更新信息中所对应的版本
	 */
	private boolean haveLocalSrc;

	public UpgradeInfo(int resultCode, String resultMsg) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}

	// 下载更新信息对象的构造器
	public UpgradeInfo(int resultCode, String resultMsg, int upgradeType,
			String releaseVersion, String versionCode, String upgradeMsg,
			String upgradeTime, String upgradeSize, String newSize,
			boolean isCompel, boolean haveLocalSrc) {
		// Reuses the short constructor for the result fields; the assignments below map
		// releaseVersion to versionName and newSize to newApkSize.
		this(resultCode, resultMsg);
		this.upgradeType = upgradeType;
		this.versionName = releaseVersion;
		this.versionCode = versionCode;
		this.upgradeMsg = upgradeMsg;
		this.upgradeTime = upgradeTime;
		this.upgradeSize = upgradeSize;
		this.newApkSize = newSize;
		this.compel = isCompel;
		this.haveLocalSrc = haveLocalSrc;
	}

	/**
	 * @return 获取更新检查后的结果值
	 */
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * @return 获取更新检查后的描述
	 */
	public String getResultMsg() {
		return resultMsg;
	}

	/**
	 * 只有在返回结果值为 APK_CHECK_NEED_UPDATE时，这个取值才有效
	 * 
	 * @return 获取检查返回的更新类型
	 */
	public int getUpgradeType() {
		// After the two-argument constructor this stays 0, the same value as UPGRADE_TYPE_APK, so
		// the result code must be checked first to tell a real apk update from no upgrade data.
		return upgradeType;
	}

	/**
	 * 当版本检测为需要更新的时候，这个表示服务器提供的“最新版本号”
	 * 
	 * @return 本次升级的目标APK的名称版本号
	 */
	public String getVersionName() {
		return versionName;
	}

	/**
	 * 当版本检测为需要更新的时候，这个表示服务器提供的apk版本号
	 * 
	 * @return 本次升级的目标APK的版本号
	 */
	public String getVersionCode() {
		return versionCode;
	}

	/**
	 * 获取服务器下发的动态更新消息，有需要可在UI线程的升级提示中显示该信息
	 * 
	 * @return 升级的简要提示消息
	 */
	public String getUpgradeMsg() {
		return upgradeMsg;
	}

	public String getUpgradeTime() {
		return upgradeTime;
	}

	/**
	 * 获取此次更新的增量包大小
	 * 
	 * @return 增量包大小
	 */
	public String getUpgradeSize() {
		return upgradeSize;
	}

	public String getNewApkSize() {
		return newApkSize;
	}

	public boolean isCompel() {
		return compel;
	}

	/**
	 * @return 是否存在对应版本的安装包
	 */
	public boolean haveLocalSrc() {
		return haveLocalSrc;
	}

	/**
	 * Any upgradeType other than UPGRADE_TYPE_PATCH prints as apk, including the 0 left by the
	 * short constructor; the size strings are printed as given under an (M) label.
	 */
	@Override
	public String toString() {
		String upType = "apk";
		if (upgradeType == UPGRADE_TYPE_PATCH) {
			upType = "patch";
		}
		return "Upgrade info : {" + "\nupgradeType: " + upType
				+ "\nversionName: " + versionName + "\nversionCode: "
				+ versionCode + "\nupgradeMsg: " + upgradeMsg
				+ "\nupgradeTime: " + upgradeTime + "\nupgradeSize(M): "
				+ upgradeSize + "\nnewApkSize(M): " + newApkSize
				+ "\nisCompel: " + compel + "\nhaveLocalApk(Patch)" + haveLocalSrc + "}";
	}

}
