// Stand-in for the game-center app's task service interface, as the SDK calls it.
package com.m4399.gamecenter.service.aidl;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;

interface ITaskBinder {
    void registerCallback(ISdkTaskCallback callback);

    void unregisterCallback(ISdkTaskCallback callback);

    void getGameBoxUdId();
}
