/*
 * Wraps Android logging: the i methods print only after init(true) sets the static debug flag,
 * while iw and e print in every case.
 */
package com.solretro.blelibrary.utils;

import android.util.Log;

public class BleLog {
    private static final String TAG = "BleLog";
    /**
     * Starts false, so info logs are dropped until init(true) is called.
     */
    private static boolean sDebug = false;

    public static void init(boolean debug) {
        sDebug = debug;
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            Log.i(tag, msg);
        }
    }

    //重要信息,始终输出
    public static void iw(String msg) {
        iw(TAG, msg);
    }

    public static void iw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
