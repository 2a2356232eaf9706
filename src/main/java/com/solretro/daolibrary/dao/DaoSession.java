/*
 * Holds one DAO per entity type for a single session, each built on its own copy of the master's
 * DaoConfig so that identity caches are not shared between sessions. The constructor clones and
 * scopes each config, builds the DAOs on those configs, and registers each DAO under its entity
 * class. clear empties all four caches at once.
 */
package com.solretro.daolibrary.dao;

import com.solretro.daolibrary.bean.CountMonthRecordTable;
import com.solretro.daolibrary.bean.CountYearRecordTable;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.daolibrary.bean.WifiTable;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig countMonthRecordTableDaoConfig;
    private final DaoConfig countYearRecordTableDaoConfig;
    private final DaoConfig recordTableDaoConfig;
    private final DaoConfig wifiTableDaoConfig;

    private final CountMonthRecordTableDao countMonthRecordTableDao;
    private final CountYearRecordTableDao countYearRecordTableDao;
    private final RecordTableDao recordTableDao;
    private final WifiTableDao wifiTableDao;

    /**
     * daoConfigMap must contain all four DAO classes, as DaoMaster's constructor registers them. A
     * missing entry makes get return null, and the clone call then throws.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope gives this session its own cache of the chosen scope
        // type.
        countMonthRecordTableDaoConfig = daoConfigMap.get(CountMonthRecordTableDao.class).clone();
        countMonthRecordTableDaoConfig.initIdentityScope(type);

        countYearRecordTableDaoConfig = daoConfigMap.get(CountYearRecordTableDao.class).clone();
        countYearRecordTableDaoConfig.initIdentityScope(type);

        recordTableDaoConfig = daoConfigMap.get(RecordTableDao.class).clone();
        recordTableDaoConfig.initIdentityScope(type);

        wifiTableDaoConfig = daoConfigMap.get(WifiTableDao.class).clone();
        wifiTableDaoConfig.initIdentityScope(type);

        countMonthRecordTableDao = new CountMonthRecordTableDao(countMonthRecordTableDaoConfig, this);
        countYearRecordTableDao = new CountYearRecordTableDao(countYearRecordTableDaoConfig, this);
        recordTableDao = new RecordTableDao(recordTableDaoConfig, this);
        wifiTableDao = new WifiTableDao(wifiTableDaoConfig, this);

        // Maps entity classes to their DAOs so the session's generic insert, load and delete
        // methods can find the right DAO from an entity's class.
        registerDao(CountMonthRecordTable.class, countMonthRecordTableDao);
        registerDao(CountYearRecordTable.class, countYearRecordTableDao);
        registerDao(RecordTable.class, recordTableDao);
        registerDao(WifiTable.class, wifiTableDao);
    }
    
    public void clear() {
        // Drops cached entities so that later loads read rows from the database again. The stored
        // data itself is not changed.
        countMonthRecordTableDaoConfig.clearIdentityScope();
        countYearRecordTableDaoConfig.clearIdentityScope();
        recordTableDaoConfig.clearIdentityScope();
        wifiTableDaoConfig.clearIdentityScope();
    }

    public CountMonthRecordTableDao getCountMonthRecordTableDao() {
        return countMonthRecordTableDao;
    }

    public CountYearRecordTableDao getCountYearRecordTableDao() {
        return countYearRecordTableDao;
    }

    public RecordTableDao getRecordTableDao() {
        return recordTableDao;
    }

    public WifiTableDao getWifiTableDao() {
        return wifiTableDao;
    }

}
