/*
 * Constants for the BLE protocol of the WiFi-capable device. They cover the GATT UUIDs, two CIDs,
 * and command codes for audio, version, id and OTA. They also cover command codes for listing and
 * connecting to WiFi networks, and the connection state codes grouped under WIFIType.
 */
package com.solretro.collectmoneyapplication.ble;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class WifiBleConfig {
    public static UUID UUID_SERVER_BROADCAST = UUID.fromString("");//广播UUID
    public static final UUID SERVER_UUID = UUID.fromString("");//服务UUID
    public static final UUID UUID_WRITE = UUID.fromString("");    //写uuid
    public static final UUID UUID_NOTIFY = UUID.fromString("");//读/发通知uuid
    public static final UUID UUID_WRITE_NOTIFY = UUID.fromString("");//写的通知uuid（部分设备使用）


    public static final int DEVICE_VID = 0x01;
    public static final int DEVICE_CID = 0x2A;
    /**
     * A second CID, distinct from DEVICE_CID, named for TTS traffic.
     */
    public static final int DEVICE_CID_TTS = 0x47;
    public static final int DEVICE_PID = 0x01;
    /**
     * TTS_MESSAGE, VOLUME_MESSAGE and DEVICE_VERSION have the same values as in BtBleConfig, but
     * 0x0C and 0x0D mean a different command here than there.
     */
    public static final byte TTS_MESSAGE = 0X09;
    public static final byte VOLUME_MESSAGE = 0X0A;
    public static final byte DEVICE_VERSION = 0x0B;
    public static final byte DEVICE_ID = 0x0C;
    public static final byte DEVICE_OTA = 0x0D;
    public static final byte TTS_CUSTOMIZE_MESSAGE = 0X0F;


    //wifi
    public static final byte WIFI_LIST_START = 0X01;
    /**
     * The WiFi command codes 0x01 to 0x08 sit below the audio and device command codes, which
     * start at 0x09.
     */
    public static final byte WIFI_LIST = 0X02;
    public static final byte WIFI_LIST_END = 0X03;
    public static final byte WIFI_STATUS = 0X04;
    public static final byte WIFI_CONNECT_INFO_SSID = 0X05;
    public static final byte WIFI_CONNECT_INFO_PWD = 0X06;
    public static final byte WIFI_CONNECT_START = 0X07;
    public static final byte WIFI_CONNECT_DISCONNECTED = 0X08;


    /**
     * A source-only annotation listing the WiFi state codes; the value 0x07 is not assigned.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WIFIType {
        byte UNKNOWN_STATUS = 0x00; //未知状态
        byte NOT_CONNECTED = 0x01;  //未连接
        byte CONNECTING = 0x02; //正在连接
        byte GETTING_IP = 0x03; //获取IP
        byte GET_IP_OK = 0x04;  //获取IP成功
        byte DISCONNECTED = 0x05;   //与WIFI断开连接
        byte NOT_NETWORK_INTERFACE = 0x06;  //无自适应网络接口
        byte WRONG_PASSWORD = 0x08; //密码错误
        byte AP_NOT_FOUND = 0x09;
    }
}
