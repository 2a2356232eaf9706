/*
 * Dispatches A6 payloads from the Bluetooth module to listeners set through the setters below.
 * Each listener slot holds one reference, which every set call replaces and which passing null
 * clears. Of the commands, only version and time sync are acted on here; everything else passes
 * through without effect.
 */
package com.solretro.blelibrary.device;

import com.solretro.blelibrary.listener.OnBleCompanyListener;
import com.solretro.blelibrary.listener.OnBleConnectStatus;
import com.solretro.blelibrary.listener.OnBleErrListener;
import com.solretro.blelibrary.listener.OnBleInfoListener;
import com.solretro.blelibrary.listener.OnBleKeyListener;
import com.solretro.blelibrary.listener.OnBleParameterListener;
import com.solretro.blelibrary.listener.OnBleRequestSynTime;
import com.solretro.blelibrary.listener.OnBleSettingListener;
import com.solretro.blelibrary.listener.OnBleVersionListener;
import com.solretro.blelibrary.listener.OnMcuParameterListener;
import com.solretro.blelibrary.listener.OnWifiInfoListener;

import java.nio.charset.StandardCharsets;

/**
 * 解析蓝牙模块返回的A6指令(payload[0]为指令)
 */
public class BleReturnCmdUtil {
    //蓝牙模块版本: [0x0E, ascii版本号]
    public static final byte GET_BM_VERSION = 0x0E;
    //设备请求同步时间: [0x37]
    public static final byte REQUEST_SYN_TIME = 0x37;

    private OnBleVersionListener mOnBleVersionListener;
    private OnBleRequestSynTime mOnBleRequestSynTime;
    private OnMcuParameterListener mOnMcuParameterListener;
    private OnBleCompanyListener mOnBleCompanyListener;
    private OnBleParameterListener mOnBleParameterListener;
    private OnBleErrListener mOnBleErrListener;
    private OnBleInfoListener mOnBleInfoListener;
    private OnBleSettingListener mOnBleSettingListener;
    private OnBleKeyListener mOnBleKeyListener;
    private OnBleConnectStatus mOnBleConnectStatus;
    private OnWifiInfoListener mOnWifiInfoListener;

    /**
     * Expects an already unwrapped payload, such as the one returnBleDataFormat produces, not a
     * raw frame. Null or empty input is ignored.
     */
    public void bleData(byte[] payload) {
        if (payload == null || payload.length < 1) {
            return;
        }
        // Command bytes are compared as signed bytes, so a new case label above 0x7F needs a byte
        // cast to compile.
        switch (payload[0]) {
            case GET_BM_VERSION:
                if (mOnBleVersionListener != null) {
                    // Everything after the command byte is decoded as US-ASCII; a payload of just
                    // [0x0E] reports an empty string.
                    mOnBleVersionListener.onBmVersion(new String(payload, 1, payload.length - 1, StandardCharsets.US_ASCII));
                }
                break;
            case REQUEST_SYN_TIME:
                if (mOnBleRequestSynTime != null) {
                    // Any payload bytes after the command are ignored here.
                    mOnBleRequestSynTime.onSynTime();
                }
                break;
            // Unknown commands, and known commands with no listener set, are dropped silently.
            default:
                break;
        }
    }

    public void setOnBleVersionListener(OnBleVersionListener listener) {
        mOnBleVersionListener = listener;
    }

    public void setOnBleRequestSynTime(OnBleRequestSynTime listener) {
        mOnBleRequestSynTime = listener;
    }

    public void setOnMcuParameterListener(OnMcuParameterListener listener) {
        mOnMcuParameterListener = listener;
    }

    public void setOnBleCompanyListener(OnBleCompanyListener listener) {
        mOnBleCompanyListener = listener;
    }

    public void setOnBleParameterListener(OnBleParameterListener listener) {
        mOnBleParameterListener = listener;
    }

    public void setOnBleErrListener(OnBleErrListener listener) {
        mOnBleErrListener = listener;
    }

    public void setOnBleInfoListener(OnBleInfoListener listener) {
        mOnBleInfoListener = listener;
    }

    public void setOnBleSettingListener(OnBleSettingListener listener) {
        mOnBleSettingListener = listener;
    }

    public void setOnBleKeyListener(OnBleKeyListener listener) {
        mOnBleKeyListener = listener;
    }

    public void setOnBleConnectStatus(OnBleConnectStatus listener) {
        mOnBleConnectStatus = listener;
    }

    public void setOnWifiInfoListener(OnWifiInfoListener listener) {
        mOnWifiInfoListener = listener;
    }
}
