/*
 * Response whose DataEntity pairs a total count with a list of DeviceBean.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

import java.util.List;

public class DeviceListHttpBean extends BaseHttpBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {
        private long total;
        private List<DeviceBean> list;

        public long getTotal() {
            return total;
        }

        public List<DeviceBean> getList() {
            return list;
        }
    }
}
