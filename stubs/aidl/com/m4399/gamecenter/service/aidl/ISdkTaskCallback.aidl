// Stand-in for the game-center app's callback interface, as the SDK implements it.
package com.m4399.gamecenter.service.aidl;

interface ISdkTaskCallback {
    void onGetUdId(String udid);
}
