/*
 * Read-only holder for the device's current Wi-Fi connection; the field names match the JSON keys,
 * and toString prints all three fields.
 */
package com.solretro.collectmoneyapplication.ble;

/**
 * 设备wifi连接状态,设备返回的JSON如:{"state":4,"ssid":"Home","rssi":-50}
 * state见WifiBleConfig.WIFIType
 */
public class WifiStatusBean {
    private int state;
    private String ssid;
    /**
     * Signal strength of the current connection, negative in the sample.
     */
    private int rssi;

    public int getState() {
        return state;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "WifiStatusBean{" +
                "state=" + state +
                ", ssid='" + ssid + '\'' +
                ", rssi=" + rssi +
                '}';
    }
}
