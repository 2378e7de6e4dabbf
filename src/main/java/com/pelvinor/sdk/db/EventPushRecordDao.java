/*
 * Persists EventPushRecord objects in a four-column SQLite table for greenDAO's AbstractDao.
 * bindValues copies fields into a prepared statement, readKey and the two readEntity forms copy
 * cursor columns back, and updateKeyAfterInsert stores the row id SQLite assigned. LAST_PUSH_TIME
 * is an INTEGER column, so lastPushTime goes through bindLong and getLong, while the text columns
 * use bindString and getString. The column order in Properties, createTable, bindValues and the
 * readers has to stay identical.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "EVENT_PUSH_RECORD".
*/
public class EventPushRecordDao extends AbstractDao<EventPushRecord, Long> {

    public static final String TABLENAME = "EVENT_PUSH_RECORD";

    /**
     * Properties of entity EventPushRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n means cursor offset + n and statement index n + 1; LastPushTime, ordinal 3, is
         * read at offset + 3 and bound at index 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EventId = new Property(1, String.class, "eventId", false, "EVENT_ID");
        public final static Property PackageName = new Property(2, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property LastPushTime = new Property(3, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
    }


    public EventPushRecordDao(DaoConfig config) {
        super(config);
    }
    
    public EventPushRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT_PUSH_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"EVENT_ID\" TEXT," + // 1: eventId
                "\"PACKAGE_NAME\" TEXT," + // 2: packageName
                "\"LAST_PUSH_TIME\" INTEGER);"); // 3: lastPushTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw; with it the
        // call does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT_PUSH_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, EventPushRecord entity) {
        // Null fields are skipped below, so clearing first turns them into SQL NULL instead of
        // leaving the previous entity's values on the reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(2, eventId);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(3, packageName);
        }
 
        Long lastPushTime = entity.getLastPushTime();
        // lastPushTime is unboxed only after the null check; passing a null Long to bindLong would
        // throw a NullPointerException.
        if (lastPushTime != null) {
            stmt.bindLong(4, lastPushTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public EventPushRecord readEntity(Cursor cursor, int offset) {
        // A NULL LAST_PUSH_TIME becomes a null Long here rather than the 0 that getLong would
        // give, so an absent time stays distinct from zero.
        EventPushRecord entity = new EventPushRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // eventId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // packageName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // lastPushTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EventPushRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEventId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPackageName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastPushTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(EventPushRecord entity, long rowId) {
        // Writing rowId back means a record inserted with a null id carries its database key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(EventPushRecord entity) {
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
