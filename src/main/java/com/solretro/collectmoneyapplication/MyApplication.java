/*
 * Performs one-time process startup and then tracks whether the app is in the foreground. onCreate
 * stores the singleton returned by getInstance and registers itself for activity lifecycle
 * callbacks. It then initialises logging, preferences, the database, location, networking, files,
 * BLE and push in a fixed order. The started and stopped callbacks keep a count of started
 * activities and, on each move into or out of the foreground, tell the single registered
 * OnFrontDeskListener and send a local broadcast. A few status flags and a timestamp are kept here
 * so any component can share them through getInstance.
 */
package com.solretro.collectmoneyapplication;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.solretro.ailipushlibrary.AliPushUtils;
import com.solretro.blelibrary.AILinkSDK;
import com.solretro.blelibrary.config.BleConfig;
import com.solretro.blelibrary.utils.BleLog;
import com.solretro.collectmoneyapplication.Listener.OnFrontDeskListener;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.utils.FileUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.UnsafeOkHttpClient;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.config.HttpConfig;
import com.solretro.httplibrary.utils.HttpLog;
import com.solretro.httplibrary.utils.SPHttp;
import com.solretro.locationlib.SysLocationUtils;
import com.solretro.thirdlibrary.utils.ThirdLog;

import java.util.List;

/**
 * 程序启动初始化
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static String TAG = MyApplication.class.getName();

    private static MyApplication instance;
    /**
     * Shared values with no logic beyond their getters and setters; they live only in memory,
     * start as 0 or false, and are lost when the process restarts.
     */
    private long mSendCodeTime = 0;
    private boolean mWechatMessageStatus = false;
    private boolean mZFBMessageStatus = false;
    private boolean mOuthMessageStatus = false;
    private boolean mDeviceStatus = false;

    public long getSendCodeTime() {
        return mSendCodeTime;
    }

    public void setSendCodeTime(long sendCodeTime) {
        mSendCodeTime = sendCodeTime;
    }

    public boolean isWechatMessageStatus() {
        return mWechatMessageStatus;
    }

    public void setWechatMessageStatus(boolean wechatMessageStatus) {
        this.mWechatMessageStatus = wechatMessageStatus;
    }

    public boolean isZFBMessageStatus() {
        return mZFBMessageStatus;
    }

    public void setZFBMessageStatus(boolean ZFBMessageStatus) {
        this.mZFBMessageStatus = ZFBMessageStatus;
    }

    public boolean isOuthMessageStatus() {
        return mOuthMessageStatus;
    }

    public void setOuthMessageStatus(boolean outhMessageStatus) {
        this.mOuthMessageStatus = outhMessageStatus;
    }

    public boolean isDeviceStatus() {
        return mDeviceStatus;
    }

    public void setDeviceStatus(boolean deviceStatus) {
        this.mDeviceStatus = deviceStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is stored before any other setup, so code that calls getInstance during the
        // steps below gets this object instead of null.
        instance = this;

        // Registered before any activity can start, so the foreground count below sees every
        // onActivityStarted and onActivityStopped pair.
        registerActivityLifecycleCallbacks(this);
        MultiDex.install(this);
        // L is initialised here, before the L.iw call at the end of onCreate uses it.
        initLog();
        initSP();
        //初始化数据库
        DBHelper.init(this);
        //初始化定位
        SysLocationUtils.init(this);
        //SSL支持
        UnsafeOkHttpClient.getUnsafeOkHttpClient();
        //网络配置
        HttpConfig.init("http://server.example/", 1, BuildConfig.APP_VERSION_ID);
        //文件资源初始化
        FileUtils.init(this);
        //BLE SDK
        AILinkSDK.getInstance().init(this);
        //BLE配置
        BleConfig.init(false);
        //阿里推送
        AliPushUtils.getInstance().init(this, null, null);

        L.iw("APP启动初始化");
    }

    /**
     * 日志库初始化
     */
    private void initLog() {
        //程序基础日志库
        L.init(this, BuildConfig.DEBUG);
        //网络基础日志库
        HttpLog.init(false);
        //第三方基础日志库
        ThirdLog.init(false);
        //BLE日志库
        BleLog.init(false);
    }

    /**
     * SharePreferences初始化
     */
    private void initSP() {
        //程序基础SP库
        SP.init(this);
        //网络基础SP库
        SPHttp.init(this);
    }


    /**
     * 对外接口，允许返回全局的Application对象，进行通用操作
     */
    public static synchronized MyApplication getInstance() {
        // Returns null until onCreate has run; callers such as OnResponseListenerIm depend on that
        // order.
        return instance;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // refCount counts activities between onStart and onStop. When one activity opens another,
        // the new one's onStart comes before the old one's onStop, so the count goes 1 -> 2 -> 1
        // without reaching 0 and no false background event fires.
        refCount++;
        //判断程序是处于前台还是后台
        if (!mFrontDesk) {
            L.i(TAG, "进入前台的通知");
            mFrontDesk = true;
            // The listener is optional; the broadcast below goes out whether or not one is set.
            if (mOnFrontDeskListener != null)
                mOnFrontDeskListener.onFrontDesk(true);
            Intent intent = new Intent(BroadcastConfig.APP_FRONT_DESK);
            intent.putExtra(BroadcastConfig.APP_FRONT_DESK_DATA, mFrontDesk);
            // The broadcast stays inside this app through LocalBroadcastManager and carries the
            // new foreground state as a boolean extra.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        refCount--;
        // Example: with one visible activity, pressing Home stops it, refCount goes 1 -> 0, and
        // the listener and broadcast receivers get false.
        if (refCount == 0) {
            L.i(TAG, "进入后台的通知");
            mFrontDesk = false;
            if (mOnFrontDeskListener != null)
                mOnFrontDeskListener.onFrontDesk(false);
            Intent intent = new Intent(BroadcastConfig.APP_FRONT_DESK);
            intent.putExtra(BroadcastConfig.APP_FRONT_DESK_DATA, mFrontDesk);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    /**
     * Finds this process's name by matching its pid in the running-process list; returns null when
     * the list is unavailable or no entry matches.
     */
    private String getProcessName(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        if (processInfoList == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == Process.myPid() && processInfo.processName != null) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Holds one listener at a time; a new call to setOnFrontDeskListener replaces the previous
     * one, and null stops notifications.
     */
    private OnFrontDeskListener mOnFrontDeskListener;

    public void setOnFrontDeskListener(OnFrontDeskListener onFrontDeskListener) {
        this.mOnFrontDeskListener = onFrontDeskListener;
    }

    /**
     * Both start as background with no started activities, so the first onActivityStarted reports
     * entering the foreground.
     */
    private int refCount = 0;
    private boolean mFrontDesk = false;
}
