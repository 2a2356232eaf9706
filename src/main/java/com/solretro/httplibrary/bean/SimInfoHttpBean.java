/*
 * BaseHttpBean envelope whose data holds a SimInfoBean; with no setter, it is only filled
 * reflectively.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

public class SimInfoHttpBean extends BaseHttpBean {
    private SimInfoBean data;

    public SimInfoBean getData() {
        return data;
    }
}
