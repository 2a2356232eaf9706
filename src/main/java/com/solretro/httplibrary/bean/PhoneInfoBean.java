/*
 * Describes one phone by app version, system version, type, serial and brand. The five-argument
 * constructor fills these from local values. toString leaves out id, so a saved entry and a
 * freshly built one produce equal text when those five match.
 */
package com.solretro.httplibrary.bean;

/**
 * 登录过的手机信息
 */
public class PhoneInfoBean {
    /**
     * Not set by either constructor, so a locally built instance keeps 0.
     */
    private int id;
    private String appVersion;
    private String systemVersion;
    private String phoneType;
    private String phoneSn;
    private String phoneBrand;

    public PhoneInfoBean() {
    }

    public PhoneInfoBean(String appVersion, String systemVersion, String phoneType, String phoneSn, String phoneBrand) {
        this.appVersion = appVersion;
        this.systemVersion = systemVersion;
        this.phoneType = phoneType;
        this.phoneSn = phoneSn;
        this.phoneBrand = phoneBrand;
    }

    public int getId() {
        return id;
    }

    /**
     * 不含 id, 用于与保存的手机信息比较
     */
    @Override
    public String toString() {
        return "PhoneInfoBean{appVersion=" + appVersion
                + ", systemVersion=" + systemVersion
                + ", phoneType=" + phoneType
                + ", phoneSn=" + phoneSn
                + ", phoneBrand=" + phoneBrand
                + '}';
    }
}
