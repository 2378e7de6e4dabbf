/*
 * Stores BeaconPushRecord objects as rows of one SQLite table keyed by _id, with AbstractDao
 * calling the overrides here. An entity goes out through bindValues into positional parameters and
 * comes back through readEntity from cursor columns, and after an insert updateKeyAfterInsert
 * copies the new row id into it. The six columns sit in one fixed order that createTable,
 * Properties, bindValues and both readEntity methods must share; a column added to one but not the
 * others shifts every value after it into the wrong field.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "BEACON_PUSH_RECORD".
*/
public class BeaconPushRecordDao extends AbstractDao<BeaconPushRecord, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "BEACON_PUSH_RECORD";

    /**
     * Properties of entity BeaconPushRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        /**
         * projectId takes ordinal 2, so packageName, count and lastPushTime follow at 3, 4 and 5,
         * and their bind indexes are 4, 5 and 6.
         */
        public final static Property ProjectId = new Property(2, String.class, "projectId", false, "PROJECT_ID");
        public final static Property PackageName = new Property(3, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property Count = new Property(4, Integer.class, "count", false, "COUNT");
        public final static Property LastPushTime = new Property(5, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
    }


    public BeaconPushRecordDao(DaoConfig config) {
        super(config);
    }
    
    public BeaconPushRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids larger than any it used before in this table, so
        // a deleted record's id is not given to a later row.
        db.execSQL("CREATE TABLE " + constraint + "\"BEACON_PUSH_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BEACON_ID\" TEXT," + // 1: beaconId
                "\"PROJECT_ID\" TEXT," + // 2: projectId
                "\"PACKAGE_NAME\" TEXT," + // 3: packageName
                "\"COUNT\" INTEGER," + // 4: count
                "\"LAST_PUSH_TIME\" INTEGER);"); // 5: lastPushTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BEACON_PUSH_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconPushRecord entity) {
        // Resets every parameter to NULL first, because the null checks below skip binding, and a
        // reused statement would otherwise keep stale values from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id bound, the insert lets SQLite pick the key, which updateKeyAfterInsert then
        // stores in the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(2, beaconId);
        }
 
        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(3, projectId);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(4, packageName);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            // count has ordinal 4 and so goes to parameter 5; a null count leaves the column NULL
            // instead of 0.
            stmt.bindLong(5, count);
        }
 
        Long lastPushTime = entity.getLastPushTime();
        if (lastPushTime != null) {
            stmt.bindLong(6, lastPushTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, so the base class can get a row's id without building the
        // whole entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BeaconPushRecord readEntity(Cursor cursor, int offset) {
        // Constructor arguments are positional and must follow the column order; for example
        // offset + 2 is projectId and offset + 3 is packageName, and swapping them would compile
        // yet mix up the two Strings.
        BeaconPushRecord entity = new BeaconPushRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // projectId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // packageName
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // count
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // lastPushTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BeaconPushRecord entity, int offset) {
        // Overwrites every field of the given entity, including setting to null those whose column
        // is NULL, so no old value survives a refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProjectId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPackageName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setLastPushTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BeaconPushRecord entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it makes the object match its row for
        // later updates.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BeaconPushRecord entity) {
        // A null entity yields null rather than an exception, and an entity not yet inserted
        // usually has a null id too.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true marks these entities as changeable, matching the setter-based reads
        // above.
        return true;
    }
    
}
