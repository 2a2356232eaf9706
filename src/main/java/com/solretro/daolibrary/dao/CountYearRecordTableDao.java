/*
 * Maps CountYearRecordTable objects to the COUNT_YEAR_RECORD_TABLE table for greenDAO, keyed by
 * the text column REPORT_TIME rather than by the SQLite row id. Property indexes, statement bind
 * positions (index plus one) and cursor offsets all follow the same five-column order. Adding or
 * moving a column therefore means changing createTable, both bindValues overloads and both
 * readEntity methods together. DaoMaster calls createTable and dropTable for schema setup, and
 * DaoSession builds one instance per session from a cloned DaoConfig.
 */
package com.solretro.daolibrary.dao;

import com.solretro.daolibrary.bean.CountYearRecordTable;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CountYearRecordTableDao extends AbstractDao<CountYearRecordTable, String> {

    public static final String TABLENAME = "COUNT_YEAR_RECORD_TABLE";

    /**
     * Properties of entity CountYearRecordTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only property flagged as primary key. Its TEXT column is declared NOT NULL, so the
         * key must be set before an insert.
         */
        public final static Property ReportTime = new Property(0, String.class, "reportTime", true, "REPORT_TIME");
        public final static Property AmountNum = new Property(1, Long.class, "amountNum", false, "AMOUNT_NUM");
        public final static Property CountNum = new Property(2, Long.class, "countNum", false, "COUNT_NUM");
        public final static Property SourceType = new Property(3, Integer.class, "sourceType", false, "SOURCE_TYPE");
        public final static Property CreateUserId = new Property(4, Long.class, "createUserId", false, "CREATE_USER_ID");
    }


    public CountYearRecordTableDao(DaoConfig config) {
        super(config);
    }

    public CountYearRecordTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists.
        // DaoMaster's onCreate passes false because a new database has no tables yet.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"COUNT_YEAR_RECORD_TABLE\" (" +
                "\"REPORT_TIME\" TEXT PRIMARY KEY NOT NULL ," + // 0: reportTime
                "\"AMOUNT_NUM\" INTEGER," + // 1: amountNum
                "\"COUNT_NUM\" INTEGER," + // 2: countNum
                "\"SOURCE_TYPE\" INTEGER," + // 3: sourceType
                "\"CREATE_USER_ID\" INTEGER);"); // 4: createUserId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COUNT_YEAR_RECORD_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CountYearRecordTable entity) {
        // Prepared statements are reused across rows, so clearing first makes each skipped null
        // field bind as NULL instead of keeping the previous row's value.
        stmt.clearBindings();
 
        String reportTime = entity.getReportTime();
        if (reportTime != null) {
            // A null reportTime leaves slot 1 as NULL, which SQLite rejects under the NOT NULL
            // primary key constraint.
            stmt.bindString(1, reportTime);
        }
 
        Long amountNum = entity.getAmountNum();
        if (amountNum != null) {
            stmt.bindLong(2, amountNum);
        }
 
        Long countNum = entity.getCountNum();
        if (countNum != null) {
            stmt.bindLong(3, countNum);
        }
 
        Integer sourceType = entity.getSourceType();
        if (sourceType != null) {
            // The Integer is unboxed and widened to long here; readEntity reads it back with
            // getInt.
            stmt.bindLong(4, sourceType);
        }
 
        Long createUserId = entity.getCreateUserId();
        if (createUserId != null) {
            stmt.bindLong(5, createUserId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CountYearRecordTable entity) {
        stmt.clearBindings();
 
        String reportTime = entity.getReportTime();
        if (reportTime != null) {
            stmt.bindString(1, reportTime);
        }
 
        Long amountNum = entity.getAmountNum();
        if (amountNum != null) {
            stmt.bindLong(2, amountNum);
        }
 
        Long countNum = entity.getCountNum();
        if (countNum != null) {
            stmt.bindLong(3, countNum);
        }
 
        Integer sourceType = entity.getSourceType();
        if (sourceType != null) {
            stmt.bindLong(4, sourceType);
        }
 
        Long createUserId = entity.getCreateUserId();
        if (createUserId != null) {
            stmt.bindLong(5, createUserId);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, so offset + 0 is
        // REPORT_TIME. A query that places this entity after three other columns passes offset 3
        // and reads the key from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CountYearRecordTable readEntity(Cursor cursor, int offset) {
        CountYearRecordTable entity = new CountYearRecordTable(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // reportTime
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // amountNum
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // countNum
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sourceType
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // createUserId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CountYearRecordTable entity, int offset) {
        // Overwrites all five fields of an existing object in place, setting a field to null
        // wherever its column is NULL.
        entity.setReportTime(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAmountNum(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCountNum(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setSourceType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCreateUserId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(CountYearRecordTable entity, long rowId) {
        // The key is the text reportTime, so the rowId SQLite returns is ignored and the entity is
        // left unchanged.
        return entity.getReportTime();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(CountYearRecordTable entity) {
        if(entity != null) {
            return entity.getReportTime();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(CountYearRecordTable entity) {
        // entity must be non-null here, unlike in getKey. Returns false only when reportTime is
        // unset.
        return entity.getReportTime() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO issue UPDATE statements for entities of this type.
        return true;
    }
    

}
