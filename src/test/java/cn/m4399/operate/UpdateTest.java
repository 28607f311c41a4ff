/*
 * Robolectric tests of the SDK's upgrade flow against a local test server: checking for a newer
 * release, downloading it in full, resumed or as a patch, verifying it by MD5, and starting the
 * installer. Each test writes a game's config and release into the data folder under its own game
 * key (511 to 517), so the tests do not share server state. The helpers check() and download()
 * turn the SDK's asynchronous callbacks into return values by idling until a callback has fired.
 * Each test that calls download() first calls check().
 */
package cn.m4399.operate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.util.FileHasher;

import io.sigpipe.jbsdiff.Diff;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends SdkTestSupport {
    /**
     * One entry per onDownloadFinished call, as "success resultCode message"; download() clears it
     * first so each call reads only its own result.
     */
    private final List<String> finished = new ArrayList<>();
    /**
     * The max of the latest progress callback; a full download from byte 0 is expected to report
     * the APK's whole length here.
     */
    private long progressMax;

    private UpgradeInfo check() {
        // A one-element array lets the lambda store the result; idleUntil waits for it to be
        // non-null, so check() returns only after the callback has run.
        UpgradeInfo[] info = new UpgradeInfo[1];
        SingleOperateCenter.getInstance().doCheck(activity, result -> info[0] = result);
        idleUntil(() -> info[0] != null);
        return info[0];
    }

    private String download() {
        finished.clear();
        SingleOperateCenter.getInstance().doDownload(activity, new Callbacks.OnDownloadListener() {
            @Override
            public void onDownloadProgress(long progress, long max) {
                progressMax = max;
            }

            @Override
            public void onDownloadFinished(boolean success, int resultCode, String message) {
                finished.add(success + " " + resultCode + " " + message);
            }
        });
        // Returns the first finish reported; any later ones stay in the list until the next
        // download() clears it.
        idleUntil(() -> !finished.isEmpty());
        return finished.get(0);
    }

    /** Starts the game with a release of version code 2 on the server. */
    private File startWithRelease(String key) throws Exception {
        writeConfig(key);
        start(key);
        // Returns the written release APK, which tests compare with the downloaded file by MD5.
        return writeRelease(key, 2);
    }

    private File upgradeFile(String name) {
        // The download location the tests expect: m4399_upgrade under the app's external files
        // directory, with the APK saved as cn.m4399.operate.apk.
        return new File(activity.getExternalFilesDir(null), "m4399_upgrade/" + name);
    }

    @Test
    public void checkGivesLatestUpgradeOrServerError() throws Exception {
        writeConfig("511");
        start("511");
        writeRelease("511", 1);
        // A release of version code 1 is not newer than the installed app, so result code 0 is
        // expected.
        assertEquals(0, check().getResultCode());

        File apk = writeRelease("511", 2);
        UpgradeInfo info = check();
        // No upgrade file exists yet, so haveLocalSrc() is expected to be false.
        assertEquals(asList(1, "1.4.0", "2", "new levels", false, UpgradeInfo.UPGRADE_TYPE_APK, false),
                asList(info.getResultCode(), info.getVersionName(), info.getVersionCode(), info.getUpgradeMsg(),
                        info.isCompel(), info.getUpgradeType(), info.haveLocalSrc()));
        // The size is in MiB with two decimals, e.g. 1572864 bytes gives "1.50M".
        assertEquals(String.format("%.2fM", apk.length() / 1048576.0), info.getUpgradeSize());

        // Without config.json the server answers the check as an unknown game key; the SDK is
        // expected to report code 16 with the server's two messages joined by ", ".
        new File(data, "511/config.json").delete();
        info = check();
        assertEquals(16, info.getResultCode());
        assertEquals("检查失败, unknown game key", info.getResultMsg());
    }

    @Test
    public void fullApkDownloadsAndVerifies() throws Exception {
        File apk = startWithRelease("512");
        check();

        assertEquals("true 52 下载更新包成功", download());
        assertEquals(apk.length(), progressMax);
        assertEquals(FileHasher.computeMd5(apk), FileHasher.computeMd5(upgradeFile("cn.m4399.operate.apk")));
        // A second check finds the verified file and reports it as a local source.
        assertTrue(check().haveLocalSrc());
    }

    @Test
    public void apkNotMatchingReleaseMd5FailsAndIsNotLocal() throws Exception {
        File apk = startWithRelease("513");
        check();
        byte[] release = Files.readAllBytes(apk.toPath());
        // The APK is corrupted after check(), so the MD5 that check reported no longer matches the
        // bytes downloaded, and the download is expected to fail with code 54.
        Files.write(apk.toPath(), "corrupted".getBytes());

        assertEquals("false 54 下载更新包失败", download());
        // Restoring the release makes the next check report the same MD5 again, so a false
        // haveLocalSrc() means the failed download was not kept as the upgrade file.
        Files.write(apk.toPath(), release);
        assertFalse(check().haveLocalSrc());
    }

    @Test
    public void partialDownloadIsContinued() throws Exception {
        File apk = startWithRelease("514");
        byte[] release = Files.readAllBytes(apk.toPath());
        // Writes the first 1000 bytes as a partial download, plus the meta file holding the
        // release MD5, before check() runs.
        try (FileOutputStream out = new FileOutputStream(upgradeFile("cn.m4399.operate.apk"))) {
            out.write(release, 0, 1000);
        }
        write(upgradeFile(".upgrade_meta"), FileHasher.computeMd5(apk));
        check();

        assertEquals("true 52 下载更新包成功", download());
        // The first request for the APK must ask for bytes=1000-, the offset right after the
        // partial file; the server answers it with 206 and the remaining bytes.
        assertEquals("bytes=1000-", sent("/files/514/release.apk", 0, "range"));
        assertEquals(FileHasher.computeMd5(apk), FileHasher.computeMd5(upgradeFile("cn.m4399.operate.apk")));
    }

    @Test
    public void patchFromInstalledApkGivesNewApk() throws Exception {
        File apk = startWithRelease("515");
        // The patch is a bsdiff from the installed APK to the release. Its name, from-1, matches
        // the version code the check sends, so the server offers the patch instead of the full
        // APK.
        byte[] installed = Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath());
        try (FileOutputStream out = new FileOutputStream(new File(data, "515/from-1.patch"))) {
            Diff.diff(installed, Files.readAllBytes(apk.toPath()), out);
        }
        assertEquals(UpgradeInfo.UPGRADE_TYPE_PATCH, check().getUpgradeType());

        assertEquals("true 52 下载更新包成功", download());
        // Exactly one patch request, plus an output file whose MD5 equals the release's, means the
        // patch was applied to the installed APK.
        assertEquals(1, server.requests("/files/515/from-1.patch").size());
        assertEquals(FileHasher.computeMd5(apk), FileHasher.computeMd5(upgradeFile("cn.m4399.operate.apk")));
    }

    @Test
    public void installStartsInstallerForLocalApk() throws Exception {
        File apk = startWithRelease("516");
        // Copying the release into place before the check lets the check find it as a local
        // source.
        Files.copy(apk.toPath(), upgradeFile("cn.m4399.operate.apk").toPath());
        assertTrue(check().haveLocalSrc());

        assertEquals("true 52 下载更新包成功", download());
        SingleOperateCenter.getInstance().doInstall(activity);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(upgradeFile("cn.m4399.operate.apk").getPath(), intent.getData().getPath());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // No request for the release APK is expected: the local copy satisfies the download.
        assertTrue(server.requests("/files/516/release.apk").isEmpty());
    }

    @Test
    public void autoUpdateShowsDialogWhoseButtonDownloadsAndInstalls() throws Exception {
        // With is_autoupdate set to 1 and a release present before start(), start-up is expected
        // to show the upgrade dialog, whose message is the release's update_info text.
        writeConfig("517", "is_autoupdate", "1");
        writeRelease("517", 2);
        start("517");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("new levels", shadowOf(dialog).getMessage().toString());

        // Clicking the positive button is expected to download the upgrade and then start the
        // installer for the upgrade file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(upgradeFile("cn.m4399.operate.apk").getPath(), intent.getData().getPath());

        UpgradeInfo[] manual = new UpgradeInfo[1];
        // A manual check made after the auto-update flow is expected to give no callback within
        // 500 ms of idling.
        SingleOperateCenter.getInstance().doCheck(activity, info -> manual[0] = info);
        idleFor(500);
        assertNull(manual[0]);
    }
}
