/*
 * Sends a heartbeat post on each scheduled run, but only while the shared state says the app is
 * launching or active. AppStateReporter writes the public static currentState whenever it reports.
 * Heartbeats therefore stop after a resign-active report and resume after the next active one.
 */
package cn.m4399.operate.control.collect;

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
 * 心跳。
 *
 */

public class HeartbeatTask implements Runnable {
    /**
     * Starts at the launch state so heartbeats are sent before the first state report.
     */
    public static String currentState = "APP_DID_FINISH_LAUNCHING";

    @Override
    public void run() {
        if (currentState.equals("APP_DID_FINISH_LAUNCHING") ||
                currentState.equals("APP_DID_BECOME_ACTIVE")) {

            sendHeartbeat();
        }
    }

    private void sendHeartbeat() {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        String url = "https://api.example/openapi/collect-single.html";
        HttpPost request = new HttpPost(url);

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("action", "APP_HEARTBEAT"));
            params.add(new BasicNameValuePair("device",
                    DeviceManager.getInstance().getDeviceParams()));
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // A non-200 response is ignored, and any exception is printed and caught, so the run
            // ends normally and the fixed-rate schedule keeps firing.
            HttpResponse response = httpClient.execute(request);
            int code = response.getStatusLine().getStatusCode();

            if (code == 200) {
                String rspStr = EntityUtils.toString(response.getEntity()) + " at: " + System
                        .currentTimeMillis();
                FtnnLog.v("HeartBeat", rspStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
