/*
 * Stores BeaconPopupRecord objects as rows of one SQLite table through AbstractDao, keyed by the
 * Long id in column _id. createTable and dropTable manage the schema, bindValues turns an entity
 * into statement parameters for insert or update, and the two readEntity methods turn a cursor row
 * back into an entity. The column order in createTable, the ordinals in Properties, the bind
 * indexes and the cursor offsets must all agree, so adding or moving a column means changing all
 * four together.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "BEACON_POPUP_RECORD".
*/
public class BeaconPopupRecordDao extends AbstractDao<BeaconPopupRecord, Long> {

    /**
     * The SQL in createTable and dropTable repeats this name in quotes, so renaming one without
     * the others points queries and schema at different tables.
     */
    public static final String TABLENAME = "BEACON_POPUP_RECORD";

    /**
     * Properties of entity BeaconPopupRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key, and ordinal 0 means the key is the first column,
         * which is why readKey reads offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        public final static Property PackageName = new Property(2, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property Count = new Property(3, Integer.class, "count", false, "COUNT");
        public final static Property LastPushTime = new Property(4, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
    }


    public BeaconPopupRecordDao(DaoConfig config) {
        super(config);
    }
    
    public BeaconPopupRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, running this against a database that already has the table makes
        // execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BEACON_POPUP_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BEACON_ID\" TEXT," + // 1: beaconId
                "\"PACKAGE_NAME\" TEXT," + // 2: packageName
                "\"COUNT\" INTEGER," + // 3: count
                "\"LAST_PUSH_TIME\" INTEGER);"); // 4: lastPushTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BEACON_POPUP_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconPopupRecord entity) {
        // A field left null below is simply not bound, so this reset is what makes it NULL;
        // without it, a reused statement would keep the previous entity's value in that slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so the AUTOINCREMENT column assigns the next row id;
        // a set id targets that exact row.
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
 
        Integer count = entity.getCount();
        if (count != null) {
            // Bind indexes are 1-based while Property ordinals are 0-based, so count, ordinal 3,
            // goes to parameter 4; the Integer is unboxed and widened to long.
            stmt.bindLong(4, count);
        }
 
        Long lastPushTime = entity.getLastPushTime();
        if (lastPushTime != null) {
            stmt.bindLong(5, lastPushTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BeaconPopupRecord readEntity(Cursor cursor, int offset) {
        // The isNull checks keep null apart from 0, so a row whose COUNT is NULL gives a count of
        // null rather than 0.
        BeaconPopupRecord entity = new BeaconPopupRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // packageName
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // count
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // lastPushTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BeaconPopupRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPackageName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCount(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setLastPushTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BeaconPopupRecord entity, long rowId) {
        // Writes the id SQLite assigned back into the entity, so an object inserted with id null
        // carries its new key, say 42, and later updates or deletes reach that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BeaconPopupRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true marks these entities as changeable after loading, which fits the setters
        // used by the in-place readEntity and updateKeyAfterInsert.
        return true;
    }
    
}
