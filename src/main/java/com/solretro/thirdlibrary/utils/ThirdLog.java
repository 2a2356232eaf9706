/*
 * Debug-only info logging under the tag "ThirdLog"; nothing is printed until init(true) is called.
 */
package com.solretro.thirdlibrary.utils;

import android.util.Log;

/**
 * 三方库日志
 */
public class ThirdLog {
    private static final String TAG = "ThirdLog";
    private static boolean sDebug = false;

    public static void init(boolean debug) {
        sDebug = debug;
    }

    public static void i(String msg) {
        if (sDebug) {
            Log.i(TAG, msg);
        }
    }
}
