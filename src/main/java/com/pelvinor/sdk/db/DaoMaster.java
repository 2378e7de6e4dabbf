/*
 * Fixes the database schema version and the set of 17 greenDAO DAO classes that make up the
 * schema. It also turns an open SQLiteDatabase into DAO sessions. The open helpers call
 * createAllTables when Android creates the database, and DevOpenHelper calls dropAllTables and
 * then createAllTables on a version change. The constructor registers the same DAO classes so
 * their configs land in daoConfigMap, which newSession hands to DaoSession. The three DAO lists
 * must stay identical, because DaoSession looks each config up by class.
 */
package com.pelvinor.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper. Raising it makes Android call onUpgrade on databases stored
     * under a lower version, so an existing file at version 24 would see onUpgrade(db, 24, 25).
     */
    public static final int SCHEMA_VERSION = 25;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists is forwarded to each DAO's createTable, so callers can skip tables that
        // already exist instead of failing on them.
        MediaPushRecordDao.createTable(db, ifNotExists);
        BeaconPushRecordDao.createTable(db, ifNotExists);
        BeaconPopupRecordDao.createTable(db, ifNotExists);
        EventPushRecordDao.createTable(db, ifNotExists);
        UserRecordDao.createTable(db, ifNotExists);
        OutPushRecordDao.createTable(db, ifNotExists);
        CyPhyDeviceLogDao.createTable(db, ifNotExists);
        CyPhyUserLogDao.createTable(db, ifNotExists);
        CyPhyPushLogDao.createTable(db, ifNotExists);
        CyPhyDragLogDao.createTable(db, ifNotExists);
        CyPhyDataLogDao.createTable(db, ifNotExists);
        CyPhyOutMediaDao.createTable(db, ifNotExists);
        RangingDao.createTable(db, ifNotExists);
        CPListDao.createTable(db, ifNotExists);
        CPMediaDao.createTable(db, ifNotExists);
        ProjectBeaconDao.createTable(db, ifNotExists);
        ScanBeaconDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        MediaPushRecordDao.dropTable(db, ifExists);
        BeaconPushRecordDao.dropTable(db, ifExists);
        BeaconPopupRecordDao.dropTable(db, ifExists);
        EventPushRecordDao.dropTable(db, ifExists);
        UserRecordDao.dropTable(db, ifExists);
        OutPushRecordDao.dropTable(db, ifExists);
        CyPhyDeviceLogDao.dropTable(db, ifExists);
        CyPhyUserLogDao.dropTable(db, ifExists);
        CyPhyPushLogDao.dropTable(db, ifExists);
        CyPhyDragLogDao.dropTable(db, ifExists);
        CyPhyDataLogDao.dropTable(db, ifExists);
        CyPhyOutMediaDao.dropTable(db, ifExists);
        RangingDao.dropTable(db, ifExists);
        CPListDao.dropTable(db, ifExists);
        CPMediaDao.dropTable(db, ifExists);
        ProjectBeaconDao.dropTable(db, ifExists);
        ScanBeaconDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because onUpgrade is not implemented here, so a subclass must decide how
     * existing data moves to the new schema.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false is enough here because onCreate runs only for a database that has no
            // tables yet.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so that tables missing from the old schema do not make the drop
            // fail. The following onCreate rebuilds every table empty, so going from 24 to 25
            // loses all stored rows.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(MediaPushRecordDao.class);
        registerDaoClass(BeaconPushRecordDao.class);
        registerDaoClass(BeaconPopupRecordDao.class);
        registerDaoClass(EventPushRecordDao.class);
        registerDaoClass(UserRecordDao.class);
        registerDaoClass(OutPushRecordDao.class);
        registerDaoClass(CyPhyDeviceLogDao.class);
        registerDaoClass(CyPhyUserLogDao.class);
        registerDaoClass(CyPhyPushLogDao.class);
        registerDaoClass(CyPhyDragLogDao.class);
        registerDaoClass(CyPhyDataLogDao.class);
        registerDaoClass(CyPhyOutMediaDao.class);
        registerDaoClass(RangingDao.class);
        registerDaoClass(CPListDao.class);
        registerDaoClass(CPMediaDao.class);
        registerDaoClass(ProjectBeaconDao.class);
        registerDaoClass(ScanBeaconDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope caches loaded entities by key, so loading the same row twice through one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
