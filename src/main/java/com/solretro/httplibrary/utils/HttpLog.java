/*
 * i logs only after init(true), since sDebug starts false; e always logs; both use the tag
 * "HttpLog".
 */
package com.solretro.httplibrary.utils;

import android.util.Log;

/**
 * 网络日志
 */
public class HttpLog {
    private static final String TAG = "HttpLog";
    private static boolean sDebug;

    public static void init(boolean debug) {
        sDebug = debug;
    }

    public static void i(String msg) {
        if (sDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
