/*
 * One message with id, creation time, a service type code, service content and message text; it
 * has getters only.
 */
package com.solretro.httplibrary.bean;

public class MessageInfoBean {
    private long id;
    private long createTime;
    private int serviceType;
    private String serviceContent;
    private String msgContent;

    public long getId() {
        return id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getServiceType() {
        return serviceType;
    }

    public String getServiceContent() {
        return serviceContent;
    }

    public String getMsgContent() {
        return msgContent;
    }
}
