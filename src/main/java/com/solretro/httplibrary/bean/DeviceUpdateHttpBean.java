/*
 * Response whose data is the DeviceBean.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

public class DeviceUpdateHttpBean extends BaseHttpBean {
    private DeviceBean data;

    public DeviceBean getData() {
        return data;
    }
}
