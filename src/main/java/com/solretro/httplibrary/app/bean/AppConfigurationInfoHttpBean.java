/*
 * Response to the configuration-center request. data wraps the list one level down, so entries are
 * read through getData().getList().
 */
package com.solretro.httplibrary.app.bean;

import com.solretro.httplibrary.BaseHttpBean;

import java.util.List;

public class AppConfigurationInfoHttpBean extends BaseHttpBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {
        private List<AppConfigurationInfoBean> list;

        public List<AppConfigurationInfoBean> getList() {
            return list;
        }
    }
}
