/*
 * Maps CyPhyDeviceLog objects to rows of the CY_PHY_DEVICE_LOG SQLite table as a greenDAO
 * AbstractDao, which owns the statements and cursors and calls the hooks here. Writes go through
 * bindValues and, after an insert, updateKeyAfterInsert; reads go through readKey and readEntity
 * with a column offset. All of them depend on one column order, id at position 0 through gcmToken
 * at 6, shared by Properties, createTable and the cursor reads, so a column change must be made in
 * every place together.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CY_PHY_DEVICE_LOG".
*/
public class CyPhyDeviceLogDao extends AbstractDao<CyPhyDeviceLog, Long> {

    public static final String TABLENAME = "CY_PHY_DEVICE_LOG";

    /**
     * Properties of entity CyPhyDeviceLog.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, key flag and column name; each ordinal
         * must equal the column's position in createTable, and only Id is the key, stored in _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property DeviceType = new Property(2, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property DeviceOS = new Property(3, String.class, "deviceOS", false, "DEVICE_OS");
        public final static Property AppVer = new Property(4, String.class, "appVer", false, "APP_VER");
        public final static Property MacAddr = new Property(5, String.class, "macAddr", false, "MAC_ADDR");
        public final static Property GcmToken = new Property(6, String.class, "gcmToken", false, "GCM_TOKEN");
    }


    public CyPhyDeviceLogDao(DaoConfig config) {
        super(config);
    }
    
    public CyPhyDeviceLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // True yields CREATE TABLE IF NOT EXISTS, so calling this on an existing table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, a NULL _id on insert makes SQLite choose a key above any ever used
        // in this table, so keys of deleted rows are not handed out again.
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_DEVICE_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKAGE_NAME\" TEXT," + // 1: packageName
                "\"DEVICE_TYPE\" TEXT," + // 2: deviceType
                "\"DEVICE_OS\" TEXT," + // 3: deviceOS
                "\"APP_VER\" TEXT," + // 4: appVer
                "\"MAC_ADDR\" TEXT," + // 5: macAddr
                "\"GCM_TOKEN\" TEXT);"); // 6: gcmToken
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_DEVICE_LOG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyDeviceLog entity) {
        // The statement may be reused for many entities; clearing first makes each null field
        // below go in as NULL rather than keep a value bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Bind slots count from 1, one above the Property ordinals: id uses slot 1 and gcmToken,
        // ordinal 6, uses slot 7. A null id stays unbound so SQLite generates it.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(3, deviceType);
        }
 
        String deviceOS = entity.getDeviceOS();
        if (deviceOS != null) {
            stmt.bindString(4, deviceOS);
        }
 
        String appVer = entity.getAppVer();
        if (appVer != null) {
            stmt.bindString(5, appVer);
        }
 
        String macAddr = entity.getMacAddr();
        if (macAddr != null) {
            stmt.bindString(6, macAddr);
        }
 
        String gcmToken = entity.getGcmToken();
        if (gcmToken != null) {
            stmt.bindString(7, gcmToken);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CyPhyDeviceLog readEntity(Cursor cursor, int offset) {
        // Column k of this entity is read at offset + k: with offset 0 deviceOS comes from column
        // 3, and if 5 columns of another table come first, offset 5 reads it from column 8.
        CyPhyDeviceLog entity = new CyPhyDeviceLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // deviceOS
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // appVer
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // macAddr
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // gcmToken
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CyPhyDeviceLog entity, int offset) {
        // Overwrites every field of the given object, nulls included, so nothing from its earlier
        // state survives the reload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDeviceOS(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAppVer(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMacAddr(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGcmToken(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CyPhyDeviceLog entity, long rowId) {
        // rowId is the _id of the new row, since an INTEGER PRIMARY KEY column is SQLite's rowid;
        // writing it back lets later updates and deletes find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CyPhyDeviceLog entity) {
        // A null entity, or one never inserted, gives a null key instead of throwing.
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
