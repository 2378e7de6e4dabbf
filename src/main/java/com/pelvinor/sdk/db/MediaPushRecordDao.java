/*
 * Stores MediaPushRecord objects in an eight-column SQLite table behind greenDAO's AbstractDao.
 * AbstractDao calls bindValues to turn an entity into statement arguments, readEntity and readKey
 * to rebuild entities and keys from cursor rows, and updateKeyAfterInsert to copy the assigned row
 * id back. Two columns, _id and LAST_PUSH_TIME, are INTEGER and use bindLong and getLong; the
 * other six are TEXT. A field that is added or moved must be changed in Properties, createTable,
 * bindValues and both readEntity forms together.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "MEDIA_PUSH_RECORD".
*/
public class MediaPushRecordDao extends AbstractDao<MediaPushRecord, Long> {

    public static final String TABLENAME = "MEDIA_PUSH_RECORD";

    /**
     * Properties of entity MediaPushRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the zero-based column position used for cursor reads, and the bind index
         * is one higher, so PackageName, ordinal 7, is read at offset + 7 and bound at index 8.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ImgId = new Property(1, String.class, "imgId", false, "IMG_ID");
        public final static Property EventId = new Property(2, String.class, "eventId", false, "EVENT_ID");
        public final static Property LastPushTime = new Property(3, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
        public final static Property BeaconId = new Property(4, String.class, "beaconId", false, "BEACON_ID");
        public final static Property DatDetail = new Property(5, String.class, "datDetail", false, "DAT_DETAIL");
        public final static Property ProjectId = new Property(6, String.class, "projectId", false, "PROJECT_ID");
        public final static Property PackageName = new Property(7, String.class, "packageName", false, "PACKAGE_NAME");
    }


    public MediaPushRecordDao(DaoConfig config) {
        super(config);
    }
    
    public MediaPushRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows. No other column has a
        // NOT NULL or UNIQUE constraint, so duplicate records and records with every field null
        // are both accepted.
        db.execSQL("CREATE TABLE " + constraint + "\"MEDIA_PUSH_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IMG_ID\" TEXT," + // 1: imgId
                "\"EVENT_ID\" TEXT," + // 2: eventId
                "\"LAST_PUSH_TIME\" INTEGER," + // 3: lastPushTime
                "\"BEACON_ID\" TEXT," + // 4: beaconId
                "\"DAT_DETAIL\" TEXT," + // 5: datDetail
                "\"PROJECT_ID\" TEXT," + // 6: projectId
                "\"PACKAGE_NAME\" TEXT);"); // 7: packageName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEDIA_PUSH_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MediaPushRecord entity) {
        // Skipped null fields must end up as NULL, and the reused statement may still hold the
        // previous entity's values, so the bindings are cleared before any field is bound.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving index 1 unbound for a null id lets SQLite pick the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String imgId = entity.getImgId();
        if (imgId != null) {
            stmt.bindString(2, imgId);
        }
 
        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(3, eventId);
        }
 
        Long lastPushTime = entity.getLastPushTime();
        if (lastPushTime != null) {
            // Unboxed only after the null check above, since a null Long here would throw.
            stmt.bindLong(4, lastPushTime);
        }
 
        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(5, beaconId);
        }
 
        String datDetail = entity.getDatDetail();
        if (datDetail != null) {
            stmt.bindString(6, datDetail);
        }
 
        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(7, projectId);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(8, packageName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MediaPushRecord readEntity(Cursor cursor, int offset) {
        // Arguments are matched to the MediaPushRecord constructor by position only; swapping two
        // adjacent String columns here would still compile and would silently mix their values.
        MediaPushRecord entity = new MediaPushRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // imgId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // eventId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // lastPushTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // beaconId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // datDetail
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // projectId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // packageName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MediaPushRecord entity, int offset) {
        // Overwrites every field of the given instance in place, setting null where a column is
        // NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setImgId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEventId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastPushTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setBeaconId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDatDetail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setProjectId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPackageName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MediaPushRecord entity, long rowId) {
        // Stores the assigned key on the entity so that later updates address this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MediaPushRecord entity) {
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
