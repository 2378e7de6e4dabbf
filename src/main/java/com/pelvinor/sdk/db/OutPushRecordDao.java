/*
 * Maps OutPushRecord entities to the OUT_PUSH_RECORD SQLite table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues writes an entity into a prepared
 * statement, and the two readEntity methods and readKey turn a cursor row back into an entity or
 * key. updateKeyAfterInsert copies the generated row id into the entity. One column order is
 * shared by all of them and must stay in step: Properties ordinals 0–8, the CREATE TABLE column
 * order, bind indexes 1–9 (ordinal plus one) and cursor offsets offset+0 to offset+8. Changing one
 * without the others shifts values into the wrong fields.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "OUT_PUSH_RECORD".
*/
public class OutPushRecordDao extends AbstractDao<OutPushRecord, Long> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "OUT_PUSH_RECORD";

    /**
     * Properties of entity OutPushRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument true marks Id as the primary key, stored in column "_id"; ordinal 0
         * matches its position in the table and in the cursor.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property BeaconList = new Property(2, String.class, "beaconList", false, "BEACON_LIST");
        public final static Property NotifyId = new Property(3, Integer.class, "notifyId", false, "NOTIFY_ID");
        public final static Property Interval = new Property(4, Long.class, "interval", false, "INTERVAL");
        public final static Property Limit = new Property(5, Long.class, "limit", false, "LIMIT");
        public final static Property Count = new Property(6, Long.class, "count", false, "COUNT");
        public final static Property LastPushTime = new Property(7, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
        public final static Property LastUpdateTime = new Property(8, Long.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    }


    public OutPushRecordDao(DaoConfig config) {
        super(config);
    }
    
    public OutPushRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, callers can run creation on every start without an error when the
        // table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns the key when it is
        // inserted as NULL; every name is quoted, which also lets LIMIT, an SQL keyword, serve as
        // a column name.
        db.execSQL("CREATE TABLE " + constraint + "\"OUT_PUSH_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKAGE_NAME\" TEXT," + // 1: packageName
                "\"BEACON_LIST\" TEXT," + // 2: beaconList
                "\"NOTIFY_ID\" INTEGER," + // 3: notifyId
                "\"INTERVAL\" INTEGER," + // 4: interval
                "\"LIMIT\" INTEGER," + // 5: limit
                "\"COUNT\" INTEGER," + // 6: count
                "\"LAST_PUSH_TIME\" INTEGER," + // 7: lastPushTime
                "\"LAST_UPDATE_TIME\" INTEGER);"); // 8: lastUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table deletes every stored record with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OUT_PUSH_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, OutPushRecord entity) {
        // The statement is reused across entities and null fields are skipped below, so without
        // clearing, a value bound for a previous entity would stay in that slot instead of
        // becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite generates the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }
 
        String beaconList = entity.getBeaconList();
        if (beaconList != null) {
            stmt.bindString(3, beaconList);
        }
 
        Integer notifyId = entity.getNotifyId();
        if (notifyId != null) {
            // notifyId is an Integer and widens to long for binding; readEntity reads it back with
            // getInt.
            stmt.bindLong(4, notifyId);
        }
 
        Long interval = entity.getInterval();
        if (interval != null) {
            stmt.bindLong(5, interval);
        }
 
        Long limit = entity.getLimit();
        if (limit != null) {
            stmt.bindLong(6, limit);
        }
 
        Long count = entity.getCount();
        if (count != null) {
            stmt.bindLong(7, count);
        }
 
        Long lastPushTime = entity.getLastPushTime();
        if (lastPushTime != null) {
            stmt.bindLong(8, lastPushTime);
        }
 
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(9, lastUpdateTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns; offset lets those columns start after
        // other columns in the same row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OutPushRecord readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first so that a NULL column becomes null in the entity
        // rather than a number such as 0.
        OutPushRecord entity = new OutPushRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // beaconList
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // notifyId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // interval
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // limit
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // count
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // lastPushTime
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // lastUpdateTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OutPushRecord entity, int offset) {
        // Refills an existing entity in place, using the same offsets and order as the constructor
        // call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBeaconList(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNotifyId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setInterval(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setLimit(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setCount(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setLastPushTime(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setLastUpdateTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(OutPushRecord entity, long rowId) {
        // The rowId from the insert becomes the entity's id; for example, inserting with a null id
        // into an empty table gives rowId 1 and id 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OutPushRecord entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run updates for this entity type.
        return true;
    }
    
}
