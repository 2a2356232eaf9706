/*
 * Response whose data is a single DeviceLogHttpBean.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

public class DeviceLogAddHttpBean extends BaseHttpBean {
    private DeviceLogHttpBean data;

    public DeviceLogHttpBean getData() {
        return data;
    }
}
