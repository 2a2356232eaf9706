/*
 * Scan, connection and adapter events, each with an empty default. In onServicesDiscovered,
 * bleValueBean is null when the server never scanned that device.
 */
package com.solretro.blelibrary.listener;

import com.solretro.blelibrary.bean.BleValueBean;

/**
 * 蓝牙服务回调,都在主线程
 */
public interface OnCallbackBle {
    default void onStartScan() {
    }

    default void onScanning(BleValueBean bleValueBean) {
    }

    default void onScanTimeOut() {
    }

    default void onConnecting(String mac) {
    }

    /**
     * @param code GATT状态,0为正常断开
     */
    default void onDisConnected(String mac, int code) {
    }

    default void onServicesDiscovered(String mac, BleValueBean bleValueBean) {
    }

    default void bleOpen() {
    }

    default void bleClose() {
    }
}
