/*
 * One device with its ids, serial number, ICCID, firmware text and remark. It has getters only,
 * and DeviceListHttpBean and DeviceUpdateHttpBean carry it.
 */
package com.solretro.httplibrary.bean;

public class DeviceBean {
    private int id;
    private int createUserId;
    private String deviceSN;
    private String deviceICCID;
    private String deviceFirmware;
    private String remark;

    public int getId() {
        return id;
    }

    public int getCreateUserId() {
        return createUserId;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public String getDeviceICCID() {
        return deviceICCID;
    }

    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public String toString() {
        // Prints every field for logging; a null string field prints as null.
        return "DeviceBean{id=" + id
                + ", createUserId=" + createUserId
                + ", deviceSN=" + deviceSN
                + ", deviceICCID=" + deviceICCID
                + ", deviceFirmware=" + deviceFirmware
                + ", remark=" + remark
                + '}';
    }
}
