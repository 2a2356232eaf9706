/*
 * One app or firmware version entry from the version-page query. It has getters only, so values
 * come from outside the class.
 */
package com.solretro.httplibrary.app.bean;

/**
 * app / 设备固件版本
 */
public class AppUpdateBean {
    private String version;
    private String downloadUrl;
    private String updateContent;
    private int mustUpload;

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public int getMustUpload() {
        return mustUpload;
    }
}
