/*
 * Maps CyPhyUserLog objects to rows of a five-column SQLite table through greenDAO's AbstractDao,
 * which calls the overrides here. bindValues fills an insert or update statement from an entity,
 * and readKey and the two readEntity forms pull values back out of a cursor. updateKeyAfterInsert
 * copies the new row id into the entity. Properties, the CREATE TABLE column list, the bind
 * indexes and the cursor offsets must keep the same column order, since nothing checks them
 * against each other.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CY_PHY_USER_LOG".
*/
public class CyPhyUserLogDao extends AbstractDao<CyPhyUserLog, Long> {

    public static final String TABLENAME = "CY_PHY_USER_LOG";

    /**
     * Properties of entity CyPhyUserLog.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position: ordinal n is read at cursor offset + n and bound
         * at statement index n + 1, so YyyyMMdd, ordinal 2, is read at offset + 2 and bound at
         * index 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property YyyyMMdd = new Property(2, String.class, "yyyyMMdd", false, "YYYY_MMDD");
        public final static Property HHmmZ = new Property(3, String.class, "HHmmZ", false, "HHMM_Z");
        public final static Property UserId = new Property(4, String.class, "userId", false, "USER_ID");
    }


    public CyPhyUserLogDao(DaoConfig config) {
        super(config);
    }
    
    public CyPhyUserLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_USER_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKAGE_NAME\" TEXT," + // 1: packageName
                "\"YYYY_MMDD\" TEXT," + // 2: yyyyMMdd
                "\"HHMM_Z\" TEXT," + // 3: HHmmZ
                "\"USER_ID\" TEXT);"); // 4: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_USER_LOG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyUserLog entity) {
        // Null fields below are skipped rather than bound, so clearing first makes them insert as
        // SQL NULL instead of keeping whatever the reused statement last held.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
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
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(5, userId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CyPhyUserLog readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first because Cursor's getters do not promise a null
        // result for a NULL column; getLong would give 0 for a missing id.
        CyPhyUserLog entity = new CyPhyUserLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // yyyyMMdd
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // HHmmZ
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CyPhyUserLog entity, int offset) {
        // Refills an existing instance in place, overwriting every field, including with null
        // where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setYyyyMMdd(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHHmmZ(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CyPhyUserLog entity, long rowId) {
        // rowId is the key SQLite assigned on insert; storing it lets later update or delete calls
        // on the same object find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CyPhyUserLog entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this type can be changed after
        // creation, so it may write the new key back through updateKeyAfterInsert.
        return true;
    }
    
}
