/*
 * Keeps ProjectBeacon objects in a five-column SQLite table, with greenDAO's AbstractDao calling
 * these overrides to move data. bindValues writes an entity's fields into statement positions 1 to
 * 5, and readKey and the two readEntity forms read cursor columns offset to offset + 4 back.
 * updateKeyAfterInsert records the id SQLite assigned. DETAIL is plain TEXT, so whatever string
 * the entity holds is stored and returned unchanged. createTable and dropTable are static and need
 * no DAO instance.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "PROJECT_BEACON".
*/
public class ProjectBeaconDao extends AbstractDao<ProjectBeacon, Long> {

    public static final String TABLENAME = "PROJECT_BEACON";

    /**
     * Properties of entity ProjectBeacon.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * LastUpdateTime, ordinal 4, is read at cursor offset + 4 and bound at statement index 5;
         * every property follows that n and n + 1 rule.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        public final static Property PackageName = new Property(2, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property Detail = new Property(3, String.class, "detail", false, "DETAIL");
        public final static Property LastUpdateTime = new Property(4, Long.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    }


    public ProjectBeaconDao(DaoConfig config) {
        super(config);
    }
    
    public ProjectBeaconDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // BEACON_ID and PACKAGE_NAME carry no UNIQUE constraint, so the same beacon and package
        // can be stored in several rows, and a lookup by them may return more than one.
        db.execSQL("CREATE TABLE " + constraint + "\"PROJECT_BEACON\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BEACON_ID\" TEXT," + // 1: beaconId
                "\"PACKAGE_NAME\" TEXT," + // 2: packageName
                "\"DETAIL\" TEXT," + // 3: detail
                "\"LAST_UPDATE_TIME\" INTEGER);"); // 4: lastUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROJECT_BEACON\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ProjectBeacon entity) {
        // Fields that are null are skipped below, so clearing first makes them SQL NULL rather
        // than values left from the last entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(2, beaconId);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(3, packageName);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(4, detail);
        }
 
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            // Unboxed only after the null check, since a null Long would throw here.
            stmt.bindLong(5, lastUpdateTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ProjectBeacon readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull so that NULL values come back as null instead of 0 or
        // an implementation-defined string result.
        ProjectBeacon entity = new ProjectBeacon( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // packageName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // detail
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // lastUpdateTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProjectBeacon entity, int offset) {
        // Refreshes the given instance in place, overwriting all five fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPackageName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDetail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastUpdateTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ProjectBeacon entity, long rowId) {
        // Copies the new row id into the entity so that it can be updated or deleted by key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ProjectBeacon entity) {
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
