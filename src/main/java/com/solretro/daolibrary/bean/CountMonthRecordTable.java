package com.solretro.daolibrary.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * 要记录 收钞统计到月(单次钞量，收钞金额)
 */
@Entity
public class CountMonthRecordTable {

    @Id()
    private String reportTime;

    private Long amountNum;

    private Long countNum;

    private Integer sourceType;

    private Long createUserId;

    @Generated(hash = 429608338)
    public CountMonthRecordTable() {
    }

    public CountMonthRecordTable(String reportTime) {
        this.reportTime = reportTime;
    }

    @Generated(hash = 766848508)
    public CountMonthRecordTable(String reportTime, Long amountNum, Long countNum, Integer sourceType,
                                 Long createUserId) {
        this.reportTime = reportTime;
        this.amountNum = amountNum;
        this.countNum = countNum;
        this.sourceType = sourceType;
        this.createUserId = createUserId;
    }


    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }

    public Long getAmountNum() {
        return amountNum;
    }

    public void setAmountNum(Long amountNum) {
        this.amountNum = amountNum;
    }

    public Long getCountNum() {
        return countNum;
    }

    public void setCountNum(Long countNum) {
        this.countNum = countNum;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public Long getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
    }


}
