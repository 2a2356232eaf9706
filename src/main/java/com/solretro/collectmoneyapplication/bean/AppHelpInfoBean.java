/*
 * Holds one help question: its title, description, publish time and type. Only the title is set by
 * every constructor. equals lets a keyword be tested against the title, and hashCode is not
 * overridden, so hashing stays based on identity.
 */
package com.solretro.collectmoneyapplication.bean;

public class AppHelpInfoBean {

    private String mAppTitle;//问题标题
    private String mAppContext;//问题描述
    private long mCreateTime;//问题发布时间
    private String mHelpType;//问题类型


    /**
     * The description and type stay null, and the create time stays 0.
     */
    public AppHelpInfoBean(String appTitle) {
        mAppTitle = appTitle;
    }

    public AppHelpInfoBean(String appTitle, String appContext) {
        mAppTitle = appTitle;
        mAppContext = appContext;
    }

    public AppHelpInfoBean(String appTitle, String appContext, long createTime, String helpType) {
        mAppTitle = appTitle;
        mAppContext = appContext;
        mCreateTime = createTime;
        mHelpType = helpType;
    }

    public String getAppTitle() {
        return mAppTitle;
    }

    public void setAppTitle(String appTitle) {
        mAppTitle = appTitle;
    }

    public String getAppContext() {
        return mAppContext;
    }

    public void setAppContext(String appContext) {
        mAppContext = appContext;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public String getHelpType() {
        return mHelpType;
    }

    public void setHelpType(String helpType) {
        mHelpType = helpType;
    }

    /**
     * A String matches when it occurs anywhere inside mAppTitle (case-sensitive), in
     * bean.equals(keyword). List lookups by keyword call the String's equals instead, and never
     * match. mAppTitle must be non-null here.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String){
            // Example: a title "How to connect" matches "connect" but not "Connect". An empty
            // keyword matches every title, because String.contains("") is true.
            return mAppTitle.contains((String)obj);
        }
        // Two beans with the same title are still unequal unless they are the same object.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "AppHelpInfoBean{" +
                "mAppTitle='" + mAppTitle + '\'' +
                ", mAppContext='" + mAppContext + '\'' +
                ", mCreateTime=" + mCreateTime +
                ", mHelpType='" + mHelpType + '\'' +
                '}';
    }
}
