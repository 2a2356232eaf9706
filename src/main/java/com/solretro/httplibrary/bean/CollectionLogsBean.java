/*
 * One collection record with amount and count as long values, a source type code and the report
 * time as text; the day, week and month responses hold lists of these.
 */
package com.solretro.httplibrary.bean;

public class CollectionLogsBean {
    private long amountNum;
    private long countNum;
    private int sourceType;
    private String reportTime;

    public long getAmountNum() {
        return amountNum;
    }

    public long getCountNum() {
        return countNum;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getReportTime() {
        return reportTime;
    }
}
