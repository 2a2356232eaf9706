/*
 * Constants for the BLE speaker protocol: the GATT UUIDs, the CID that every outgoing frame is
 * tagged with, and the command codes. The same command code opens both a request and the device's
 * reply, which is how BtBleDevice routes incoming data.
 */
package com.solretro.collectmoneyapplication.ble;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class BtBleConfig {
    public static UUID UUID_SERVER_BROADCAST = UUID.fromString("");//广播UUID
    public static final UUID SERVER_UUID = UUID.fromString("");//服务UUID
    public static final UUID UUID_WRITE = UUID.fromString("");    //写uuid
    public static final UUID UUID_NOTIFY = UUID.fromString("");//读/发通知uuid
    public static final UUID UUID_WRITE_NOTIFY = UUID.fromString("");//写的通知uuid（部分设备使用）

    /**
     * Each command code is written as the first payload byte and matched against data[0] of
     * incoming notifications in BtBleDevice.dataCheck.
     */
    public static final byte TTS_MESSAGE = 0X09;
    public static final byte VOLUME_MESSAGE = 0X0A;

    public static final int DEVICE_VID = 0x01;
    public static final int DEVICE_CID = 0x31;
    public static final int DEVICE_PID = 0x01;
    public static final byte DEVICE_VERSION = 0x0B;
    public static final byte DEVICE_MODEL = 0x0C;
    public static final byte DEVICE_BT_INFO = 0x0D;
    public static final byte DEVICE_BATTERY = 0x0E;
    public static final byte DEVICE_RESET = 0x0F;

    /**
     * A source-only annotation that groups the model values accepted by
     * BtBleDevice.sendDeviceModel.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceModel {
        byte BT_MODEL = 0x01;
        byte BLB_MODEL = 0x02;
    }
}
