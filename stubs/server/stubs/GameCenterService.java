/*
 * Stand-in for the game-center app's task service: a binder that hands each registered callback
 * the UDID it was made with. register() makes Robolectric deliver it for the intent that the SDK
 * binds.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import java.util.ArrayList;
import java.util.List;

public class GameCenterService extends ITaskBinder.Stub {
    private final String udid;
    private final List<ISdkTaskCallback> callbacks = new ArrayList<>();

    public GameCenterService(String udid) {
        this.udid = udid;
    }

    public static void register(Application app, String udid) {
        register(app, new GameCenterService(udid));
    }

    /** Makes Robolectric deliver the binder for the intent that the SDK binds. */
    public static void register(Application app, ITaskBinder.Stub binder) {
        Intent intent = new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.m4399.gamecenter", "TaskService"), binder);
    }

    @Override
    public synchronized void registerCallback(ISdkTaskCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public synchronized void unregisterCallback(ISdkTaskCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void getGameBoxUdId() throws RemoteException {
        List<ISdkTaskCallback> registered;
        synchronized (this) {
            registered = new ArrayList<>(callbacks);
        }
        for (ISdkTaskCallback callback : registered) {
            callback.onGetUdId(udid);
        }
    }
}
