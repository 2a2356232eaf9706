/*
 * Holds one amount record: the amount, a source type, a device id or device MAC, and a creation
 * time. Two constructors take a device id, with the creation time set to now or passed in. The
 * third takes a MAC, sets the device id to 0 and leaves the creation time at 0 unless
 * setCreateTime is called.
 */
package com.solretro.collectmoneyapplication.service;

/**
 * <p>Description  : HttpMessageBean.
 */
public class HttpMessageBean {

    private long mAmountNum;
    private int mSourceType;
    private long mDeviceId;
    private long mCreateTime;
    private String mDeviceMac;

    /**
     * The creation time is stamped with the current wall-clock time in ms.
     */
    public HttpMessageBean(long amountNum, int sourceType, long deviceId) {
        super();
        mAmountNum = amountNum;
        mSourceType = sourceType;
        mDeviceId = deviceId;
        mCreateTime = System.currentTimeMillis();
    }

    /**
     * Used when the creation time is already known, so the record keeps its given time.
     */
    public HttpMessageBean(long amountNum, int sourceType, long deviceId, long createTime) {
        super();
        mAmountNum = amountNum;
        mSourceType = sourceType;
        mDeviceId = deviceId;
        mCreateTime = createTime;
    }

    /**
     * The device id is 0 and mCreateTime keeps its default of 0, so a caller needing a time must
     * call setCreateTime.
     */
    public HttpMessageBean(long amountNum, int sourceType, String deviceMac) {
        super();
        mDeviceId = 0L;
        mAmountNum = amountNum;
        mSourceType = sourceType;
        this.mDeviceMac = deviceMac;
    }

    public long getAmountNum() {
        return mAmountNum;
    }

    public void setAmountNum(long mAmountNum) {
        this.mAmountNum = mAmountNum;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public void setSourceType(int mSourceType) {
        this.mSourceType = mSourceType;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(long mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long mCreateTime) {
        this.mCreateTime = mCreateTime;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public void setDeviceMac(String mDeviceMac) {
        this.mDeviceMac = mDeviceMac;
    }

}
