/*
 * Turns an update-check reply, a JSON object with "code", "message" and "result", into a local
 * status code and message. When an upgrade is offered, it also builds a GameUpgradeInfo from
 * "result". The (int, String) constructor instead takes a code and a resource key directly. A
 * "latest" reply also clears leftover download files from the game directory. toUpgradeInfo then
 * flattens the result into the public UpgradeInfo, with the upgrade details when there are any.
 */
package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;

import org.json.JSONObject;

public class CheckApkResult {

    /**
     * The "code" field is read with optString and compared with String.equals, so a missing field
     * gives an empty string and falls through to the final else.
     */
    private final String CODE_LATEST = "101";
    private final String CODE_UPGRADE = "100";
    private final String CODE_NO_UPDATE = "87";
    private final String CODE_ERROR_MESSAGE = "86";

    private int code;
    private String message;

    private GameUpgradeInfo upgradeInfo;

    public CheckApkResult(int code, String message) {
        this.code = code;
        // The message argument is treated as a resource key, and FtnnRes.RStringStr resolves it to
        // its text.
        this.message = FtnnRes.RStringStr(message);
    }

    public CheckApkResult(String gameDir, JSONObject result) {
        String serverCode = result.optString("code");
        String serverMessage = result.optString("message");
        // optJSONObject gives null when "result" is absent or not an object; only the upgrade and
        // error branches use it, and only the error branch checks for null.
        JSONObject data = result.optJSONObject("result");
        if (CODE_LATEST.equals(serverCode)) {
            this.code = UpgradeInfo.APK_CHECK_NO_UPDATE;
            // 没有更新，则清理一下存储的 patch
            this.message = serverMessage;
            clearOldFiles(gameDir);
        } else if (CODE_UPGRADE.equals(serverCode)) {
            this.code = UpgradeInfo.APK_CHECK_NEED_UPDATE;
            this.message = serverMessage;
            upgradeInfo = new GameUpgradeInfo(gameDir, data);
        } else if (CODE_NO_UPDATE.equals(serverCode)) {
            this.code = 2;
            this.message = serverMessage;
        } else if (CODE_ERROR_MESSAGE.equals(serverCode)) {
            this.code = 16;
            this.message = serverMessage;
            // Example: a message of "fail" with data {"message":"bad key"} becomes "fail, bad
            // key"; a missing or JSON-null inner message leaves "fail".
            if (data != null && !data.isNull("message")) {
                this.message += ", " + data.optString("message");
            }
        } else {
            this.code = 17;
            // An unrecognised or missing code drops the server message in favour of a fixed local
            // resource text.
            this.message = FtnnRes.RStringStr("m4399_ope_update_result_check_error");
        }
    }

    /**
     * Deletes only regular files directly in the directory (no recursion) whose path ends in
     * ".patch", ".apk" or "meta", which matches ".apk.patch" downloads and the ".upgrade_meta"
     * file.
     */
    private void clearOldFiles(final String localDir) {
        File[] files = new File(localDir).listFiles();
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            String fp = file.getPath();
            if (fp.endsWith(".patch") // 删除 *.patch
                    || fp.endsWith(".apk") // 删除 *.apk
                    || fp.endsWith("meta")) { // 删除 .upgrade_meta
                file.delete();
            }
        }
    }

    public int getCode() {
        return code;
    }

    public GameUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    /**
     * With no upgrade details, only code and message are passed on. Otherwise the display size is
     * the patch size for a patch upgrade and the full size text for anything else, and the full
     * size text is passed as well.
     */
    public UpgradeInfo toUpgradeInfo() {
        if (upgradeInfo == null) {
            return new UpgradeInfo(code, message);
        }

        // 增量包显示增量包大小，否则显示全量包大小
        String size = upgradeInfo.isPatch() ? upgradeInfo.getPatchSize()
                : upgradeInfo.getSizeText();

        return new UpgradeInfo(code, message, upgradeInfo.getUpgradeType(),
                upgradeInfo.getVersion(), String.valueOf(upgradeInfo.getVersionCode()),
                upgradeInfo.getUpdateInfo(), upgradeInfo.getReleaseDate(), size,
                upgradeInfo.getSizeText(), upgradeInfo.isCompel(), upgradeInfo.isHaveLocalApk());
    }

    @Override
    public String toString() {
        return "CheckApkResult: [ " + code + ", " + message + ", " + upgradeInfo + "]";
    }
}
