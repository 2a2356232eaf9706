/*
 * SIM card details: ICCID, number, dates kept as unparsed strings, and an int retain status. It
 * implements Serializable, so an instance can be written whole with Java serialization.
 */
package com.solretro.httplibrary.bean;

import java.io.Serializable;

public class SimInfoBean implements Serializable {
    private String iccid;
    private String msisdn;
    /**
     * This and the three fields below are plain strings; no date parsing happens here.
     */
    private String endDate;
    private String endDatePredict;
    private String lastRechargeTime;
    private String retainEndTime;
    private int retainStatus;

    public String getIccid() {
        return iccid;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndDatePredict() {
        return endDatePredict;
    }

    public String getLastRechargeTime() {
        return lastRechargeTime;
    }

    public String getRetainEndTime() {
        return retainEndTime;
    }

    public int getRetainStatus() {
        return retainStatus;
    }

    @Override
    public String toString() {
        // Prints every field, including the number and ICCID, for logging; a null string field
        // prints as null.
        return "SimInfoBean{iccid=" + iccid
                + ", msisdn=" + msisdn
                + ", endDate=" + endDate
                + ", endDatePredict=" + endDatePredict
                + ", lastRechargeTime=" + lastRechargeTime
                + ", retainEndTime=" + retainEndTime
                + ", retainStatus=" + retainStatus
                + '}';
    }
}
