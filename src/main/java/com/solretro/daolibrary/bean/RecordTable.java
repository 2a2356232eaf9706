/*
 * Plain data holder for one row of the RECORD_TABLE table, which RecordTableDao fills from cursor
 * columns and binds into insert and update statements, using localTime as the row key. Every field
 * is a boxed type so that null can stand for an SQL NULL column. The DAO writes such a null by
 * leaving the statement slot unbound.
 */
package com.solretro.daolibrary.bean;

public class RecordTable {
    /**
     * Row key, stored in the _id column. After an insert RecordTableDao overwrites it with the row
     * id SQLite reports, so a value that was null before the insert ends up holding the assigned
     * id.
     */
    private Long localTime;
    private Long createTime;
    private Long maxId;
    private Long createUserId;
    private Long deviceId;
    private Integer typeNo;
    private Integer sourceType;
    private Long amountNum;

    public RecordTable() {
    }

    public RecordTable(Long localTime) {
        this.localTime = localTime;
    }

    /**
     * Argument order matches column indexes 0 to 7. RecordTableDao.readEntity relies on this order
     * when it passes cursor values positionally.
     */
    public RecordTable(Long localTime, Long createTime, Long maxId, Long createUserId, Long deviceId, Integer typeNo, Integer sourceType, Long amountNum) {
        this.localTime = localTime;
        this.createTime = createTime;
        this.maxId = maxId;
        this.createUserId = createUserId;
        this.deviceId = deviceId;
        this.typeNo = typeNo;
        this.sourceType = sourceType;
        this.amountNum = amountNum;
    }

    public Long getLocalTime() {
        return localTime;
    }

    public void setLocalTime(Long localTime) {
        this.localTime = localTime;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getMaxId() {
        return maxId;
    }

    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }

    public Long getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getTypeNo() {
        return typeNo;
    }

    public void setTypeNo(Integer typeNo) {
        this.typeNo = typeNo;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public Long getAmountNum() {
        return amountNum;
    }

    public void setAmountNum(Long amountNum) {
        this.amountNum = amountNum;
    }

    @Override
    public String toString() {
        return "RecordTable{" +
                "localTime=" + localTime +
                ", createTime=" + createTime +
                ", maxId=" + maxId +
                ", createUserId=" + createUserId +
                ", deviceId=" + deviceId +
                ", typeNo=" + typeNo +
                ", sourceType=" + sourceType +
                ", amountNum=" + amountNum +
                '}';
    }
}
