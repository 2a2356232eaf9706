/*
 * Maps WifiTable objects to the WIFI_TABLE SQLite table for greenDAO, keyed by the SSID text.
 * createTable and dropTable manage the schema. The two bindValues methods copy fields into a
 * statement in column order, and the readEntity methods copy a cursor row back, starting at a
 * column offset the caller gives. Property ordinals, bind indexes (ordinal plus one) and cursor
 * offsets must all follow the CREATE TABLE column order.
 */
package com.solretro.daolibrary.dao;

import com.solretro.daolibrary.bean.WifiTable;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "WIFI_TABLE".
*/
public class WifiTableDao extends AbstractDao<WifiTable, String> {

    public static final String TABLENAME = "WIFI_TABLE";

    /**
     * Properties of entity WifiTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark SSID as the primary key; each ordinal equals the
         * column's cursor position and is one less than its bind index.
         */
        public final static Property Ssid = new Property(0, String.class, "ssid", true, "SSID");
        public final static Property Password = new Property(1, String.class, "password", false, "PASSWORD");
        public final static Property Bssid = new Property(2, String.class, "bssid", false, "BSSID");
        public final static Property Auth = new Property(3, Integer.class, "auth", false, "AUTH");
    }


    public WifiTableDao(DaoConfig config) {
        super(config);
    }
    
    public WifiTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on
        // an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WIFI_TABLE\" (" + //
                "\"SSID\" TEXT PRIMARY KEY NOT NULL ," + // 0: ssid
                "\"PASSWORD\" TEXT," + // 1: password
                "\"BSSID\" TEXT," + // 2: bssid
                "\"AUTH\" INTEGER);"); // 3: auth
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WIFI_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WifiTable entity) {
        // Clearing first resets every parameter to NULL, so a field skipped below, such as a null
        // password, is stored as NULL instead of keeping the value bound for the previous entity.
        stmt.clearBindings();
 
        String ssid = entity.getSsid();
        if (ssid != null) {
            // Bind indexes start at 1, so ordinal 0 binds to 1; a null ssid leaves the key NULL,
            // which the NOT NULL column refuses.
            stmt.bindString(1, ssid);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(2, password);
        }
 
        String bssid = entity.getBssid();
        if (bssid != null) {
            stmt.bindString(3, bssid);
        }
 
        Integer auth = entity.getAuth();
        if (auth != null) {
            // The Integer is widened to long for bindLong and read back with getInt.
            stmt.bindLong(4, auth);
        }
    }

    /**
     * Same binding as the DatabaseStatement version, for a raw SQLiteStatement; the two bodies
     * must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, WifiTable entity) {
        stmt.clearBindings();
 
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(1, ssid);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(2, password);
        }
 
        String bssid = entity.getBssid();
        if (bssid != null) {
            stmt.bindString(3, bssid);
        }
 
        Integer auth = entity.getAuth();
        if (auth != null) {
            stmt.bindLong(4, auth);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public WifiTable readEntity(Cursor cursor, int offset) {
        // Builds the entity in column order; a NULL AUTH becomes a null Integer, not 0.
        WifiTable entity = new WifiTable( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // ssid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // password
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bssid
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // auth
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WifiTable entity, int offset) {
        // Fills an existing instance with the same offsets and null handling instead of allocating
        // one.
        entity.setSsid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPassword(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBssid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAuth(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    @Override
    protected final String updateKeyAfterInsert(WifiTable entity, long rowId) {
        // The key is the SSID text, not the SQLite row id, so rowId is ignored.
        return entity.getSsid();
    }
    
    @Override
    public String getKey(WifiTable entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getSsid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WifiTable entity) {
        // An entity counts as keyed once its ssid is set.
        return entity.getSsid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets existing rows be updated through their SSID key.
        return true;
    }
    
}
