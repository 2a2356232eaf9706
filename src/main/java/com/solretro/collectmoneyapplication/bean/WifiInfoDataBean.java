/*
 * Holds one scanned WiFi access point: its SSID, encryption type, AP MAC, signal strength and an
 * optional saved password. Equality goes by SSID alone and ignores case, so a bean can also be
 * matched against a plain SSID string. The natural order puts entries with a password first.
 * Within each group it sorts by the absolute RSSI value, so a reading closer to zero (for example
 * -40 before -70) comes first.
 */
package com.solretro.collectmoneyapplication.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class WifiInfoDataBean implements Serializable, Comparable<WifiInfoDataBean> {

    private String mSsid;//WiFi名
    private int mEncryptionType;//加密类型
    private String mMac;//ap的MAC地址
    /**
     * compareTo only uses Math.abs of this value, so for negative readings the one nearer zero
     * sorts earlier.
     */
    private int mRssi;//信号强度

    /**
     * The four-argument constructor never sets this, so it stays null until setPassword is called;
     * compareTo treats null and empty the same, as no password.
     */
    private String mPassword;

    public WifiInfoDataBean() {
    }

    public WifiInfoDataBean(String ssid, int encryptionType, String mac, int rssi) {
        mSsid = ssid;
        mEncryptionType = encryptionType;
        mMac = mac;
        mRssi = rssi;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public int getEncryptionType() {
        return mEncryptionType;
    }

    public void setEncryptionType(int encryptionType) {
        mEncryptionType = encryptionType;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WifiInfoDataBean) {
            // Compares the other bean's SSID with this one, ignoring case; the other bean's SSID
            // must be non-null for this call.
            return ((WifiInfoDataBean) obj).getSsid().equalsIgnoreCase(mSsid);
        }
        if (obj instanceof String) {
            return ((String) obj).equalsIgnoreCase(mSsid);
        }
        // Any other type falls back to Object identity.
        return super.equals(obj);
    }

    @Override
    public int compareTo(WifiInfoDataBean wifiInfoDataBean) {
        String password2 = wifiInfoDataBean.getPassword();
        int rssi2 = wifiInfoDataBean.getRssi();
        // Neither bean has a password, so they are ordered by absolute RSSI; for example rssi -45
        // (abs 45) sorts before -80 (abs 80).
        if (TextUtils.isEmpty(password2) && TextUtils.isEmpty(mPassword)) {
            return Integer.compare(Math.abs(mRssi), Math.abs(rssi2));
        }
        // Only the other bean has a password, so this one sorts after it; the next branch is the
        // mirror case.
        if (TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(password2)) {
            return 1;
        }
        if (TextUtils.isEmpty(password2) && !TextUtils.isEmpty(mPassword)) {
            return -1;
        }
        return Integer.compare(Math.abs(mRssi), Math.abs(rssi2));
    }

    @Override
    public String toString() {
        return "WifiInfoDataBean{" +
                "mSsid='" + mSsid + '\'' +
                ", mEncryptionType=" + mEncryptionType +
                ", mMac='" + mMac + '\'' +
                ", mRssi=" + mRssi +
                ", mPassword='" + mPassword + '\'' +
                '}';
    }
}
