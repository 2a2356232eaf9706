/*
 * Response whose DataEntity pairs a total count with a list of MessageInfoBean.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

import java.util.List;

public class MessageInfoHttpBean extends BaseHttpBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {
        private long total;
        private List<MessageInfoBean> list;

        public long getTotal() {
            return total;
        }

        public List<MessageInfoBean> getList() {
            return list;
        }
    }
}
