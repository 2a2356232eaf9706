/*
 * Logs info messages under one tag; the flag starts false, so i drops everything until init(true).
 */
package com.solretro.daolibrary.utils;

import android.util.Log;

/**
 * 数据库日志, init(true)后才输出
 */
public class DbLog {
    private static final String TAG = "DbLog";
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
