/*
 * Tests that collection stops. After SingleOperateCenter.destroy, no resign report or heartbeat is
 * posted and getInstance returns a new object. A DataCollector started twice still falls silent
 * after a single stop. Each test counts the server's collect requests, waits past several
 * one-second intervals, and expects the count to be unchanged.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;

import cn.m4399.operate.control.collect.DataCollector;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShutdownTest extends SdkTestSupport {
    private static final String COLLECT = "/openapi/collect-single.html";

    @Test
    public void afterDestroyNothingIsPostedAndInstanceIsNew() throws Exception {
        writeConfig("411", "interval_time", "1", "heartbeat", "1");
        start("411");
        idleUntil(() -> !server.requests(COLLECT).isEmpty());
        idleFor(300); // the launch report has returned and set its state
        SingleOperateCenter before = SingleOperateCenter.getInstance();
        before.destroy();
        idleFor(300); // a post already under way may still land
        // The count is taken after the grace wait, so only posts made later could change it.
        int posted = server.requests(COLLECT).size();

        // A screen-off broadcast would trigger a resign report if anything were still listening.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(2500);
        // Neither a resign report nor a heartbeat
        assertEquals(posted, server.requests(COLLECT).size());
        assertNotSame(before, SingleOperateCenter.getInstance());
    }

    @Test
    public void stopAfterASecondStartEndsEveryPost() throws Exception {
        writeConfig("412");
        start("412");
        DataCollector collector = new DataCollector(activity);
        JSONObject intervals = new JSONObject().put("heartbeat", "1").put("interval_time", "1");
        // Started twice with one-second intervals, a single stop must still end the posting from
        // both starts.
        collector.start(intervals);
        collector.start(intervals);
        idleFor(1500);
        collector.stop();
        idleFor(300);
        int posted = server.requests(COLLECT).size();

        idleFor(2500);
        assertEquals(posted, server.requests(COLLECT).size());
    }
}
