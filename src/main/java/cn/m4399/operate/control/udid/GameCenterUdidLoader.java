/*
 * Gets a UDID from an external bound service, or sets it to an empty string, then starts one
 * online config load whose result goes to the caller's callback. requestUdid loads the config at
 * once when a UDID is already stored; otherwise it binds the service and arms a 1.5 s timeout. The
 * service's answer, a bind failure and the timeout all arrive as messages on one Handler. The
 * configRequested flag makes whichever of them comes first trigger the single unbind and config
 * load.
 */
package cn.m4399.operate.control.udid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import cn.m4399.operate.core.DeviceManager;
import cn.m4399.operate.core.OnlineConfigLoader;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

/**
 * 从游戏中心获取 UDID，或者设置 UDID 为空串（异常，或未安装游戏中心）。
 * 然后从服务器获取 OC 初始化配置。
 *
 */
public class GameCenterUdidLoader {
    private Context appContext;
    private ITaskBinder taskBinder;
    private Callbacks.JsonCallback udidCallback;
    private OnlineConfigLoader onlineConfigLoader;
    private UdidServiceConnection connection;

    /**
     * Set only by unbindUdidService; once true, the timeout does nothing, and received or failure
     * messages start no further load.
     */
    private boolean configRequested;

    private final int MSG_UDID_RECEIVED = 0;
    private final int MSG_UDID_FAILED = 1;
    private final int MSG_UDID_TIMEOUT = 2;

    /**
     * Built without a Looper argument, so it dispatches on the thread that constructs the loader,
     * which must have one; binder callbacks post here to move results onto that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_UDID_RECEIVED) {
                // A UDID rejected for its 1000 prefix leaves the stored value as it was, possibly
                // still null.
                String udid = (String) msg.obj;

                // UDID 为空时设置为空串
                if (StringUtils.isEmpty(udid)) {
                    DeviceManager.getInstance().getDeviceInfo().setUdid("");
                } else if (!udid.startsWith("1000")) {
                    // 以 1000 开头的 UDID 视为异常值，不保存
                    DeviceManager.getInstance().getDeviceInfo().setUdid(udid);
                }

                // After the timeout the config is already loading: a late UDID is only stored.
                loadConfigOnce();
            } else if (msg.what == MSG_UDID_FAILED) {
                // 获取失败时与未安装游戏中心的处理一样（UDID 为 ""）
                DeviceManager.getInstance().getDeviceInfo().setUdid("");

                loadConfigOnce();
            } else if (msg.what == MSG_UDID_TIMEOUT) {
                FtnnLog.v("Read udid timeout...?: " + DeviceManager.getInstance().getDeviceInfo().getUdid());

                // 读取 UDID 超时时，若没有读到 UDID，则直接设置 UDID 为空串
                if (!configRequested) {
                    // Stored as empty, not null, so a later requestUdid does not bind again.
                    DeviceManager.getInstance().getDeviceInfo().setUdid("");
                    unbindUdidService();
                    initSdkConfig();
                }
            }

            return false;
        }

        // Once configRequested is set, a later timeout, UDID or failure message starts no second
        // config load.
        private void loadConfigOnce() {
            if (!configRequested) {
                unbindUdidService();
                initSdkConfig();
            }
        }

        private void unbindUdidService() {
            // The flag is set before unbinding, so it holds even when unbindService throws.
            configRequested = true;
            try {
                appContext.unbindService(connection);
            } catch (Exception e) {
                FtnnLog.v("Service may be unbound already!");
            }
        }
    });

    /**
     * The config loader gets the context as passed, while binding uses the application context.
     */
    public GameCenterUdidLoader(Context context) {
        onlineConfigLoader = new OnlineConfigLoader(context);
        appContext = context.getApplicationContext();
    }

    public void requestUdid(Callbacks.JsonCallback callback) {
        udidCallback = callback;

        // 存在 udid，则直接去获取 sdk 配置
        if (DeviceManager.getInstance().getDeviceInfo().getUdid() != null) {
            initSdkConfig();
        } else {
            connection = new UdidServiceConnection();

            Intent intent = new Intent("com.m4399.gamecenter.aidl.channel.service");
            intent.setPackage("com.m4399.gamecenter");
            if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                // 未安装游戏中心，或服务不可用，则直接设置空串
                mHandler.obtainMessage(MSG_UDID_FAILED).sendToTarget();
                FtnnLog.d("Unable to start game center channel service...");
            } else {
                // 启动超时 1.5s
                mHandler.sendEmptyMessageDelayed(MSG_UDID_TIMEOUT, 1500);
            }
        }
    }

    private void initSdkConfig() {
        // 服务器配置
        onlineConfigLoader.load(true, new OnlineConfigLoader.ConfigCallback() {
            @Override
            public void onConfigReceived(JSONObject config) {
                // Runs only when the load succeeds; on failure the caller's callback is never
                // invoked.
                udidCallback.onResponse(config);
            }

            @Override
            public void onLoadFailed() {
                // 初始化时只记录日志
                FtnnLog.i("Failed to pre-init sdk config...");
            }
        });
    }

    private class UdidServiceConnection implements ServiceConnection {
        private ISdkTaskCallback taskCallback = new ISdkTaskCallback.Stub() {
            @Override
            public void onGetUdId(String udid) throws RemoteException {
                // Runs on a binder thread, hence the message to mHandler; the callback is
                // unregistered after the first answer.
                FtnnLog.d("onGetUdId: " + udid);
                mHandler.obtainMessage(MSG_UDID_RECEIVED, udid).sendToTarget();
                taskBinder.unregisterCallback(taskCallback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            taskBinder = ITaskBinder.Stub.asInterface(service);
            try {
                taskBinder.registerCallback(taskCallback);
                // The UDID comes back later through onGetUdId, not as a return value; any
                // exception here is turned into a failure message.
                taskBinder.getGameBoxUdId();
            } catch (Exception e) {
                e.printStackTrace();
                FtnnLog.i("Game center has no such service...");
                mHandler.obtainMessage(MSG_UDID_FAILED).sendToTarget();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

}
