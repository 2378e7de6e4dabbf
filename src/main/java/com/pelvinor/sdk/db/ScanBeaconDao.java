/*
 * Saves ScanBeacon objects in a four-column SQLite table for greenDAO's AbstractDao. AbstractDao
 * calls bindValues when writing, readKey and readEntity when reading cursor rows, and
 * updateKeyAfterInsert to copy a newly assigned row id into the entity. BATTERY is a TEXT column
 * bound with bindString, so whatever string the entity holds is stored as is; LAST_UPDATE_TIME is
 * INTEGER and travels as a Long. The index used for each column must match across Properties,
 * createTable, bindValues and both readers.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SCAN_BEACON".
*/
public class ScanBeaconDao extends AbstractDao<ScanBeacon, Long> {

    public static final String TABLENAME = "SCAN_BEACON";

    /**
     * Properties of entity ScanBeacon.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Battery, ordinal 2, is read at cursor offset + 2 and bound at statement index 3; each
         * ordinal follows that same rule.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        public final static Property Battery = new Property(2, String.class, "battery", false, "BATTERY");
        public final static Property LastUpdateTime = new Property(3, Long.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    }


    public ScanBeaconDao(DaoConfig config) {
        super(config);
    }
    
    public ScanBeaconDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // BEACON_ID has no UNIQUE constraint, so saving the same beacon twice adds a second row
        // rather than replacing the first.
        db.execSQL("CREATE TABLE " + constraint + "\"SCAN_BEACON\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BEACON_ID\" TEXT," + // 1: beaconId
                "\"BATTERY\" TEXT," + // 2: battery
                "\"LAST_UPDATE_TIME\" INTEGER);"); // 3: lastUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCAN_BEACON\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ScanBeacon entity) {
        // Clears the previous entity's values so that fields skipped below as null are stored as
        // SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(2, beaconId);
        }
 
        String battery = entity.getBattery();
        if (battery != null) {
            stmt.bindString(3, battery);
        }
 
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            // Unboxed only after the null check, since a null Long would throw here.
            stmt.bindLong(4, lastUpdateTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ScanBeacon readEntity(Cursor cursor, int offset) {
        // Null checks come before each getter, so a NULL LAST_UPDATE_TIME becomes a null Long, not
        // 0.
        ScanBeacon entity = new ScanBeacon( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // battery
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // lastUpdateTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ScanBeacon entity, int offset) {
        // Overwrites all four fields of the given instance in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBattery(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastUpdateTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ScanBeacon entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ScanBeacon entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
