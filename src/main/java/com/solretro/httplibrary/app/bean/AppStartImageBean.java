/*
 * Start-image response whose data is a list directly; each item carries only an image URL.
 */
package com.solretro.httplibrary.app.bean;

import com.solretro.httplibrary.BaseHttpBean;

import java.util.List;

/**
 * 启动图
 */
public class AppStartImageBean extends BaseHttpBean {
    private List<DataEntity> data;

    public List<DataEntity> getData() {
        return data;
    }

    public static class DataEntity {
        private String loadImgUrl;

        public String getLoadImgUrl() {
            return loadImgUrl;
        }
    }
}
