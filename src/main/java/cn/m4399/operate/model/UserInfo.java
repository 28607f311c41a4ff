/*
 * Holds the user id, read from a ".ftnncuid" file: first from external storage, then from the app
 * cache if that gave an empty result.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;

public class UserInfo {

    String uid = "";

    public UserInfo() {}

    public String getType() {
        return "0";
    }

    public String getUid() {
        return uid;
    }

    /**
     * Reads only while uid is empty, so the first non-empty value is kept across later calls; the
     * context is used only for the cache-file fallback.
     */
    public void loadUid(Context context) {
        if (TextUtils.isEmpty(uid)) {
            uid = FtnnIOUtils.readFile(FtnnIOUtils.getExternalFile(".ftnncuid"));
            if (TextUtils.isEmpty(uid)) {
                uid = FtnnIOUtils.readFile(FtnnIOUtils.getCacheFile(context, ".ftnncuid"));
            }
        }
        FtnnLog.d("Read uid: " + uid);
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "uid='" + uid + '\'' +
                '}';
    }
}
