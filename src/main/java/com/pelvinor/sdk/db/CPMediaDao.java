/*
 * Stores CPMedia objects as rows of one SQLite table with an autoincrement _id and three TEXT
 * columns. AbstractDao calls bindValues to turn an entity into statement parameters and the
 * readEntity methods to build or refresh one from a cursor, and updateKeyAfterInsert closes an
 * insert by giving the object its new id. Column order is shared by createTable, Properties, the
 * bind indexes and the cursor offsets, so a change in one place must be matched in all of them.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CPMEDIA".
*/
public class CPMediaDao extends AbstractDao<CPMedia, Long> {

    /**
     * Must be the same as the name quoted in the CREATE and DROP statements.
     */
    public static final String TABLENAME = "CPMEDIA";

    /**
     * Properties of entity CPMedia.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The Java name datId maps to column DAT_ID; queries built from this Property use that
         * column.
         */
        public final static Property DatId = new Property(1, String.class, "datId", false, "DAT_ID");
        public final static Property Data = new Property(2, String.class, "data", false, "DATA");
        public final static Property LastUpdateTime = new Property(3, String.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    }


    public CPMediaDao(DaoConfig config) {
        super(config);
    }
    
    public CPMediaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // lastUpdateTime is a TEXT column, so values compare as strings in SQL, not as numbers.
        db.execSQL("CREATE TABLE " + constraint + "\"CPMEDIA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DAT_ID\" TEXT," + // 1: datId
                "\"DATA\" TEXT," + // 2: data
                "\"LAST_UPDATE_TIME\" TEXT);"); // 3: lastUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true turns dropping a missing table into a no-op instead of an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPMEDIA\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CPMedia entity) {
        // Because null fields are left unbound, this reset is what writes NULL for them and keeps
        // an earlier entity's values out of a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id means SQLite chooses the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String datId = entity.getDatId();
        if (datId != null) {
            stmt.bindString(2, datId);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }
 
        String lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            // lastUpdateTime has ordinal 3 and binds to parameter 4, since parameters count from
            // 1.
            stmt.bindString(4, lastUpdateTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CPMedia readEntity(Cursor cursor, int offset) {
        // Arguments go by position, so the cursor column at offset + 1 must be datId and offset +
        // 2 data; reordering them would still compile but swap the two Strings.
        CPMedia entity = new CPMedia( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // datId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // data
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // lastUpdateTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CPMedia entity, int offset) {
        // Refreshes an existing entity field by field, setting null wherever the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setData(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastUpdateTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CPMedia entity, long rowId) {
        // Gives the entity the id SQLite assigned, so later updates and deletes reach the right
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CPMedia entity) {
        // Null in, null out; an entity not yet stored usually has a null id as well.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True marks CPMedia entities as changeable, in line with the setters the methods above
        // call.
        return true;
    }
    
}
