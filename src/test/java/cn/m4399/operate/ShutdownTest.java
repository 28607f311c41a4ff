package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShutdownTest extends SdkTestSupport {

    @Test
    public void afterDestroyScreenOffChangesNothingAndInstanceIsNew() throws Exception {
        writeConfig("411", "interval_time", "1");
        start("411");
        idleUntil(() -> !server.requests("/openapi/collect-single.html").isEmpty());
        idleFor(300); // the launch report has returned and set its state
        SingleOperateCenter before = SingleOperateCenter.getInstance();
        before.destroy();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(2500);
        for (java.util.Map<String, String> post : server.requests("/openapi/collect-single.html")) {
            assertFalse(post.get("action").equals("APP_WILL_RESIGN_ACTIVE"));
        }
        assertNotSame(before, SingleOperateCenter.getInstance());
    }
}
