/*
 * Drives the example from end to end under Robolectric. It lays out a per-game data directory for
 * a local ApiServer, registers a game-center service with a udid, and launches ExampleGame. It
 * then runs the update check, download and install, a recharge and destroy, in that order,
 * printing each outcome. Each step waits by idling the main looper, because the SDK posts its
 * callbacks there.
 */
package cn.m4399.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.core.DeviceManager;
import cn.m4399.operate.model.callback.Callbacks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import stubs.GameCenterService;

/**
 * The host's part of the example, with Robolectric as the phone: starts the server and game-center
 * stand-ins, runs ExampleGame, then checks, downloads and installs the update, recharges and
 * destroys, printing each result. Run by the README's example command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Path data = Files.createTempDirectory("example-data");
        // The server reads each game's files from a subdirectory named by the game key, so this
        // name must match the key that ExampleGame sets.
        Path game = Files.createDirectories(data.resolve("40027"));
        for (String name : new String[] {"config.json", "release.json"}) {
            Files.copy(Paths.get("example/data/40027", name), game.resolve(name));
        }
        // The release apk comes from the build output. target/release.apk must exist before this
        // runs, or the copy throws.
        Files.copy(Paths.get("target/release.apk"), game.resolve("release.apk"));
        ApiServer server = new ApiServer(data.toFile());
        Application app = RuntimeEnvironment.getApplication();
        GameCenterService.register(app, "865372020000001");

        ExampleGame activity = Robolectric.buildActivity(ExampleGame.class).setup().get();
        // Activity setup returns before the online config arrives. A non-empty client_id property
        // is the sign that the config has been stored.
        idleUntil(() -> !DeviceManager.getInstance().getProperty("client_id", "").isEmpty());
        System.out.println("[host] config arrived: client_id " + DeviceManager.getInstance().getProperty("client_id", "")
                + ", udid " + DeviceManager.getInstance().getDeviceInfo().getUdid());

        SingleOperateCenter center = SingleOperateCenter.getInstance();
        // One-element arrays let the lambdas and listeners record a result that the waiting loop
        // can then read.
        UpgradeInfo[] checked = new UpgradeInfo[1];
        center.doCheck(activity, info -> checked[0] = info);
        idleUntil(() -> checked[0] != null);
        System.out.println("[host] check: " + checked[0].getResultCode() + ", " + checked[0].getResultMsg() + "\n" + checked[0]);

        String[] downloaded = new String[1];
        center.doDownload(activity, new Callbacks.OnDownloadListener() {
            @Override
            public void onDownloadProgress(long progress, long max) {
                System.out.println("[host] download " + progress + "/" + max);
            }

            @Override
            public void onDownloadFinished(boolean success, int resultCode, String message) {
                downloaded[0] = success + ", " + resultCode + ", " + message;
            }
        });
        idleUntil(() -> downloaded[0] != null);
        System.out.println("[host] download: " + downloaded[0]);

        center.doInstall(activity);
        // Installing is done by starting an activity, so the started intent is read back from the
        // shadow application. It is null when no activity was started.
        Intent install = shadowOf(app).getNextStartedActivity();
        System.out.println("[host] install: " + (install == null ? null : install.getData() + " " + install.getType()));

        center.recharge(activity, "T1001", "10");
        center.destroy();
        // A real sleep after destroy lets collect posts already in flight reach the server before
        // its recorded requests are listed.
        Thread.sleep(1500);
        for (Map<String, String> post : server.requests("/openapi/collect-single.html")) {
            System.out.println("[host] collected " + post.get("action"));
        }
        server.stop();
    }

    /**
     * Idles the main looper and sleeps 10 ms per round until the condition holds. After 1000
     * rounds (about 10 seconds plus idle time) it gives up without raising an error.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
