/*
 * Picks and caches the bind implementation for a device CID, passing its own HTTP client and
 * context to whichever one it creates. The cached instance is reused while the CID stays the same.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.Context;

import com.solretro.httplibrary.AppHttpUtils;

public class WifiAutoBindDeviceUtils {
    protected AppHttpUtils mAppHttpUtils;
    protected Context mContext;
    protected WifiAutoBindDevice mWifiAutoBindDevice;
    private int mCid;

    /**
     * 按设备CID返回对应的绑定实现,CID不变时复用已有实例
     */
    public WifiAutoBindDevice getInstance(int cid) {
        // mCid starts at 0, but the null check means the first call always creates an instance,
        // even for CID 0.
        if (mCid == cid && mWifiAutoBindDevice != null) {
            return mWifiAutoBindDevice;
        }
        // CID 42 gets WifiBleAutoBindDeviceUtils and every other CID gets
        // WifiBleTtsAutoBindDeviceUtils; switching CID replaces the cached instance.
        if (cid == 42) {
            mWifiAutoBindDevice = new WifiBleAutoBindDeviceUtils(mAppHttpUtils, mContext);
        } else {
            mWifiAutoBindDevice = new WifiBleTtsAutoBindDeviceUtils(mAppHttpUtils, mContext);
        }
        mCid = cid;
        return mWifiAutoBindDevice;
    }

    public WifiAutoBindDeviceUtils(AppHttpUtils mAppHttpUtils, Context mContext) {
        this.mAppHttpUtils = mAppHttpUtils;
        this.mContext = mContext;
    }

}
