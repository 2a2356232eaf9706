/*
 * Sends log messages to Logcat and, for the iw variants, to a text file as well. init sets debug
 * mode and the file path, and file writes are skipped until it runs. Info output appears only in
 * debug mode, while e always logs and iw always writes the file.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 程序日志, iw开头的重要日志同时写入日志文件(意见反馈时上传)
 */
public class L {
    private static final String TAG = "CollectMoney";
    /**
     * 日志文件超过该大小时重新开始记录
     */
    private static final long MAX_LOG_SIZE = 2 * 1024 * 1024;
    private static boolean sDebug = false;
    /**
     * 日志文件的路径
     */
    public static String sLogPath;
    private static final Gson sGson = new Gson();

    public static void init(Context context, boolean debug) {
        sDebug = debug;
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        sLogPath = new File(dir, "app_log.txt").getAbsolutePath();
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            // String.valueOf turns a null message into the text "null".
            Log.i(tag, String.valueOf(msg));
        }
    }

    /**
     * 重要日志, 同时写入日志文件
     */
    public static void iw(String msg) {
        i(TAG, msg);
        write(msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void iJson(Object obj, Class<?> cls) {
        if (sDebug) {
            // The debug check comes before serialization, so no JSON is built when nothing would
            // be printed.
            i(sGson.toJson(obj, cls));
        }
    }

    public static void iwJson(Object obj, Class<?> cls) {
        iw(sGson.toJson(obj, cls));
    }

    private static synchronized void write(String msg) {
        if (sLogPath == null) {
            return;
        }
        File file = new File(sLogPath);
        // Once the file reaches 2 MB, the next write overwrites it and starts over with just that
        // line; a missing file has length 0 and is created.
        boolean append = file.length() < MAX_LOG_SIZE;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "写日志失败:" + e.getMessage());
        }
    }
}
