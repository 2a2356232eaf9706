/*
 * One order with id, creation time, device serial and the order details as text.
 */
package com.solretro.httplibrary.bean;

public class OrderInfoBean {
    private long id;
    private long createTime;
    private String deviceSn;
    private String orderDetails;

    public long getId() {
        return id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public String getOrderDetails() {
        return orderDetails;
    }
}
