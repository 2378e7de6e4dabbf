/*
 * Maps CyPhyDragLog objects to the CY_PHY_DRAG_LOG SQLite table for greenDAO's AbstractDao, which
 * prepares and may reuse the statements and calls these hooks. Saving an entity runs bindValues,
 * and after an insert updateKeyAfterInsert copies the new key back; loading runs readEntity, or
 * readKey alone, on a cursor at a given column offset. The ten columns, id at 0 to type at 9, must
 * keep one order across Properties, createTable, bindValues and both readEntity methods, since
 * each maps fields by position.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CY_PHY_DRAG_LOG".
*/
public class CyPhyDragLogDao extends AbstractDao<CyPhyDragLog, Long> {

    public static final String TABLENAME = "CY_PHY_DRAG_LOG";

    /**
     * Properties of entity CyPhyDragLog.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        /**
         * Column names need not follow the property names: yyyyMMdd is stored in YYYY_MMDD and
         * HHmmZ in HHMM_Z, so queries should use the columnName held here.
         */
        public final static Property YyyyMMdd = new Property(2, String.class, "yyyyMMdd", false, "YYYY_MMDD");
        public final static Property HHmmZ = new Property(3, String.class, "HHmmZ", false, "HHMM_Z");
        public final static Property Hash = new Property(4, String.class, "hash", false, "HASH");
        public final static Property MediaDeviceId = new Property(5, String.class, "mediaDeviceId", false, "MEDIA_DEVICE_ID");
        public final static Property EventId = new Property(6, String.class, "eventId", false, "EVENT_ID");
        public final static Property UserId = new Property(7, String.class, "userId", false, "USER_ID");
        public final static Property Desc = new Property(8, String.class, "desc", false, "DESC");
        public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
    }


    public CyPhyDragLogDao(DaoConfig config) {
        super(config);
    }
    
    public CyPhyDragLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists true gives CREATE TABLE IF NOT EXISTS, making repeated calls harmless; false
        // makes execSQL throw if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every name is double-quoted, which also lets the SQL keyword DESC serve as a column
        // name; a NULL _id on insert makes AUTOINCREMENT pick a key larger than any used before.
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_DRAG_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKAGE_NAME\" TEXT," + // 1: packageName
                "\"YYYY_MMDD\" TEXT," + // 2: yyyyMMdd
                "\"HHMM_Z\" TEXT," + // 3: HHmmZ
                "\"HASH\" TEXT," + // 4: hash
                "\"MEDIA_DEVICE_ID\" TEXT," + // 5: mediaDeviceId
                "\"EVENT_ID\" TEXT," + // 6: eventId
                "\"USER_ID\" TEXT," + // 7: userId
                "\"DESC\" TEXT," + // 8: desc
                "\"TYPE\" TEXT);"); // 9: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists false makes execSQL throw when the table is missing; true turns that case into
        // a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_DRAG_LOG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyDragLog entity) {
        // Keeps a value bound for a previous entity on a reused statement from leaking into this
        // one: after clearing, any field skipped below because it is null is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Slots are 1-based, one above the ordinals; a null id is left unbound so SQLite
            // assigns the key.
            stmt.bindLong(1, id);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }
 
        String yyyyMMdd = entity.getYyyyMMdd();
        if (yyyyMMdd != null) {
            stmt.bindString(3, yyyyMMdd);
        }
 
        String HHmmZ = entity.getHHmmZ();
        if (HHmmZ != null) {
            stmt.bindString(4, HHmmZ);
        }
 
        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(5, hash);
        }
 
        String mediaDeviceId = entity.getMediaDeviceId();
        if (mediaDeviceId != null) {
            stmt.bindString(6, mediaDeviceId);
        }
 
        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(7, eventId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(9, desc);
        }
 
        String type = entity.getType();
        if (type != null) {
            // type has ordinal 9 and so binds to slot 10, the last of the ten.
            stmt.bindString(10, type);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CyPhyDragLog readEntity(Cursor cursor, int offset) {
        // Each column is read at offset + ordinal; with offset 0 eventId is column 6, and when
        // this table's columns follow 4 columns of another table in a join, offset 4 reads it from
        // column 10.
        CyPhyDragLog entity = new CyPhyDragLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // yyyyMMdd
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // HHmmZ
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // hash
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // mediaDeviceId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // eventId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // desc
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // type
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CyPhyDragLog entity, int offset) {
        // Refreshes an existing object in place with the same offsets; all ten fields are
        // overwritten, with null wherever the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setYyyyMMdd(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHHmmZ(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHash(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMediaDeviceId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEventId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDesc(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CyPhyDragLog entity, long rowId) {
        // Gets SQLite's rowid for the inserted row, which equals _id for an INTEGER PRIMARY KEY
        // column, and stores it so the entity can be updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CyPhyDragLog entity) {
        // Null for a null entity and for one whose id was never set, rather than throwing.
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
