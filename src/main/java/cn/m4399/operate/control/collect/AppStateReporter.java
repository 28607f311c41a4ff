/*
 * Polls the app's foreground state on each scheduled run and posts a state event only when it
 * differs from the last one recorded. The screen receiver feeds SCREEN_OFF and SCREEN_UNLOCK
 * markers through setState, and run turns those markers into report calls. The static lastState
 * holds either a pending marker or the last state reported, and every instance shares it. Each
 * report also copies the state into HeartbeatTask.currentState, which decides whether heartbeats
 * are sent.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.content.Context;

import cn.m4399.operate.core.DeviceManager;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 应用状态量监测。定时检查，若状态改变才会提交数据。
 *
 */

public class AppStateReporter implements Runnable {
    private Context mContext;
    private ActivityManager activityManager;
    /**
     * Starts at the launch marker so the first run reports a launch; being static, the value
     * outlives any one reporter.
     */
    private static String lastState = "APP_DID_FINISH_LAUNCHING";
    /**
     * Set and cleared only inside run; while true, currentState answers resign-active without
     * querying processes, so the app stays inactive until an unlock.
     */
    private boolean screenOff;

    AppStateReporter(Context context) {
        this.mContext = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Called from the broadcast receiver; the marker is acted on at the next scheduled run, not
     * here.
     */
    public void setState(String state) {
        lastState = state;
    }

    private String currentState() {
        if (screenOff) {
            return "APP_WILL_RESIGN_ACTIVE";
        } else {
            // Stays 0 when this package's process is not in the list, which falls to the default
            // branch and reads as resign-active.
            int importance = 0;
            List<ActivityManager.RunningAppProcessInfo> appList = activityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : appList) {
                if (processInfo.processName.equals(mContext.getPackageName())) {
                    importance = processInfo.importance;
                    break;
                }
            }

            // Foreground, perceptible and visible count as active; every other importance,
            // including 0, counts as resign-active.
            switch (importance) {
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                    return "APP_DID_BECOME_ACTIVE";
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                default:
                    return "APP_WILL_RESIGN_ACTIVE";
            }
        }
    }

    @Override
    public void run() {
        // Markers are checked before polling so a launch, screen-off or unlock is handled even
        // when the polled state would show no change.
        if (lastState.equals("APP_DID_FINISH_LAUNCHING")) {
            onLaunch();

        } else if (lastState.equals("SCREEN_OFF")) {
            // 息屏时
            screenOff = true;
            onScreenOff();
        } else if (lastState.equals("SCREEN_UNLOCK")) {
            // 解锁时
            screenOff = false;
            // 解锁时是活动状态则发送激活事件，否则只记录为退出状态，不提交数据。
            if (currentState().equals("APP_DID_BECOME_ACTIVE")) {
                onUnlock();
            } else {
                // Recording resign-active here lets a later poll that finds the app in the
                // foreground report the change to active.
                lastState = "APP_WILL_RESIGN_ACTIVE";
            }
        } else {
            // Ordinary poll: with lastState active and the process now in the background,
            // resign-active differs, so it is reported once and stored, and the next poll matches
            // and sends nothing.
            String currentState = currentState();
            if (!lastState.equals(currentState)) {
                report(currentState);
                lastState = currentState;
            }
        }

    }

    private void onLaunch() {
        report("APP_DID_FINISH_LAUNCHING");
        // Stored as active, not launching, so later polls report only a real move to the
        // background.
        lastState = "APP_DID_BECOME_ACTIVE";
    }

    private void onScreenOff() {
        report("APP_WILL_RESIGN_ACTIVE");
        lastState = "APP_WILL_RESIGN_ACTIVE";
    }

    private void onUnlock() {
        report("APP_DID_BECOME_ACTIVE");
        lastState = "APP_DID_BECOME_ACTIVE";
    }

    private void setGlobalState(String state) {
        HeartbeatTask.currentState = state;
    }

    private void report(String state) {
        // Updated before the request so heartbeats follow the new state even when the post fails.
        setGlobalState(state);

        DefaultHttpClient httpClient = new DefaultHttpClient();

        String url = "https://api.example/openapi/collect-single.html";
        HttpPost request = new HttpPost(url);

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("action", state));
            params.add(new BasicNameValuePair("device",
                    DeviceManager.getInstance().getDeviceParams()));
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(request);
            int code = response.getStatusLine().getStatusCode();

            if (code == 200) {
                String rspStr = EntityUtils.toString(response.getEntity());
                // lastState is still the previous value here, because callers update it after
                // report returns, so the log shows the transition.
                FtnnLog.v(lastState + "====>" + state + ": " + rspStr + " at " +
                        System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
