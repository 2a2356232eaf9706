/*
 * Base for protocol handlers bound to one BleDevice. The constructor registers the instance as
 * that device's data, handshake and disconnect listener. Subclasses turn received A7 data into
 * events and build outgoing SendMcuBean commands.
 */
package com.solretro.blelibrary.device;

import com.solretro.blelibrary.listener.OnBleDeviceDataListener;
import com.solretro.blelibrary.listener.OnBleHandshakeListener;

/**
 * 设备数据协议的基类:接管BleDevice的数据、握手和断开回调(每个BleDevice只有一个,后注册的生效)
 */
public abstract class BaseBleDeviceData implements OnBleDeviceDataListener, OnBleHandshakeListener, BleDevice.onDisConnectedListener {
    private final BleDevice mBleDevice;

    public BaseBleDeviceData(BleDevice bleDevice) {
        mBleDevice = bleDevice;
        // With a null device nothing is registered, and the send helpers below do nothing.
        if (bleDevice != null) {
            bleDevice.setOnBleDeviceDataListener(this);
            bleDevice.setOnBleHandshakeListener(this);
            bleDevice.setOnDisConnectedListener(this);
        }
    }

    /**
     * 加入发送队列(间隔发送,握手完成后才发)
     */
    protected void sendData(SendMcuBean sendMcuBean) {
        // This null guard matches the constructor's tolerance of a missing device.
        if (mBleDevice != null) {
            mBleDevice.sendData(sendMcuBean);
        }
    }

    /**
     * 立即发送
     */
    protected void sendDataNow(SendMcuBean sendMcuBean) {
        if (mBleDevice != null) {
            mBleDevice.sendDataNow(sendMcuBean);
        }
    }

    /**
     * OTA数据立即发送;走sendDataNow,因为BleDevice.sendDataOta不加A7帧
     */
    protected void sendDataOta(SendMcuBean sendMcuBean) {
        sendDataNow(sendMcuBean);
    }

    @Override
    public abstract void onNotifyData(byte[] data, int cid);

    /**
     * Empty defaults; override them to react to handshake results or disconnects.
     */
    @Override
    public void onHandshake(boolean status) {
    }

    @Override
    public void onDisConnected() {
    }

    public abstract void sendTTSMessage(long id, int count);

    public abstract void sendVolumeMessage(int value);

    public abstract void getVersion();
}
