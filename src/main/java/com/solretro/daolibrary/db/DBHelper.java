/*
 * Wraps a greenDAO session as a single shared helper that stores RecordTable and WifiTable rows
 * and answers per-user queries over them. init must run once with a Context before getInstance
 * returns anything but null. The constructor takes every DAO from one DaoSession, so all methods
 * share one database and its identity scopes. Lookups and counts go through QueryBuilder, while
 * sums, maxima and the month and day reports send raw SQL through the RecordTableDao's database
 * and read the cursor. Time ranges are half-open on CreateTime in milliseconds, and clean empties
 * every table the session holds.
 */
package com.solretro.daolibrary.db;

import android.content.Context;
import android.database.Cursor;

import com.solretro.daolibrary.bean.CollectionLogBean;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.daolibrary.bean.WifiTable;
import com.solretro.daolibrary.config.DBConfig;
import com.solretro.daolibrary.dao.CountMonthRecordTableDao;
import com.solretro.daolibrary.dao.CountYearRecordTableDao;
import com.solretro.daolibrary.dao.DaoMaster;
import com.solretro.daolibrary.dao.DaoSession;
import com.solretro.daolibrary.dao.RecordTableDao;
import com.solretro.daolibrary.dao.WifiTableDao;
import com.solretro.daolibrary.utils.DbLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class DBHelper {
    private static String TAG = DBHelper.class.getName();

    /**
     * Volatile so the double-checked locking in init hands other threads a fully built helper.
     */
    private static volatile DBHelper instance;
    /**
     * Session opened once in the constructor; clean iterates its DAOs to wipe every table.
     */
    private DaoSession mDaoSession;
    private RecordTableDao mRecordTableDao;
    private CountMonthRecordTableDao mCountMonthRecordTableDao;
    private CountYearRecordTableDao mCountYearRecordTableDao;
    private WifiTableDao mWifiTableDao;

    /**
     * Caches the four DAOs from a single session, then turns off greenDAO's SQL and value logging
     * and passes false to DbLog.init; the QueryBuilder flags are static, so they apply to every
     * query builder in the process.
     */
    private DBHelper(Context context) {
        mDaoSession = getDaoSession(context);
        mRecordTableDao = mDaoSession.getRecordTableDao();
        mCountMonthRecordTableDao = mDaoSession.getCountMonthRecordTableDao();
        mCountYearRecordTableDao = mDaoSession.getCountYearRecordTableDao();
        mWifiTableDao = mDaoSession.getWifiTableDao();

        //关闭greendao的SQL日志记录功能
        QueryBuilder.LOG_SQL = false;
        QueryBuilder.LOG_VALUES = false;

        DbLog.init(false);
    }

    /**
     * Returns null until init has run, so callers must call init first.
     */
    public static DBHelper getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the helper; later calls, even with another Context, keep the
     * existing instance. The outer null check skips locking once the helper exists, and the inner
     * one stops two racing threads from both building it.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (DBHelper.class) {
                if (instance == null) {
                    instance = new DBHelper(context);
                }
            }
        }
    }

    private DaoSession getDaoSession(Context context) {
        // Opens the database named by DBConfig.DB_NAME through DaoMaster and returns a new session
        // over it.
        return DaoMaster.newDevSession(context, DBConfig.DB_NAME);
    }

    /**
     * 新增一条或多条本地记录
     */
    public void addRecordTable(RecordTable recordTable) {
        if (mRecordTableDao != null) {
            // insertOrReplace keys on the primary key, so saving an entity whose key already
            // exists overwrites that row instead of failing.
            mRecordTableDao.insertOrReplaceInTx(recordTable);
        }
    }

    /**
     * 新增一条或多条本地记录
     */
    public void addRecordTable(List<RecordTable> recordTable) {
        if (mRecordTableDao != null) {
            // The whole list is written in one transaction, so if one row fails, the rows before
            // it are rolled back too.
            mRecordTableDao.insertOrReplaceInTx(recordTable);
        }
    }

    /**
     * 删除一条本地记录
     */
    public void deleteRecordTable(RecordTable recordTable) {
        if (mRecordTableDao != null) {
            mRecordTableDao.delete(recordTable);
        }
    }

    /**
     * 获取本地更多数据的记录
     */
    public List<RecordTable> getLocalRecordTable(long userId) {
        List<RecordTable> result = null;
        if (mRecordTableDao != null) {
            // Clears the identity scope so the query builds fresh RecordTable objects from the
            // rows instead of returning cached instances whose fields may differ from the
            // database.
            mRecordTableDao.detachAll();
            QueryBuilder<RecordTable> qb = mRecordTableDao.queryBuilder();
            // Selects this user's rows whose MaxId is zero or negative; no order is set, so rows
            // come in whatever order SQLite returns.
            qb.where(
                    RecordTableDao.Properties.CreateUserId.eq(userId),
                    RecordTableDao.Properties.MaxId.le(0));
            result = qb.list();
        }
        return result;
    }

    /**
     * 获取本地更多数据的记录
     */
    public RecordTable getLocalOneRecordTable(long userId) {
        RecordTable result = null;
        if (mRecordTableDao != null) {
            mRecordTableDao.detachAll();
            QueryBuilder<RecordTable> qb = mRecordTableDao.queryBuilder();
            // Same filter as getLocalRecordTable but limited to one row; returns null when the
            // user has no such row.
            qb.where(
                    RecordTableDao.Properties.CreateUserId.eq(userId),
                    RecordTableDao.Properties.MaxId.le(0)
            ).limit(1);
            List<RecordTable> list = qb.list();
            if (list != null && !list.isEmpty()) {
                result = list.get(0);
            }
        }
        return result;
    }

    /**
     * 获取本地更多数据的记录
     */
    public List<RecordTable> getPeriodRecordTable(long userId, long startMils, long endMils) {
        List<RecordTable> result = null;
        if (mRecordTableDao != null) {
            QueryBuilder<RecordTable> qb = mRecordTableDao.queryBuilder();
            // Half-open window: a CreateTime equal to startMils is included and one equal to
            // endMils is excluded, so adjacent windows never count a row twice; results are newest
            // first.
            qb.where(
                    RecordTableDao.Properties.CreateUserId.eq(userId),
                    RecordTableDao.Properties.CreateTime.ge(startMils),
                    RecordTableDao.Properties.CreateTime.lt(endMils));
            qb.orderDesc(RecordTableDao.Properties.CreateTime);
            result = qb.list();
        }
        return result;
    }

    /**
     * 获取本地更多数据的记录 getPeriodRecordMaxId
     */
    public long getPeriodRecordMaxId(long userId, long startMils, long endMils) {
        long result = 0;
        if (mRecordTableDao != null) {
            QueryBuilder<RecordTable> qb = mRecordTableDao.queryBuilder();
            qb.where(
                    RecordTableDao.Properties.CreateUserId.eq(userId),
                    RecordTableDao.Properties.CreateTime.ge(startMils),
                    RecordTableDao.Properties.CreateTime.lt(endMils));
            // Sorting by MaxId descending puts the largest MaxId in the window first, so MaxIds 3,
            // 9 and 5 yield 9; with no matching rows the result stays 0.
            qb.orderDesc(RecordTableDao.Properties.MaxId);
            List<RecordTable> list = qb.list();
            if (list != null && list.size() > 0) {
                result = list.get(0).getMaxId();
            }
        }
        return result;
    }

    /**
     * 通过时间段分页游标获取每个月的记录筛选类型的报表
     */
    public List<CollectionLogBean> getCollectionLogsReportOfMonth(long userId, long startMils, long endMils) {
        List<CollectionLogBean> collectionLogBeanList = new ArrayList<>();
        // Turns CreateTime from milliseconds into Unix seconds by integer division by 1000, shifts
        // it to device local time and formats it as year-month, then groups by that string and
        // SourceType. For example, three rows of type 1 in one month with AmountNum 5, 10 and 20
        // become one bean with amountNum 35 and countNum 3. The zero-padded strings sort
        // descending in chronological order.
        String SQL = "SELECT STRFTIME('%Y-%m'" + " ,DATETIME" +
                "(" + RecordTableDao.Properties.CreateTime.columnName + " / 1000, 'unixepoch', 'localtime')) AS reportTime," +
                "SUM(" + RecordTableDao.Properties.AmountNum.columnName + ") AS amountNum," +
                RecordTableDao.Properties.SourceType.columnName + " AS sourceType," +
                "COUNT(1) AS countNum FROM RECORD_TABLE" +
                " WHERE " + RecordTableDao.Properties.CreateUserId.columnName + " = " + userId + getTimeWhere(startMils, endMils) +
                " GROUP BY reportTime,sourceType" + " ORDER BY reportTime" + " DESC";
        // Values are read by the aliases given in the SELECT, so renaming an alias also means
        // changing the matching getColumnIndex call.
        Cursor cursor = mRecordTableDao.getDatabase().rawQuery(SQL, null);
        while (cursor.moveToNext()) {
            String reportTime = cursor.getString(cursor.getColumnIndex("reportTime"));
            long amountNum = cursor.getLong(cursor.getColumnIndex("amountNum"));
            int sourceType = cursor.getInt(cursor.getColumnIndex("sourceType"));
            int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
            CollectionLogBean countMonthRecordTable = new CollectionLogBean(amountNum, countNum, sourceType, reportTime);
            collectionLogBeanList.add(countMonthRecordTable);
        }
        // The list is fully built before the cursor is closed, so nothing reads the cursor after
        // this.
        cursor.close();
        return collectionLogBeanList;
    }

    /**
     * 通过时间段分页游标获取每个月的记录筛选类型的报表
     */
    public List<CollectionLogBean> getCollectionLogsReportOfMonth(long userId, int type) {
        List<CollectionLogBean> list = new ArrayList<>();
        QueryBuilder<RecordTable> qb = mRecordTableDao.queryBuilder();
        qb.where(RecordTableDao.Properties.CreateUserId.eq(userId));
        return list;
    }


    /**
     * 通过时间段分页游标获取每天的本地记录
     */
    public List<CollectionLogBean> getSysCollectionLogsOfDay(long userId, long startMils, long endMils) {
        List<CollectionLogBean> collectionLogBeanList = new ArrayList<>();
        // Same report as the month version, but the '%Y-%m-%d' format gives one row per local
        // calendar day and SourceType.
        String SQL = "SELECT STRFTIME('%Y-%m-%d'" + " ,DATETIME" +
                "(" + RecordTableDao.Properties.CreateTime.columnName + " / 1000, 'unixepoch', 'localtime')) AS reportTime," +
                "SUM(" + RecordTableDao.Properties.AmountNum.columnName + ") AS amountNum," +
                RecordTableDao.Properties.SourceType.columnName + " AS sourceType," +
                "COUNT(1) AS countNum FROM RECORD_TABLE" +
                " WHERE " + RecordTableDao.Properties.CreateUserId.columnName + " = " + userId + getTimeWhere(startMils, endMils) +
                " GROUP BY reportTime,sourceType" + " ORDER BY reportTime" + " DESC";
        Cursor cursor = mRecordTableDao.getDatabase().rawQuery(SQL, null);
        while (cursor.moveToNext()) {
            String reportTime = cursor.getString(cursor.getColumnIndex("reportTime"));
            long amountNum = cursor.getLong(cursor.getColumnIndex("amountNum"));
            int sourceType = cursor.getInt(cursor.getColumnIndex("sourceType"));
            int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
            CollectionLogBean countMonthRecordTable = new CollectionLogBean(amountNum, countNum, sourceType, reportTime);
            collectionLogBeanList.add(countMonthRecordTable);
        }
        cursor.close();
        return collectionLogBeanList;
    }


    /**
     * Builds the shared fragment " AND CreateTime >= start AND CreateTime < end", appended after a
     * user condition; it starts with AND, so it cannot serve as a WHERE clause by itself. With
     * start 1000 and end 2000, a row at 1000 is kept and one at 2000 is dropped.
     */
    private String getTimeWhere(long startMils, long endMils) {
        StringBuilder where = new StringBuilder();
        where.append(" AND ").append(RecordTableDao.Properties.CreateTime.columnName).append(" >= ").append(startMils);
        where.append(" AND ").append(RecordTableDao.Properties.CreateTime.columnName).append(" < ").append(endMils);
        return where.toString();
    }

    /**
     * 通过时间段获取用户记录的amountNum总和
     */
    public long getPeriodRecordNumber(long userId, long startMils, long endMils) {
        long number = 0;
        String SQL = "SELECT SUM(" + RecordTableDao.Properties.AmountNum.columnName + ") AS amountNum " +
                "FROM RECORD_TABLE WHERE " +
                RecordTableDao.Properties.CreateUserId.columnName + " = " + userId +
                " AND " + RecordTableDao.Properties.CreateTime.columnName + " >= " + startMils
                + " AND " + RecordTableDao.Properties.CreateTime.columnName + " < " + endMils;
        // An aggregate query returns exactly one row, so moveToFirst succeeds; when no record
        // matches, SUM is NULL, which Android's SQLite cursor reads back as 0.
        Cursor cursor = mRecordTableDao.getDatabase().rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            number = cursor.getLong(0);
        }
        cursor.close();
        return number;
    }


    /**
     * 通过时间段获取用户记录的amountNum总和，sourceType大于0时按类型筛选
     */
    public long getPeriodRecordNumber(long userId, long startMils, long endMils, int sourceType) {
        long number = 0;
        String SQL;
        // A sourceType of zero or below drops the type condition and sums every type, giving the
        // same result as the overload without sourceType.
        if (sourceType <= 0) {
            SQL = "SELECT SUM(" + RecordTableDao.Properties.AmountNum.columnName + ") AS amountNum " +
                    "FROM RECORD_TABLE WHERE " +
                    RecordTableDao.Properties.CreateUserId.columnName + " = " + userId +
                    " AND " + RecordTableDao.Properties.CreateTime.columnName + " >= " + startMils
                    + " AND " + RecordTableDao.Properties.CreateTime.columnName + " < " + endMils;
        } else {
            SQL = "SELECT SUM(" + RecordTableDao.Properties.AmountNum.columnName + ") AS amountNum " +
                    "FROM RECORD_TABLE WHERE " +
                    RecordTableDao.Properties.CreateUserId.columnName + " = " + userId +
                    " AND " + RecordTableDao.Properties.SourceType.columnName + " = " + sourceType +
                    " AND " + RecordTableDao.Properties.CreateTime.columnName + " >= " + startMils
                    + " AND " + RecordTableDao.Properties.CreateTime.columnName + " < " + endMils;
        }

        Cursor cursor = mRecordTableDao.getDatabase().rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            number = cursor.getLong(0);
        }
        cursor.close();
        return number;
    }

    /**
     * 获取某个用户最大的MaxId
     */
    public long getMaxByUser(long userId) {
        long maxId = 0;
        // MAX over all of the user's rows, regardless of time; with no rows it yields NULL, which
        // is read as 0.
        String SQL = "SELECT max(" + RecordTableDao.Properties.MaxId.columnName
                + ") from RECORD_TABLE where "
                + RecordTableDao.Properties.CreateUserId.columnName + " = " + userId;

        Cursor cursor = mRecordTableDao.getDatabase().rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            maxId = cursor.getLong(0);
        }
        cursor.close();
        DbLog.i("getMaxByUser maxId: " + maxId);
        return maxId;
    }

    /**
     * 获取某个用户在时间段内最大的MaxId
     */
    public long getPeriodMaxByUser(long userId, long startMils, long endMils) {
        long maxId = 0;
        // Same as getMaxByUser but limited to the half-open CreateTime window from getTimeWhere;
        // the log line below reuses the getMaxByUser label.
        String SQL = "SELECT max(" + RecordTableDao.Properties.MaxId.columnName
                + ") from RECORD_TABLE where "
                + RecordTableDao.Properties.CreateUserId.columnName + " = " + userId + getTimeWhere(startMils, endMils);

        Cursor cursor = mRecordTableDao.getDatabase().rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            maxId = cursor.getLong(0);
        }
        cursor.close();
        DbLog.i("getMaxByUser maxId: " + maxId);
        return maxId;
    }

    /**
     * 获取userId在一段时间内的记录数量
     */
    public long getLocalRecordCount(long userId, long startMils, long endMils) {
        // Passing -1 makes the four-argument version skip the SourceType condition.
        return getLocalRecordCount(userId, startMils, endMils, -1);
    }

    /**
     * 获取userId在一段时间内的记录数量
     */
    public long getLocalRecordCount(long userId, long startMils, long endMils, int sourceType) {
        QueryBuilder<RecordTable> qb = mRecordTableDao.queryBuilder();
        // Only a positive sourceType adds the type filter; count runs a SELECT COUNT without
        // loading entities.
        if (sourceType > 0) {
            qb.where(RecordTableDao.Properties.CreateUserId.eq(userId),
                    RecordTableDao.Properties.SourceType.eq(sourceType),
                    RecordTableDao.Properties.CreateTime.ge(startMils),
                    RecordTableDao.Properties.CreateTime.lt(endMils));
        } else {
            qb.where(RecordTableDao.Properties.CreateUserId.eq(userId),
                    RecordTableDao.Properties.CreateTime.ge(startMils),
                    RecordTableDao.Properties.CreateTime.lt(endMils));
        }
        return qb.count();
    }

    /**
     * 获取本地的userId记录总数
     */
    public long getLocalRecordCount(long userId) {
        QueryBuilder<RecordTable> qb = mRecordTableDao.queryBuilder();
        // Counts all of the user's rows with no time bound.
        qb.where(RecordTableDao.Properties.CreateUserId.eq(userId));
        return qb.count();
    }

    /********************************针对于Wifi数据的增删改查******************************************/

    /**
     * 查找wifi信息
     */
    public WifiTable getWifiInfo(String SSID) {
        WifiTable result = null;
        if (mWifiTableDao != null) {
            // Detaching first means the returned WifiTable reflects the stored row, including
            // after deleteWifiInfo, which deletes rows without detaching cached entities.
            mWifiTableDao.detachAll();
            QueryBuilder<WifiTable> qb = mWifiTableDao.queryBuilder();
            // Only the first row for the SSID is returned; the result is null when none is stored.
            qb.where(WifiTableDao.Properties.Ssid.eq(SSID)).limit(1);
            List<WifiTable> list = qb.list();
            if (list != null && !list.isEmpty()) {
                result = list.get(0);
            }
        }
        return result;
    }

    /**
     * 查找wifi信息
     */
    public List<WifiTable> getWifiInfo() {
        List<WifiTable> result = null;
        if (mWifiTableDao != null) {
            QueryBuilder<WifiTable> qb = mWifiTableDao.queryBuilder();
            // Returns every stored WifiTable with no filter or order.
            result = qb.list();
        }
        return result;
    }

    /**
     * 插入一条本地的wifi的相关信息
     */
    public void addWifiInfo(WifiTable wifiTable) {
        if (mWifiTableDao != null) {
            // Replaces any existing row with the same primary key.
            mWifiTableDao.insertOrReplaceInTx(wifiTable);
        }
    }

    /**
     * 删除指定的wifi的信息
     */
    public void deleteWifiInfo(String SSID) {
        if (mWifiTableDao != null) {
            // Runs a bulk SQL DELETE by SSID, so every row with that SSID is removed, but entity
            // objects already in the identity scope stay attached.
            mWifiTableDao.queryBuilder().where(WifiTableDao.Properties.Ssid.eq(SSID)).buildDelete().executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * 退出登录时清除本地数据
     */
    public void clean() {
        // Deletes every row from each DAO the session holds, covering the month and year count
        // tables as well as records and wifi entries; the session and DAOs stay open for further
        // use.
        for (AbstractDao<?, ?> dao : mDaoSession.getAllDaos()) {
            dao.deleteAll();
        }
    }

}
