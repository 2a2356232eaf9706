/*
 * Offers a network-availability check that just delegates to AppNetworkUtils, plus a callback
 * interface that reports whether a ping passed.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;

/**
 * 网络状态
 */
public class NetWorkInfoUtils {

    /**
     * 是否有可用的网络
     */
    public static boolean isNetworkConnected(Context context) {
        return AppNetworkUtils.isNetworkConnected(context);
    }

    public interface onPingNetWorkListener {
        /**
         * 获取网路Ping 状态
         */
        void onNetWorkStatus(boolean isPass);
    }
}
