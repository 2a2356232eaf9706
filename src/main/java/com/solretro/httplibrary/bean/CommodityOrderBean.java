package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

/**
 * Response whose data is a single OrderInfoBean.
 */
public class CommodityOrderBean extends BaseHttpBean {
    private OrderInfoBean data;

    public OrderInfoBean getData() {
        return data;
    }
}
