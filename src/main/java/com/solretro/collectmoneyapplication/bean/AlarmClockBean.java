/*
 * Holds one alarm entry: its time value, a remark and an on/off status, with a no-argument
 * constructor and setters as an alternative to the full constructor.
 */
package com.solretro.collectmoneyapplication.bean;

public class AlarmClockBean {

    private int mTime;
    private String mRemarks;
    private boolean mAlarmStatus;

    public AlarmClockBean() {
    }

    public AlarmClockBean(int time, String remarks, boolean alarmStatus) {
        mTime = time;
        mRemarks = remarks;
        mAlarmStatus = alarmStatus;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public String getRemarks() {
        return mRemarks;
    }

    public void setRemarks(String remarks) {
        mRemarks = remarks;
    }

    public boolean isAlarmStatus() {
        return mAlarmStatus;
    }

    public void setAlarmStatus(boolean alarmStatus) {
        mAlarmStatus = alarmStatus;
    }

    @Override
    public String toString() {
        // The label printed here is "AlarmInfoBean", not the class name, so logs show that prefix.
        return "AlarmInfoBean{" +
                "mTime=" + mTime +
                ", mRemarks='" + mRemarks + '\'' +
                ", mAlarmStatus=" + mAlarmStatus +
                '}';
    }
}
