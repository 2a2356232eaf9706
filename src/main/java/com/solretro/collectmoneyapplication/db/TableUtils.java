/*
 * Turns server responses into local database rows: device logs become RecordTable entries and
 * collection summaries become CollectionLogBean entries. For a null list, both list methods return
 * an empty list.
 */
package com.solretro.collectmoneyapplication.db;

import com.solretro.daolibrary.bean.CollectionLogBean;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.httplibrary.bean.CollectionLogsBean;
import com.solretro.httplibrary.bean.DeviceLogHttpBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器数据转为数据库表数据
 */
public class TableUtils {

    public static List<RecordTable> getRecordTable(List<DeviceLogHttpBean> list) {
        List<RecordTable> tables = new ArrayList<>();
        if (list != null) {
            for (DeviceLogHttpBean bean : list) {
                tables.add(getRecordTable(bean));
            }
        }
        return tables;
    }

    /**
     * 本地时间取上传时放在 remark 的本地时间(没有时用 createTime), maxId 为服务器 id
     */
    public static RecordTable getRecordTable(DeviceLogHttpBean bean) {
        long localTime = bean.getCreateTime();
        String remark = bean.getRemark();
        // Only a trimmed remark of 1 to 18 digits is used, which always fits in a long; e.g. "
        // 12345 " becomes 12345, while "abc" or a 19-digit string keeps createTime.
        if (remark != null && remark.trim().matches("\\d{1,18}")) {
            localTime = Long.parseLong(remark.trim());
        }
        // Passes localTime first and the server createTime second, so both are stored, followed by
        // the server id.
        return new RecordTable(localTime, bean.getCreateTime(), bean.getId(), bean.getCreateUserId(), bean.getDeviceId(),
                bean.getTypeNo(), bean.getSourceType(), bean.getAmountNum());
    }

    public static List<CollectionLogBean> getCollectionLog(List<CollectionLogsBean> list) {
        List<CollectionLogBean> logs = new ArrayList<>();
        if (list != null) {
            for (CollectionLogsBean bean : list) {
                logs.add(new CollectionLogBean(bean.getAmountNum(), bean.getCountNum(), bean.getSourceType(), bean.getReportTime()));
            }
        }
        return logs;
    }
}
