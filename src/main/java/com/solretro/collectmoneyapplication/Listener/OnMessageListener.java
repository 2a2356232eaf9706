/*
 * Callback for received messages and Bluetooth state changes; implementers must handle onReceive,
 * while the Bluetooth callbacks default to doing nothing.
 */
package com.solretro.collectmoneyapplication.Listener;

public interface OnMessageListener {
    void onReceive(boolean resMsg, String data);

    /**
     * 蓝牙设备型号
     **/
    default void onBtDeviceModel(int model) {
    }

    /**
     * 蓝牙配对状态
     **/
    default void onBtDeviceModelPairing(boolean pairing) {
    }

    /**
     * 蓝牙扫描状态
     **/
    default void onBtDeviceScan(boolean isScan) {
    }

    /**
     * 蓝牙开关状态
     **/
    default void onBleSwitchStatus(boolean status) {
    }
}
