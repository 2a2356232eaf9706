package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

import java.util.List;

/**
 * Response whose data is a plain list of OrderInfoBean, with no total count.
 */
public class CommodityOrderListBean extends BaseHttpBean {
    private List<OrderInfoBean> data;

    public List<OrderInfoBean> getData() {
        return data;
    }
}
