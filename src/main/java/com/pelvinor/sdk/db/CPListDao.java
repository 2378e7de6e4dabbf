/*
 * Stores CPList objects as rows of one SQLite table keyed by _id, all other columns being TEXT.
 * AbstractDao drives the work: bindValues writes an entity's fields into a statement's positional
 * parameters, readEntity rebuilds or refreshes an entity from a cursor row starting at a given
 * column offset, and updateKeyAfterInsert hands the new row id back to the object. createTable and
 * dropTable set up and remove the schema, and their column order is the one Properties, the bind
 * indexes and the cursor offsets all follow.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CPLIST".
*/
public class CPListDao extends AbstractDao<CPList, Long> {

    /**
     * Must match the quoted name in the CREATE and DROP statements.
     */
    public static final String TABLENAME = "CPLIST";

    /**
     * Properties of entity CPList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProjectId = new Property(1, String.class, "projectId", false, "PROJECT_ID");
        public final static Property Device = new Property(2, String.class, "device", false, "DEVICE");
        /**
         * lastUpdateTime is declared as String, so SQL comparisons on this column are textual:
         * "999" sorts after "1000" because "9" is greater than "1".
         */
        public final static Property LastUpdateTime = new Property(3, String.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
        public final static Property PlaylistId = new Property(4, String.class, "playlistId", false, "PLAYLIST_ID");
        public final static Property Data = new Property(5, String.class, "data", false, "DATA");
    }


    public CPListDao(DaoConfig config) {
        super(config);
    }
    
    public CPListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column but _id is TEXT, so values are stored and read as strings and no numeric
        // parsing happens in this class.
        db.execSQL("CREATE TABLE " + constraint + "\"CPLIST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PROJECT_ID\" TEXT," + // 1: projectId
                "\"DEVICE\" TEXT," + // 2: device
                "\"LAST_UPDATE_TIME\" TEXT," + // 3: lastUpdateTime
                "\"PLAYLIST_ID\" TEXT," + // 4: playlistId
                "\"DATA\" TEXT);"); // 5: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPLIST\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CPList entity) {
        // Needed because fields that are null are skipped below; clearing turns those parameters
        // into NULL instead of leaving the previous entity's values bound.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Without an id, SQLite assigns one on insert; with an id, the statement refers to that
        // row.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(2, projectId);
        }
 
        String device = entity.getDevice();
        if (device != null) {
            stmt.bindString(3, device);
        }
 
        String lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindString(4, lastUpdateTime);
        }
 
        String playlistId = entity.getPlaylistId();
        if (playlistId != null) {
            stmt.bindString(5, playlistId);
        }
 
        String data = entity.getData();
        if (data != null) {
            // data has ordinal 5, so it binds to parameter 6, the last one; any string, however
            // long, goes into this single column.
            stmt.bindString(6, data);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the _id column at offset, letting the base class find a key without creating
        // a CPList.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CPList readEntity(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor, so the same code reads a
        // row whose columns start later, as in a joined query; each value is offset plus its
        // Property ordinal.
        CPList entity = new CPList( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // projectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // device
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lastUpdateTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // playlistId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // data
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CPList entity, int offset) {
        // Fills an existing object in place, setting every field, with NULL columns becoming null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDevice(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastUpdateTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPlaylistId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setData(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CPList entity, long rowId) {
        // Copies the id SQLite generated into the entity so it can be updated or deleted by key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CPList entity) {
        // Returns null for a null entity, and also for one whose id has not been set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True marks CPList entities as changeable after loading, which the setter-based methods
        // above depend on.
        return true;
    }
    
}
