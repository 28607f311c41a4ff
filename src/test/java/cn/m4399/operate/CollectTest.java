/*
 * Checks the collect posts sent for game 311. The SDK posts a launch report and heartbeats, then a
 * resign report when the screen turns off, after which heartbeats stop. After the user unlocks, a
 * become-active report is posted and heartbeats resume. The server's recorded posts are read in
 * order, and heartbeats are counted from an action's last post onward.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CollectTest extends SdkTestSupport {

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> post : server.requests("/openapi/collect-single.html")) {
            // Every collect post must carry game key 311 in its device JSON, so this is checked on
            // each read.
            assertTrue(post.get("device").contains("\"GAME_KEY\":\"311\""));
            actions.add(post.get("action"));
        }
        return actions;
    }

    /** Heartbeats posted after the last post of the action; -1 before it. */
    private int heartbeatsAfter(String action) {
        List<String> actions = actions();
        int from = actions.lastIndexOf(action);
        // For the posts [LAUNCH, HEARTBEAT, RESIGN, HEARTBEAT] and the action RESIGN, the sublist
        // starts at index 2 and the count is 1.
        return from < 0 ? -1 : Collections.frequency(actions.subList(from, actions.size()), "APP_HEARTBEAT");
    }

    @Test
    public void launchHeartbeatsAndScreenStatesArePosted() throws Exception {
        // One-second heartbeat and collect intervals replace the 600-second defaults, so
        // heartbeats show up within the waits.
        writeConfig("311", "heartbeat", "1", "interval_time", "1");
        start("311");
        idleUntil(() -> actions().contains("APP_DID_FINISH_LAUNCHING") && actions().contains("APP_HEARTBEAT"));
        assertTrue(actions().toString(), actions().containsAll(List.of("APP_DID_FINISH_LAUNCHING", "APP_HEARTBEAT")));

        idleFor(300); // the launch report has returned and set its state
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleUntil(() -> actions().contains("APP_WILL_RESIGN_ACTIVE"));
        // A settling wait comes first, then the heartbeat count after the resign report is taken.
        // It must not change over the next 2.5 seconds, which shows that heartbeats stop while the
        // screen is off.
        idleFor(1500);
        int heartbeats = heartbeatsAfter("APP_WILL_RESIGN_ACTIVE");
        assertTrue(actions().toString(), heartbeats >= 0);
        idleFor(2500);
        assertEquals(actions().toString(), heartbeats, heartbeatsAfter("APP_WILL_RESIGN_ACTIVE"));

        // Unlocking must produce a become-active report followed by at least one heartbeat.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleUntil(() -> heartbeatsAfter("APP_DID_BECOME_ACTIVE") > 0);
        assertTrue(actions().toString(), heartbeatsAfter("APP_DID_BECOME_ACTIVE") > 0);
    }
}
