/*
 * Holds one received payment: local time, creation time, device id, source type, amount, and a day
 * total. The setters take boxed values and store 0 for null, while the constructors unbox their
 * arguments directly. The day total starts at -1 and is only changed by the six-argument
 * constructor or its setter, so -1, not 0, marks a bean whose total was never supplied.
 */
package com.solretro.collectmoneyapplication.bean;

public class MoneyInfoBean {

    private long localTime;
    private long createTime;
    private long deviceId;
    private int sourceType;
    private long amountNum;
    /**
     * Stays -1 after the no-argument and five-argument constructors.
     */
    private long mAmountNumDayAll= -1;

    public MoneyInfoBean() {
    }

    /**
     * The boxed parameters are unboxed on assignment, so passing null for any of them throws
     * NullPointerException, unlike the setters.
     */
    public MoneyInfoBean(Long localTime,
                         Long createTime,
                         Long deviceId,
                         Integer sourceType,
                         Long amountNum) {
        this.localTime = localTime;
        this.createTime = createTime;
        this.deviceId = deviceId;
        this.sourceType = sourceType;
        this.amountNum = amountNum;
    }

    public MoneyInfoBean(Long localTime,
                         Long createTime,
                         Long deviceId,
                         Integer sourceType,
                         Long amountNum,
                         long amountNumDayAll) {
        this.localTime = localTime;
        this.createTime = createTime;
        this.deviceId = deviceId;
        this.sourceType = sourceType;
        this.amountNum = amountNum;
        mAmountNumDayAll = amountNumDayAll;
    }

    public long getLocalTime() {
        return localTime;
    }

    public void setLocalTime(Long localTime) {
        // Null becomes 0 here, and the other boxed setters do the same, so a missing value reads
        // back as 0.
        this.localTime = localTime == null ? 0 : localTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime == null ? 0 : createTime;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId == null ? 0 : deviceId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType == null ? 0 : sourceType;
    }

    public long getAmountNum() {
        return amountNum;
    }

    public void setAmountNum(Long amountNum) {
        this.amountNum = amountNum == null ? 0 : amountNum;
    }

    public long getAmountNumDayAll() {
        return mAmountNumDayAll;
    }

    public void setAmountNumDayAll(long amountNumDayAll) {
        mAmountNumDayAll = amountNumDayAll;
    }

    @Override
    public String toString() {
        // The label printed here is "MoneyLogBean", not the class name, so logs show that prefix.
        return "MoneyLogBean{" +
                "localTime=" + localTime +
                ", createTime=" + createTime +
                ", deviceId=" + deviceId +
                ", sourceType=" + sourceType +
                ", amountNum=" + amountNum +
                ", mAmountNumDayAll=" + mAmountNumDayAll +
                '}';
    }
}
