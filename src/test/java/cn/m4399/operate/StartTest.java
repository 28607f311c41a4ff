/*
 * Tests SDK start-up: the config builder's defaults, which orientations it accepts, and what start
 * stores and sends. The game-center udid is stored and sent in the config request's device JSON,
 * except when it starts with 1000. A udid that arrives after the wait timeout is stored without a
 * second config load. A channel name from the apk's assets is used only when a manifest meta-data
 * flag is set, and it stays stored after the apk is gone.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import cn.m4399.operate.core.DeviceManager;
import cn.m4399.recharge.RechargeSettings;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.GameCenterService;

public class StartTest extends SdkTestSupport {
    private static final String CONFIG = "/openapi/game-config.html";

    @Test
    public void builderDefaultsReachConfigAndOnlyFourOrientationsAreTaken() {
        Application app = RuntimeEnvironment.getApplication();
        // Built from the application context with no setters, so every value checked below is a
        // builder default.
        new OperateCenterConfig.Builder(app).build();
        OperateCenterConfig config = OperateCenterConfig.getConfig();
        assertEquals("40027", config.getGameKey());
        assertEquals("测试游戏", config.getGameName());
        assertEquals("示例平台", config.getGameChannel());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, config.getOrientation());
        assertEquals(false, config.isDebugEnabled() || config.isSupporExcess());

        // FULL_SENSOR is not accepted, so landscape stays; SENSOR_PORTRAIT is accepted and
        // replaces it. The config object read once above reflects both later builds.
        new OperateCenterConfig.Builder(app).setOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR).build();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, config.getOrientation());
        new OperateCenterConfig.Builder(app).setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT).build();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, config.getOrientation());
    }

    @Test
    public void startStoresGameCenterUdidAndConfigAndSetsUpRecharge() throws Exception {
        GameCenterService.register(RuntimeEnvironment.getApplication(), "865372020000001");
        writeConfig("111");
        start("111");

        // The udid is stored as a property, and client_id c111 and union key u111 come from the
        // config written for key 111.
        assertEquals("865372020000001", DeviceManager.getInstance().getProperty("udid", null));
        assertEquals("c111", DeviceManager.getInstance().getProperty("client_id", null));
        assertEquals("u111", RechargeSettings.getCurrent().getGameUnion());
        // The very first config request already carries both the game key and the udid.
        String device = sent(CONFIG, 0, "device");
        assertTrue(device, device.contains("\"GAME_KEY\":\"111\"") && device.contains("\"UDID\":\"865372020000001\""));
    }

    @Test
    public void udidStartingWith1000IsNotStored() throws Exception {
        // A udid beginning with 1000 is not stored, so the property stays null, and the device
        // JSON sends an empty UDID.
        GameCenterService.register(RuntimeEnvironment.getApplication(), "1000123");
        writeConfig("112");
        start("112");

        assertNull(DeviceManager.getInstance().getProperty("udid", null));
        assertTrue(sent(CONFIG, 0, "device").contains("\"UDID\":\"\""));
    }

    @Test
    public void udidAfterTheTimeoutIsStoredWithoutASecondConfigLoad() throws Exception {
        List<ISdkTaskCallback> callbacks = new ArrayList<>();
        // The binder records the callback but never answers getGameBoxUdId, so the SDK gets no
        // udid in time.
        GameCenterService.register(RuntimeEnvironment.getApplication(), new ITaskBinder.Stub() {
            @Override
            public void registerCallback(ISdkTaskCallback callback) {
                callbacks.add(callback);
            }

            @Override
            public void unregisterCallback(ISdkTaskCallback callback) {
            }

            @Override
            public void getGameBoxUdId() {
                // answered only after the timeout, below
            }
        });
        writeConfig("115");
        init("115");
        // Advances the main looper clock by 1.5 seconds so the config load goes ahead without a
        // udid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        idleUntil(() -> !DeviceManager.getInstance().getProperty("client_id", "").isEmpty());
        // Without a udid the property is stored as an empty string rather than left missing.
        assertEquals("", DeviceManager.getInstance().getProperty("udid", null));

        // The late answer through the recorded callback is stored, and the config request count
        // stays at one.
        callbacks.get(0).onGetUdId("865372020000002");
        idleFor(500);
        assertEquals(1, server.requests(CONFIG).size());
        assertEquals("865372020000002", DeviceManager.getInstance().getProperty("udid", null));
    }

    @Test
    public void withoutGameCenterUdidIsEmpty() throws Exception {
        // With no game-center service registered, the udid is stored as an empty string.
        writeConfig("113");
        start("113");

        assertEquals("", DeviceManager.getInstance().getProperty("udid", null));
    }

    @Test
    public void channelIsScannedFromApkOnlyWithManifestFlagAndStaysStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A zip holding only a channel folder entry under assets serves as the installed apk once
        // sourceDir points at it.
        File apk = new File(app.getCacheDir(), "channel.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/m4399_huawei/"));
            zip.closeEntry();
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        writeConfig("114");
        start("114");
        // Without the manifest flag the apk is not scanned, and the channel identifier is empty.
        assertTrue(sent(CONFIG, 0, "device").contains("\"CANAL_IDENTIFIER\":\"\""));

        Bundle meta = new Bundle();
        // Setting FTNN_FLAG_ENABLE_CHANNEL in the package meta-data and running DeviceManager.init
        // again makes it scan the apk. The channel is taken from the folder name after the m4399_
        // prefix.
        meta.putBoolean("FTNN_FLAG_ENABLE_CHANNEL", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        DeviceManager.getInstance().init(activity);
        assertTrue(DeviceManager.getInstance().getDeviceParams().contains("\"CANAL_IDENTIFIER\":\"huawei\""));

        // With the apk deleted, a further init can no longer scan it, yet the game config still
        // reports the earlier channel, read back from storage.
        apk.delete();
        DeviceManager.getInstance().init(activity);
        assertEquals("huawei", DeviceManager.getInstance().getGameConfig().getChannel());
    }
}
