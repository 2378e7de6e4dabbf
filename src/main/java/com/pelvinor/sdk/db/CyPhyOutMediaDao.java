/*
 * Maps CyPhyOutMedia objects to the three-column CY_PHY_OUT_MEDIA table for greenDAO's
 * AbstractDao, which calls bindValues to write a row, updateKeyAfterInsert to copy a new key back,
 * and readKey or readEntity to load rows from a cursor. The column order _id, PACKAGE_NAME,
 * YYYY_MMDD is shared by Properties, createTable and the read and bind methods, so it must change
 * everywhere at once.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CY_PHY_OUT_MEDIA".
*/
public class CyPhyOutMediaDao extends AbstractDao<CyPhyOutMedia, Long> {

    public static final String TABLENAME = "CY_PHY_OUT_MEDIA";

    /**
     * Properties of entity CyPhyOutMedia.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        /**
         * The property yyyyMMdd lives in column YYYY_MMDD; queries should take the name from here
         * instead of deriving it from the field.
         */
        public final static Property YyyyMMdd = new Property(2, String.class, "yyyyMMdd", false, "YYYY_MMDD");
    }


    public CyPhyOutMediaDao(DaoConfig config) {
        super(config);
    }
    
    public CyPhyOutMediaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // IF NOT EXISTS is added only when ifNotExists is true; a NULL _id on insert lets
        // AUTOINCREMENT pick a key above any used before.
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_OUT_MEDIA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKAGE_NAME\" TEXT," + // 1: packageName
                "\"YYYY_MMDD\" TEXT);"); // 2: yyyyMMdd
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_OUT_MEDIA\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyOutMedia entity) {
        // Clears bindings left from an earlier entity on a reused statement, so a null field below
        // ends up as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Slots are 1-based: id in 1, packageName in 2, yyyyMMdd in 3; an unbound id lets
            // SQLite assign the key.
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
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CyPhyOutMedia readEntity(Cursor cursor, int offset) {
        // Columns are read at offset + 0, + 1 and + 2; with offset 7, for example, yyyyMMdd comes
        // from column 9.
        CyPhyOutMedia entity = new CyPhyOutMedia( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // yyyyMMdd
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CyPhyOutMedia entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setYyyyMMdd(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CyPhyOutMedia entity, long rowId) {
        // rowId equals the new _id because an INTEGER PRIMARY KEY column is SQLite's rowid;
        // storing it lets later updates find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CyPhyOutMedia entity) {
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
