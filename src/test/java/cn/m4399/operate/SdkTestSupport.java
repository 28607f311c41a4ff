/*
 * Base for the SDK tests. Each test gets a fresh temp data directory served by an ApiServer and
 * writes a game's config and release files into it under the game key. It then inits or starts the
 * SDK with a listener that records events. After each test the center is destroyed and the server
 * stopped. Waiting is done by idling the main looper around real sleeps, so that work on other
 * threads can finish and post back.
 */
package cn.m4399.operate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.operate.core.DeviceManager;
import cn.m4399.recharge.RechargeOrder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/** A server stand-in per test, a game's data in it, and the game's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    protected File data;
    protected ApiServer server;
    protected Activity activity;
    /** What the game's recharge listener received. */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Tests may call this again to run a new server after stopping one. The new data directory
     * starts empty.
     */
    @Before
    public void startServer() throws Exception {
        data = Files.createTempDirectory("data").toFile();
        server = new ApiServer(data);
    }

    @After
    public void stopAll() {
        // Destroying the center makes the next getInstance return a new object, as ShutdownTest
        // checks, so tests do not share SDK state.
        SingleOperateCenter.getInstance().destroy();
        server.stop();
    }

    /** The game's config: the given field/value pairs over defaults with long collect intervals. */
    protected void writeConfig(String key, String... fields) throws Exception {
        // Defaults are client_id c<key>, key u<key> and name game<key>. For key 311 that gives
        // c311, u311 and game311.
        JSONObject config = new JSONObject().put("client_id", "c" + key).put("key", "u" + key)
                .put("name", "game" + key).put("heartbeat", "600").put("interval_time", "600")
                .put("is_autoupdate", "0").put("pay_config", new JSONObject());
        // Fields are read as name/value pairs, two at a time. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            config.put(fields[i], fields[i + 1]);
        }
        // The server finds the file as <key>/config.json under the data directory.
        write(new File(data, key + "/config.json"), config.toString());
    }

    /** The game's release: the build's release.apk (version code 2) under the given version code. */
    protected File writeRelease(String key, int versionCode) throws Exception {
        // release.json names release.apk, which is copied next to it. Replacing any earlier copy
        // lets a test call this twice for the same key.
        write(new File(data, key + "/release.json"), new JSONObject().put("version", "1.4.0")
                .put("versioncode", versionCode).put("package", "cn.m4399.operate")
                .put("update_info", "new levels").put("file", "release.apk").toString());
        File apk = new File(data, key + "/release.apk");
        Files.copy(Paths.get("target/release.apk"), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    protected static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    /** Builds the config and calls init, without waiting. */
    protected void init(String key) {
        // Each init builds a new plain Activity, replaces the field with it, and sets only the
        // game key on the config.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new OperateCenterConfig.Builder(activity).setGameKey(key).build();
        SingleOperateCenter.getInstance().init(activity, new SingleOperateCenter.SingleRechargeListener() {
            @Override
            public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                events.add("deliver " + success + " " + order.get("je"));
                // Always answers delivery with true, whatever the success flag.
                return true;
            }

            @Override
            public void onRechargeFinished(boolean success, String message) {
                events.add("finished " + success + " " + message);
            }
        });
    }

    /** Starts the game and waits until the online config has arrived. */
    protected void start(String key) {
        init(key);
        // If the config never arrives, the wait ends after about 10 seconds without failing, and
        // the caller's asserts report the problem.
        idleUntil(() -> !DeviceManager.getInstance().getProperty("client_id", "").isEmpty());
    }

    protected static void idleUntil(BooleanSupplier done) {
        // At most 1000 rounds of idleFor(10), so about 10 seconds plus idle time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idleFor(10);
        }
    }

    protected static void idleFor(long millis) {
        // Idling before the sleep runs what is already queued; idling after it runs what other
        // threads posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one form field from the index-th recorded request to the path. It throws
     * IndexOutOfBoundsException if fewer requests were made.
     */
    protected String sent(String path, int index, String field) {
        return server.requests(path).get(index).get(field);
    }
}
