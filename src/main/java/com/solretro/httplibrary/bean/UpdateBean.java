/*
 * One update entry, read only through getters; with no setters or constructor the fields are
 * filled reflectively, for example by Gson, and otherwise stay null or 0.
 */
package com.solretro.httplibrary.bean;

public class UpdateBean {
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

    /**
     * Prints all four fields on one line, for logging a received entry.
     */
    @Override
    public String toString() {
        return "UpdateBean{version=" + version
                + ", downloadUrl=" + downloadUrl
                + ", updateContent=" + updateContent
                + ", mustUpload=" + mustUpload
                + '}';
    }
}
