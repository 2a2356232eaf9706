/*
 * Holds one saved Wi-Fi row. WifiTableDao builds it with the four-argument constructor when
 * reading and reads it through the getters when binding, with ssid as the key.
 */
package com.solretro.daolibrary.bean;

/**
 * 保存过的wifi信息(WIFI_TABLE), 以ssid为主键
 */
public class WifiTable {
    private String ssid;
    private String password;
    private String bssid;
    /**
     * Integer rather than int, so a NULL AUTH column stays null when read and is left unbound when
     * written.
     */
    private Integer auth;

    public WifiTable() {
    }

    public WifiTable(String ssid) {
        this.ssid = ssid;
    }

    public WifiTable(String ssid, String password, String bssid, Integer auth) {
        this.ssid = ssid;
        this.password = password;
        this.bssid = bssid;
        this.auth = auth;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Integer getAuth() {
        return auth;
    }

    public void setAuth(Integer auth) {
        this.auth = auth;
    }
}
