/*
 * Holds the GATT UUIDs shared across the library and a handshake switch, made of a global default
 * plus per-MAC overrides.
 */
package com.solretro.blelibrary.config;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleConfig {
    //Wi-Fi+BLE与BT+BLE设备共用的透传服务
    public static final UUID UUID_SERVER_WIFI_BLE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    //BT+BLE设备广播中的服务UUID(只用于扫描过滤)
    public static final UUID UUID_SERVER_BT_BLE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    //写
    public static final UUID UUID_WRITE_AILINK = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    //读/发通知
    public static final UUID UUID_NOTIFY_AILINK = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    //写的通知
    public static final UUID UUID_WRITE_NOTIFY_AILINK = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor UUID.
     */
    public static final UUID UUID_NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //默认是否需要握手
    private static boolean sHandshake = true;
    /**
     * Keys are uppercased MACs, so lookups ignore case. ConcurrentHashMap rejects null keys, hence
     * the null-MAC checks below.
     */
    private static final Map<String, Boolean> HANDSHAKE_MAP = new ConcurrentHashMap<>();

    public static void init(boolean handshake) {
        // Affects only MACs that have no entry in HANDSHAKE_MAP.
        sHandshake = handshake;
    }

    public static void setHandshakeStatus(String mac, boolean handshake) {
        if (mac != null) {
            HANDSHAKE_MAP.put(mac.toUpperCase(), handshake);
        }
    }

    public static boolean isHandshakeStatus(String mac) {
        Boolean handshake = mac == null ? null : HANDSHAKE_MAP.get(mac.toUpperCase());
        // Example: after init(false) and setHandshakeStatus("aa:bb", true),
        // isHandshakeStatus("AA:BB") returns true and any other MAC returns false.
        return handshake != null ? handshake : sHandshake;
    }
}
