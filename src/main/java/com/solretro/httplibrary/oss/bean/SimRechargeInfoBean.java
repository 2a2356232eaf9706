/*
 * Recharge and playback settings from the OSS config. The implicit no-argument constructor lets
 * Gson run the field initializers first, so any key missing from the JSON keeps its default: JSON
 * holding only stopPay 1 still yields stopRechargeDay 25, stopPlayDay 28, tipsRechargeTime 2 and
 * warnRechargeTime 1.
 */
package com.solretro.httplibrary.oss.bean;

/**
 * SIM 卡充值配置, 无配置时使用默认值
 */
public class SimRechargeInfoBean {
    /**
     * 每月停止充值日(两位数)
     */
    private int stopRechargeDay = 25;
    /**
     * 每月停止播报日
     */
    private int stopPlayDay = 28;
    /**
     * 提前几个月提醒充值
     */
    private int tipsRechargeTime = 2;
    /**
     * 提前几个月警告充值
     */
    private int warnRechargeTime = 1;
    /**
     * 停播提示, XX 为天数
     */
    private String stopPlayTipsDay = "设备已停止播报XX天,请及时充值";
    /**
     * Same kind of message as stopPlayTipsDay, but without the XX day count.
     */
    private String stopPlayTips = "设备已到期停止播报,请及时充值";
    /**
     * 1 为关闭充值
     */
    private int stopPay = 0;

    /**
     * Single-line dump of every field, for logging the loaded config.
     */
    @Override
    public String toString() {
        return "SimRechargeInfoBean{stopRechargeDay=" + stopRechargeDay + ", stopPlayDay=" + stopPlayDay
                + ", tipsRechargeTime=" + tipsRechargeTime + ", warnRechargeTime=" + warnRechargeTime
                + ", stopPlayTipsDay='" + stopPlayTipsDay + "', stopPlayTips='" + stopPlayTips + "', stopPay=" + stopPay + '}';
    }

    public int getStopRechargeDay() {
        return stopRechargeDay;
    }

    public int getStopPlayDay() {
        return stopPlayDay;
    }

    public int getTipsRechargeTime() {
        return tipsRechargeTime;
    }

    public int getWarnRechargeTime() {
        return warnRechargeTime;
    }

    public String getStopPlayTipsDay() {
        return stopPlayTipsDay;
    }

    public String getStopPlayTips() {
        return stopPlayTips;
    }

    public int getStopPay() {
        return stopPay;
    }
}
