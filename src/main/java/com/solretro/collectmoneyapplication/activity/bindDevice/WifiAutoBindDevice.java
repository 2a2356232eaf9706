/*
 * Base for the ways a device can be bound during automatic setup: it holds the HTTP client and
 * context that subclasses share, defines the four bind outcomes as int constants checked by an
 * IntDef annotation, and declares the two operations, bindDevice and getDeviceId, that report
 * their outcome through OnWifiAutoBindDeviceListener. One constructor takes a caller's HTTP client
 * and the other creates its own.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.Context;

import androidx.annotation.IntDef;

import com.solretro.httplibrary.AppHttpUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class WifiAutoBindDevice {
    protected AppHttpUtils mAppHttpUtils;
    protected Context mContext;

    public WifiAutoBindDevice(AppHttpUtils mAppHttpUtils, Context mContext) {
        this.mAppHttpUtils = mAppHttpUtils;
        this.mContext = mContext;
    }

    public WifiAutoBindDevice(Context context) {
        mContext = context;
        mAppHttpUtils = new AppHttpUtils();
    }

    /**
     * Outcome codes passed to onBindDeviceStatus; the annotation limits callers to these four
     * values at compile time only.
     */
    @IntDef({BIND_SUCCESS, BIND_FAILURE, DEVICE_BE_BOUND, DEVICE_DOES_NOT_EXIST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BindStatusType {
    }

    public static final int BIND_SUCCESS = 0;//绑定成功
    public static final int BIND_FAILURE = 1;//绑定失败
    public static final int DEVICE_BE_BOUND = 2;//设备被其它用户绑定
    public static final int DEVICE_DOES_NOT_EXIST = 3;//设备不存在

    /**
     * Subclasses bind the device for the given user and report one of the outcome codes to the
     * listener.
     */
    public abstract void bindDevice(final long userId, String imei, final String message, String topic, OnWifiAutoBindDeviceListener listener);

    public abstract void getDeviceId(String imei, String message, OnWifiAutoBindDeviceListener listener);

    public interface OnWifiAutoBindDeviceListener {
        void onBindDeviceStatus(@BindStatusType int type);
    }


}
