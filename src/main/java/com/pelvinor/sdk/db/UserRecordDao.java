/*
 * Maps UserRecord entities to rows of the USER_RECORD SQLite table through the greenDAO
 * AbstractDao hooks, with the Long id as key. Four things must stay in step: the Properties
 * ordinals, the column order in createTable, the bind indexes in bindValues (ordinal plus one) and
 * the cursor offsets in both readEntity methods (offset plus ordinal). Adding or moving a column
 * means changing all four. Null fields are written as SQL NULL and read back as null, and the
 * Boolean flag is kept as an INTEGER 1 or 0.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "USER_RECORD".
*/
public class UserRecordDao extends AbstractDao<UserRecord, Long> {

    /**
     * Table name for queries; createTable and dropTable repeat it in their SQL literals, so a
     * rename has to change all three.
     */
    public static final String TABLENAME = "USER_RECORD";

    /**
     * Properties of entity UserRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in the table and cursor; Id is the only
         * primary-key property and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property Token = new Property(3, String.class, "token", false, "TOKEN");
        public final static Property ProjectId = new Property(4, String.class, "projectId", false, "PROJECT_ID");
        /**
         * Stored in an INTEGER column; bindValues writes 1 or 0 and both readers turn any non-zero
         * value back into true.
         */
        public final static Property AutoNotify = new Property(5, Boolean.class, "autoNotify", false, "AUTO_NOTIFY");
        public final static Property ScanningMode = new Property(6, Integer.class, "scanningMode", false, "SCANNING_MODE");
        public final static Property ServiceRestIx = new Property(7, Long.class, "serviceRestIx", false, "SERVICE_REST_IX");
        public final static Property ServiceScanIx = new Property(8, Long.class, "serviceScanIx", false, "SERVICE_SCAN_IX");
        public final static Property Expiry = new Property(9, Long.class, "expiry", false, "EXPIRY");
        public final static Property AuthDate = new Property(10, Long.class, "authDate", false, "AUTH_DATE");
        public final static Property DefaultBeacon = new Property(11, String.class, "defaultBeacon", false, "DEFAULT_BEACON");
    }


    public UserRecordDao(DaoConfig config) {
        super(config);
    }
    
    public UserRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id means a row inserted with a NULL id gets a new key that SQLite
        // never reuses from deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKAGE_NAME\" TEXT," + // 1: packageName
                "\"USER_ID\" TEXT," + // 2: userId
                "\"TOKEN\" TEXT," + // 3: token
                "\"PROJECT_ID\" TEXT," + // 4: projectId
                "\"AUTO_NOTIFY\" INTEGER," + // 5: autoNotify
                "\"SCANNING_MODE\" INTEGER," + // 6: scanningMode
                "\"SERVICE_REST_IX\" INTEGER," + // 7: serviceRestIx
                "\"SERVICE_SCAN_IX\" INTEGER," + // 8: serviceScanIx
                "\"EXPIRY\" INTEGER," + // 9: expiry
                "\"AUTH_DATE\" INTEGER," + // 10: authDate
                "\"DEFAULT_BEACON\" TEXT);"); // 11: defaultBeacon
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there does nothing rather than failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserRecord entity) {
        // A compiled statement can be reused for several entities, so without clearing, a field
        // that is null here would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so the insert stores NULL and SQLite chooses the
        // key, which updateKeyAfterInsert then copies back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(4, token);
        }
 
        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(5, projectId);
        }
 
        Boolean autoNotify = entity.getAutoNotify();
        if (autoNotify != null) {
            stmt.bindLong(6, autoNotify ? 1L : 0L);
        }
 
        Integer scanningMode = entity.getScanningMode();
        if (scanningMode != null) {
            stmt.bindLong(7, scanningMode);
        }
 
        Long serviceRestIx = entity.getServiceRestIx();
        if (serviceRestIx != null) {
            stmt.bindLong(8, serviceRestIx);
        }
 
        Long serviceScanIx = entity.getServiceScanIx();
        if (serviceScanIx != null) {
            stmt.bindLong(9, serviceScanIx);
        }
 
        Long expiry = entity.getExpiry();
        if (expiry != null) {
            stmt.bindLong(10, expiry);
        }
 
        Long authDate = entity.getAuthDate();
        if (authDate != null) {
            stmt.bindLong(11, authDate);
        }
 
        String defaultBeacon = entity.getDefaultBeacon();
        if (defaultBeacon != null) {
            stmt.bindString(12, defaultBeacon);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at the given offset; a NULL _id gives a null key rather than
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserRecord readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the twelve columns starting at offset, in Properties order;
        // each NULL column becomes a null field, so missing values never turn into 0 or false.
        UserRecord entity = new UserRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // token
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // projectId
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // autoNotify
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // scanningMode
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // serviceRestIx
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // serviceScanIx
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // expiry
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // authDate
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // defaultBeacon
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserRecord entity, int offset) {
        // Refreshes an existing entity in place with the same column mapping as the constructor
        // form; every field is overwritten, with null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setToken(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setProjectId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Any non-zero stored value reads as true: 1 gives true and 0 gives false.
        entity.setAutoNotify(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setScanningMode(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setServiceRestIx(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setServiceScanIx(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setExpiry(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setAuthDate(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setDefaultBeacon(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UserRecord entity, long rowId) {
        // The row id SQLite assigned on insert is copied into the entity, so a later update or
        // delete of the same object finds its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserRecord entity) {
        // A null entity and one that was never inserted both give a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Lets entities of this DAO be changed and written back with update calls.
        return true;
    }
    
}
