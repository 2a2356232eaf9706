/*
 * Read-only holder for one scanned network; it has no setters, and the field names match the JSON
 * keys in the class comment.
 */
package com.solretro.collectmoneyapplication.ble;

/**
 * 设备扫描到的一个wifi,设备返回的JSON如:{"ssid":"Home","auth":3,"bssid":"aa:bb:cc:dd:ee:ff","rssi":-50}
 */
public class WifiInfoBean {
    private String ssid;
    //加密方式,0为不加密
    private int auth;
    private String bssid;
    /**
     * Signal strength, negative in the sample (-50); values closer to zero mean a stronger signal.
     */
    private int rssi;

    public String getSsid() {
        return ssid;
    }

    public int getAuth() {
        return auth;
    }

    public String getBssid() {
        return bssid;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "WifiInfoBean{" +
                "ssid='" + ssid + '\'' +
                ", auth=" + auth +
                ", bssid='" + bssid + '\'' +
                ", rssi=" + rssi +
                '}';
    }
}
