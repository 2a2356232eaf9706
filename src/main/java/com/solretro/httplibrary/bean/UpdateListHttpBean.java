/*
 * BaseHttpBean envelope whose data is a list of UpdateBean entries, null unless set reflectively.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

import java.util.List;

public class UpdateListHttpBean extends BaseHttpBean {
    private List<UpdateBean> data;

    public List<UpdateBean> getData() {
        return data;
    }
}
