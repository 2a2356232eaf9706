/*
 * Response to the version-page query. data holds the list, which is requested with a single entry
 * per page.
 */
package com.solretro.httplibrary.app.bean;

import com.solretro.httplibrary.BaseHttpBean;

import java.util.List;

public class AppUpdateListHttpBean extends BaseHttpBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {
        private List<AppUpdateBean> list;

        public List<AppUpdateBean> getList() {
            return list;
        }
    }
}
