/*
 * One device log entry: ids, creation time, amount, type and source codes, and a remark. Ids,
 * times and amount are long, and the two codes are int. It is read through getters only, and
 * CollectionLogsHttpBean and DeviceLogAddHttpBean carry it.
 */
package com.solretro.httplibrary.bean;

public class DeviceLogHttpBean {
    private long id;
    private long createTime;
    private long createUserId;
    private long deviceId;
    private long amountNum;
    private int typeNo;
    private int sourceType;
    private String remark;

    public long getId() {
        return id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getCreateUserId() {
        return createUserId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getAmountNum() {
        return amountNum;
    }

    public int getTypeNo() {
        return typeNo;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getRemark() {
        return remark;
    }
}
