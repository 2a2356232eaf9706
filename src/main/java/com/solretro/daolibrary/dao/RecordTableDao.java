/*
 * Maps RecordTable objects to the RECORD_TABLE table for greenDAO, with a Long key held in
 * localTime and stored in the _id INTEGER PRIMARY KEY column. SQLite treats such a column as the
 * row id, so an insert with a null key gets an id assigned by the database, and
 * updateKeyAfterInsert copies that id back into the entity. Property indexes 0 to 7, statement
 * bind positions 1 to 8 and cursor offsets share one column order. A column change must therefore
 * touch createTable, both bindValues overloads and both readEntity methods.
 */
package com.solretro.daolibrary.dao;

import com.solretro.daolibrary.bean.RecordTable;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RecordTableDao extends AbstractDao<RecordTable, Long> {

    public static final String TABLENAME = "RECORD_TABLE";

    /**
     * Properties of entity RecordTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary key property. Its column is named _id rather than a name derived from
         * the field.
         */
        public final static Property LocalTime = new Property(0, Long.class, "localTime", true, "_id");
        public final static Property CreateTime = new Property(1, Long.class, "createTime", false, "CREATE_TIME");
        public final static Property MaxId = new Property(2, Long.class, "maxId", false, "MAX_ID");
        public final static Property CreateUserId = new Property(3, Long.class, "createUserId", false, "CREATE_USER_ID");
        public final static Property DeviceId = new Property(4, Long.class, "deviceId", false, "DEVICE_ID");
        public final static Property TypeNo = new Property(5, Integer.class, "typeNo", false, "TYPE_NO");
        public final static Property SourceType = new Property(6, Integer.class, "sourceType", false, "SOURCE_TYPE");
        public final static Property AmountNum = new Property(7, Long.class, "amountNum", false, "AMOUNT_NUM");
    }


    public RecordTableDao(DaoConfig config) {
        super(config);
    }

    public RecordTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // onCreate passes false through createAllTables, since a new database has no tables; true
        // makes a repeated call do nothing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"RECORD_TABLE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: localTime
                "\"CREATE_TIME\" INTEGER," + // 1: createTime
                "\"MAX_ID\" INTEGER," + // 2: maxId
                "\"CREATE_USER_ID\" INTEGER," + // 3: createUserId
                "\"DEVICE_ID\" INTEGER," + // 4: deviceId
                "\"TYPE_NO\" INTEGER," + // 5: typeNo
                "\"SOURCE_TYPE\" INTEGER," + // 6: sourceType
                "\"AMOUNT_NUM\" INTEGER);"); // 7: amountNum
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECORD_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RecordTable entity) {
        // Cleared first because statements are reused. Each null field below is skipped and so
        // binds as NULL rather than the previous row's value.
        stmt.clearBindings();
 
        Long localTime = entity.getLocalTime();
        if (localTime != null) {
            // A null localTime leaves _id as NULL, so SQLite picks the row id. A set value such as
            // 42 becomes the row id itself, and a plain insert fails if a row with id 42 already
            // exists.
            stmt.bindLong(1, localTime);
        }
 
        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(2, createTime);
        }
 
        Long maxId = entity.getMaxId();
        if (maxId != null) {
            stmt.bindLong(3, maxId);
        }
 
        Long createUserId = entity.getCreateUserId();
        if (createUserId != null) {
            stmt.bindLong(4, createUserId);
        }
 
        Long deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindLong(5, deviceId);
        }
 
        Integer typeNo = entity.getTypeNo();
        if (typeNo != null) {
            // Integer fields are unboxed and widened to long for binding, and readEntity reads
            // them back with getInt.
            stmt.bindLong(6, typeNo);
        }
 
        Integer sourceType = entity.getSourceType();
        if (sourceType != null) {
            stmt.bindLong(7, sourceType);
        }
 
        Long amountNum = entity.getAmountNum();
        if (amountNum != null) {
            stmt.bindLong(8, amountNum);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RecordTable entity) {
        // Same binding as the DatabaseStatement overload, used on the Android SQLiteStatement
        // path. Both must stay in step.
        stmt.clearBindings();
 
        Long localTime = entity.getLocalTime();
        if (localTime != null) {
            stmt.bindLong(1, localTime);
        }
 
        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(2, createTime);
        }
 
        Long maxId = entity.getMaxId();
        if (maxId != null) {
            stmt.bindLong(3, maxId);
        }
 
        Long createUserId = entity.getCreateUserId();
        if (createUserId != null) {
            stmt.bindLong(4, createUserId);
        }
 
        Long deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindLong(5, deviceId);
        }
 
        Integer typeNo = entity.getTypeNo();
        if (typeNo != null) {
            stmt.bindLong(6, typeNo);
        }
 
        Integer sourceType = entity.getSourceType();
        if (sourceType != null) {
            stmt.bindLong(7, sourceType);
        }
 
        Long amountNum = entity.getAmountNum();
        if (amountNum != null) {
            stmt.bindLong(8, amountNum);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first cursor column for this entity. With offset 0 the key is column 0 and
        // amountNum is column 7; with offset 3 they are columns 3 and 10.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RecordTable readEntity(Cursor cursor, int offset) {
        RecordTable entity = new RecordTable(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // localTime
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // createTime
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // maxId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // createUserId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // deviceId
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // typeNo
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // sourceType
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // amountNum
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RecordTable entity, int offset) {
        // Overwrites every field of the given object in place, setting a field to null where its
        // column is NULL.
        entity.setLocalTime(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCreateTime(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMaxId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCreateUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDeviceId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setTypeNo(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSourceType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setAmountNum(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(RecordTable entity, long rowId) {
        // Example: inserting an entity whose localTime is null, where SQLite assigns row id 5,
        // leaves localTime at 5 and returns 5 as the key. If localTime is already 42, the row id
        // is 42, so the value stays the same.
        entity.setLocalTime(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RecordTable entity) {
        if(entity != null) {
            return entity.getLocalTime();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(RecordTable entity) {
        // entity must be non-null here, unlike in getKey. Returns false whenever localTime is
        // null.
        return entity.getLocalTime() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO issue UPDATE statements for this type, matched on the _id
        // key.
        return true;
    }
    

}
