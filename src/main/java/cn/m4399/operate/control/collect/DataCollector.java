/*
 * Runs the state reporter and the heartbeat on two single-thread schedulers and routes screen-off
 * and unlock broadcasts into the reporter. start reads both periods from the config, and stop
 * tears down the schedulers and the receiver. The reporter and heartbeat objects are built once in
 * the constructor and reused across restarts.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 数据采集。负责数据采集的调度。
 *
 */

public class DataCollector {
    private Context context;

    private HeartbeatTask heartbeatTask;
    private AppStateReporter stateReporter;
    private GameStateBroadcastReceiver stateReceiver;
    private ScheduledExecutorService stateSch;
    private ScheduledExecutorService heartbeatSch;

    public DataCollector(Context context) {
        this.context = context;

        stateReporter = new AppStateReporter(this.context);
        heartbeatTask = new HeartbeatTask();
    }

    public void start(JSONObject config) {
        // A second start replaces the schedulers and the receiver of the first.
        stop();
        // 20 and 5 are the defaults handed to str2Int for the heartbeat and state-check periods,
        // both in seconds.
        int hbInterval = StringUtils.str2Int(config.optString("heartbeat"), 20);
        int scInterval = StringUtils.str2Int(config.optString("interval_time"), 5);

        FtnnLog.v("hbInterval : " + hbInterval + ", scInterval: " + scInterval);

        stateSch = Executors.newScheduledThreadPool(1);
        heartbeatSch = Executors.newScheduledThreadPool(1);
        // No initial delay, so one heartbeat and one state check run right away, then repeat at
        // their fixed rates.
        heartbeatSch.scheduleAtFixedRate(heartbeatTask, 0, hbInterval, TimeUnit.SECONDS);
        stateSch.scheduleAtFixedRate(stateReporter, 0, scInterval, TimeUnit.SECONDS);

        registerScreenReceiver();
    }

    /**
     * Shuts the schedulers down, so no state check or heartbeat runs after it, and unregisters
     * the screen receiver. The null reset makes a second stop a no-op.
     */
    public void stop() {
        // Both schedulers are created together in start, so checking one covers the other.
        if (stateSch != null) {
            stateSch.shutdown();
            heartbeatSch.shutdown();
        }
        if (stateReceiver != null) {
            try {
                // 与注册时使用同一个 Context
                context.getApplicationContext().unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                FtnnLog.v("This broadcast receiver had already unregisted!");
            }
            stateReceiver = null;
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        stateReceiver = new GameStateBroadcastReceiver();
        context.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    /**
     * Only records a marker in the reporter, which acts on it at its next run, up to one
     * state-check period later.
     */
    public class GameStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                stateReporter.setState("SCREEN_OFF");
                FtnnLog.v("Screen off...");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                stateReporter.setState("SCREEN_UNLOCK");
                FtnnLog.v("Unlock keyguard...");
            }
        }
    }
}
