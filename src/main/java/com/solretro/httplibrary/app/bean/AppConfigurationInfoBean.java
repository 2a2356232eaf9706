/*
 * One configuration-center entry, with title, content, show location and creation time.
 */
package com.solretro.httplibrary.app.bean;

/**
 * 配置中心的一条配置
 */
public class AppConfigurationInfoBean {
    private String appTitle = "";
    private String appContext = "";
    private String appShowLocation = "";
    /**
     * A long that stays 0 when no value is set.
     */
    private long createTime;

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppContext() {
        return appContext;
    }

    public String getAppShowLocation() {
        return appShowLocation;
    }

    public long getCreateTime() {
        return createTime;
    }
}
