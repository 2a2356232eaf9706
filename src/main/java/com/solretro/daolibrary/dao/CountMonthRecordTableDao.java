/*
 * Maps CountMonthRecordTable entities to the COUNT_MONTH_RECORD_TABLE SQLite table through
 * greenDAO, keyed by the reportTime string. Column order is fixed by the Properties ordinals 0 to
 * 4: bindValues binds each field at its ordinal plus one, and readEntity reads it at offset plus
 * its ordinal. The create statement, both bindValues overloads and both readEntity methods must
 * change together whenever a column is added or reordered. The key is text supplied by the caller,
 * so an insert never generates it.
 */
package com.solretro.daolibrary.dao;

import com.solretro.daolibrary.bean.CountMonthRecordTable;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "COUNT_MONTH_RECORD_TABLE".
*/
public class CountMonthRecordTableDao extends AbstractDao<CountMonthRecordTable, String> {

    public static final String TABLENAME = "COUNT_MONTH_RECORD_TABLE";

    /**
     * Properties of entity CountMonthRecordTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only this property is marked as the primary key.
         */
        public final static Property ReportTime = new Property(0, String.class, "reportTime", true, "REPORT_TIME");
        public final static Property AmountNum = new Property(1, Long.class, "amountNum", false, "AMOUNT_NUM");
        public final static Property CountNum = new Property(2, Long.class, "countNum", false, "COUNT_NUM");
        public final static Property SourceType = new Property(3, Integer.class, "sourceType", false, "SOURCE_TYPE");
        public final static Property CreateUserId = new Property(4, Long.class, "createUserId", false, "CREATE_USER_ID");
    }


    public CountMonthRecordTableDao(DaoConfig config) {
        super(config);
    }
    
    public CountMonthRecordTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement can run against a database that already has the
        // table without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // REPORT_TIME is a TEXT primary key and NOT NULL, so one row exists per report time; every
        // other column may hold NULL, matching the boxed entity fields.
        db.execSQL("CREATE TABLE " + constraint + "\"COUNT_MONTH_RECORD_TABLE\" (" + //
                "\"REPORT_TIME\" TEXT PRIMARY KEY NOT NULL ," + // 0: reportTime
                "\"AMOUNT_NUM\" INTEGER," + // 1: amountNum
                "\"COUNT_NUM\" INTEGER," + // 2: countNum
                "\"SOURCE_TYPE\" INTEGER," + // 3: sourceType
                "\"CREATE_USER_ID\" INTEGER);"); // 4: createUserId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COUNT_MONTH_RECORD_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CountMonthRecordTable entity) {
        // Resets every parameter to NULL first, so a reused statement cannot keep a value from the
        // previous entity when a field here is null and its bind is skipped.
        stmt.clearBindings();
 
        String reportTime = entity.getReportTime();
        if (reportTime != null) {
            // Bind positions are 1-based: the field with ordinal 0 goes to position 1.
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
            // The Integer source type is widened and bound as a long.
            stmt.bindLong(4, sourceType);
        }
 
        Long createUserId = entity.getCreateUserId();
        if (createUserId != null) {
            stmt.bindLong(5, createUserId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CountMonthRecordTable entity) {
        // Mirrors the DatabaseStatement overload for the platform SQLiteStatement type; any change
        // to one must be made in the other.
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
        // Reads the key from the first column of this entity's block and returns null when that
        // column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CountMonthRecordTable readEntity(Cursor cursor, int offset) {
        // The offset lets the same reader work when the entity's columns start partway along a
        // cursor row: with offset 3, reportTime is read from column 3 and createUserId from column
        // 7.
        CountMonthRecordTable entity = new CountMonthRecordTable( //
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
    public void readEntity(Cursor cursor, CountMonthRecordTable entity, int offset) {
        // Refills an existing entity in place, overwriting every field, with null wherever the
        // column is NULL.
        entity.setReportTime(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAmountNum(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCountNum(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setSourceType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCreateUserId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(CountMonthRecordTable entity, long rowId) {
        // The SQLite row id is ignored because the key is the text reportTime that the caller
        // already set.
        return entity.getReportTime();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(CountMonthRecordTable entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getReportTime();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(CountMonthRecordTable entity) {
        // Unlike getKey this dereferences the entity, so it must not be called with null.
        return entity.getReportTime() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows greenDAO update calls for this entity.
        return true;
    }
    
}
