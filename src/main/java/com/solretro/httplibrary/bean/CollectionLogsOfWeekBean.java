package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

import java.util.List;

/**
 * Response whose data is a list of CollectionLogsBean directly, without a total count.
 */
public class CollectionLogsOfWeekBean extends BaseHttpBean {
    private List<CollectionLogsBean> data;

    public List<CollectionLogsBean> getData() {
        return data;
    }
}
