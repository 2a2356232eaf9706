/*
 * Root of the config JSON parsed by OssConfigUtils; simInfo stays null if the JSON lacks that
 * object.
 */
package com.solretro.httplibrary.oss.bean;

/**
 * OSS 上的配置文件
 */
public class OssConfigBean {
    private SimRechargeInfoBean simInfo;

    public SimRechargeInfoBean getSimInfo() {
        return simInfo;
    }

    @Override
    public String toString() {
        return "OssConfigBean{simInfo=" + simInfo + '}';
    }
}
