/*
 * In-memory holder for one collection log row: an amount, a count, a source type code and a report
 * time kept as a string. Its numeric fields are primitives, unlike the boxed fields of the month
 * and year table entities, so they default to 0 and can never be null.
 */
package com.solretro.daolibrary.bean;

public class CollectionLogBean {

    private long amountNum;
    private long countNum;
    private int sourceType;

    private String reportTime;

    public CollectionLogBean(long amountNum, long countNum,int sourceType,  String reportTime) {
        this.amountNum = amountNum;
        this.countNum = countNum;
        this.sourceType = sourceType;
        this.reportTime = reportTime;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public long getAmountNum() {
        return amountNum;
    }

    public void setAmountNum(long amountNum) {
        this.amountNum = amountNum;
    }

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }

    public long getCountNum() {
        return countNum;
    }

    public void setCountNum(long countNum) {
        this.countNum = countNum;
    }

    @Override
    public String toString() {
        // reportTime is wrapped in quotes, so a null time prints as 'null' and an empty one as ''.
        return "CollectionLogsBean{" +
                "amountNum=" + amountNum +
                ", countNum=" + countNum +
                ", sourceType=" + sourceType +
                ", reportTime='" + reportTime + '\'' +
                '}';
    }
}
