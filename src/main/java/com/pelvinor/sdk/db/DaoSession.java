/*
 * Builds one DAO for each of the 17 entity types on a shared SQLiteDatabase and hands them out
 * through getters. For each type, the constructor copies the DAO's config from the map DaoMaster
 * filled and gives the copy the requested identity scope. It then builds the DAO from that copy
 * and registers the DAO under its entity class. clear() empties every DAO's cached entities
 * without touching the database.
 */
package com.pelvinor.sdk.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configs from DaoMaster. Each one holds this session's identity
     * scope, which clear() empties.
     */
    private final DaoConfig mediaPushRecordDaoConfig;
    private final DaoConfig beaconPushRecordDaoConfig;
    private final DaoConfig beaconPopupRecordDaoConfig;
    private final DaoConfig eventPushRecordDaoConfig;
    private final DaoConfig userRecordDaoConfig;
    private final DaoConfig outPushRecordDaoConfig;
    private final DaoConfig cyPhyDeviceLogDaoConfig;
    private final DaoConfig cyPhyUserLogDaoConfig;
    private final DaoConfig cyPhyPushLogDaoConfig;
    private final DaoConfig cyPhyDragLogDaoConfig;
    private final DaoConfig cyPhyDataLogDaoConfig;
    private final DaoConfig cyPhyOutMediaDaoConfig;
    private final DaoConfig rangingDaoConfig;
    private final DaoConfig cPListDaoConfig;
    private final DaoConfig cPMediaDaoConfig;
    private final DaoConfig projectBeaconDaoConfig;
    private final DaoConfig scanBeaconDaoConfig;

    /**
     * Built once in the constructor and returned by the getters, so every caller of one session
     * shares the same DAO objects.
     */
    private final MediaPushRecordDao mediaPushRecordDao;
    private final BeaconPushRecordDao beaconPushRecordDao;
    private final BeaconPopupRecordDao beaconPopupRecordDao;
    private final EventPushRecordDao eventPushRecordDao;
    private final UserRecordDao userRecordDao;
    private final OutPushRecordDao outPushRecordDao;
    private final CyPhyDeviceLogDao cyPhyDeviceLogDao;
    private final CyPhyUserLogDao cyPhyUserLogDao;
    private final CyPhyPushLogDao cyPhyPushLogDao;
    private final CyPhyDragLogDao cyPhyDragLogDao;
    private final CyPhyDataLogDao cyPhyDataLogDao;
    private final CyPhyOutMediaDao cyPhyOutMediaDao;
    private final RangingDao rangingDao;
    private final CPListDao cPListDao;
    private final CPMediaDao cPMediaDao;
    private final ProjectBeaconDao projectBeaconDao;
    private final ScanBeaconDao scanBeaconDao;

    /**
     * The same type is applied to all 17 configs, so one session cannot mix cached and uncached
     * DAOs.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Hands the database to AbstractDaoSession for its generic entity methods. The DAOs reach
        // the database through their configs.
        super(db);

        // get returns null if DaoMaster never registered this DAO class, and the clone call then
        // throws NullPointerException. Every DAO here must therefore also be registered in the
        // DaoMaster constructor. Cloning gives this session its own config, so the scope created
        // next is not shared with other sessions built from the same map.
        mediaPushRecordDaoConfig = daoConfigMap.get(MediaPushRecordDao.class).clone();
        // IdentityScopeType.Session creates an entity cache keyed by primary key, while None
        // leaves the config with no scope at all.
        mediaPushRecordDaoConfig.initIdentityScope(type);

        beaconPushRecordDaoConfig = daoConfigMap.get(BeaconPushRecordDao.class).clone();
        beaconPushRecordDaoConfig.initIdentityScope(type);

        beaconPopupRecordDaoConfig = daoConfigMap.get(BeaconPopupRecordDao.class).clone();
        beaconPopupRecordDaoConfig.initIdentityScope(type);

        eventPushRecordDaoConfig = daoConfigMap.get(EventPushRecordDao.class).clone();
        eventPushRecordDaoConfig.initIdentityScope(type);

        userRecordDaoConfig = daoConfigMap.get(UserRecordDao.class).clone();
        userRecordDaoConfig.initIdentityScope(type);

        outPushRecordDaoConfig = daoConfigMap.get(OutPushRecordDao.class).clone();
        outPushRecordDaoConfig.initIdentityScope(type);

        cyPhyDeviceLogDaoConfig = daoConfigMap.get(CyPhyDeviceLogDao.class).clone();
        cyPhyDeviceLogDaoConfig.initIdentityScope(type);

        cyPhyUserLogDaoConfig = daoConfigMap.get(CyPhyUserLogDao.class).clone();
        cyPhyUserLogDaoConfig.initIdentityScope(type);

        cyPhyPushLogDaoConfig = daoConfigMap.get(CyPhyPushLogDao.class).clone();
        cyPhyPushLogDaoConfig.initIdentityScope(type);

        cyPhyDragLogDaoConfig = daoConfigMap.get(CyPhyDragLogDao.class).clone();
        cyPhyDragLogDaoConfig.initIdentityScope(type);

        cyPhyDataLogDaoConfig = daoConfigMap.get(CyPhyDataLogDao.class).clone();
        cyPhyDataLogDaoConfig.initIdentityScope(type);

        cyPhyOutMediaDaoConfig = daoConfigMap.get(CyPhyOutMediaDao.class).clone();
        cyPhyOutMediaDaoConfig.initIdentityScope(type);

        rangingDaoConfig = daoConfigMap.get(RangingDao.class).clone();
        rangingDaoConfig.initIdentityScope(type);

        cPListDaoConfig = daoConfigMap.get(CPListDao.class).clone();
        cPListDaoConfig.initIdentityScope(type);

        cPMediaDaoConfig = daoConfigMap.get(CPMediaDao.class).clone();
        cPMediaDaoConfig.initIdentityScope(type);

        projectBeaconDaoConfig = daoConfigMap.get(ProjectBeaconDao.class).clone();
        projectBeaconDaoConfig.initIdentityScope(type);

        scanBeaconDaoConfig = daoConfigMap.get(ScanBeaconDao.class).clone();
        scanBeaconDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its scope, because each DAO takes its
        // config, and with it the scope, when it is constructed.
        mediaPushRecordDao = new MediaPushRecordDao(mediaPushRecordDaoConfig, this);
        beaconPushRecordDao = new BeaconPushRecordDao(beaconPushRecordDaoConfig, this);
        beaconPopupRecordDao = new BeaconPopupRecordDao(beaconPopupRecordDaoConfig, this);
        eventPushRecordDao = new EventPushRecordDao(eventPushRecordDaoConfig, this);
        userRecordDao = new UserRecordDao(userRecordDaoConfig, this);
        outPushRecordDao = new OutPushRecordDao(outPushRecordDaoConfig, this);
        cyPhyDeviceLogDao = new CyPhyDeviceLogDao(cyPhyDeviceLogDaoConfig, this);
        cyPhyUserLogDao = new CyPhyUserLogDao(cyPhyUserLogDaoConfig, this);
        cyPhyPushLogDao = new CyPhyPushLogDao(cyPhyPushLogDaoConfig, this);
        cyPhyDragLogDao = new CyPhyDragLogDao(cyPhyDragLogDaoConfig, this);
        cyPhyDataLogDao = new CyPhyDataLogDao(cyPhyDataLogDaoConfig, this);
        cyPhyOutMediaDao = new CyPhyOutMediaDao(cyPhyOutMediaDaoConfig, this);
        rangingDao = new RangingDao(rangingDaoConfig, this);
        cPListDao = new CPListDao(cPListDaoConfig, this);
        cPMediaDao = new CPMediaDao(cPMediaDaoConfig, this);
        projectBeaconDao = new ProjectBeaconDao(projectBeaconDaoConfig, this);
        scanBeaconDao = new ScanBeaconDao(scanBeaconDaoConfig, this);

        // Maps each entity class to its DAO, so session-wide calls such as insert(entity) or
        // load(Class, key) are routed by the object's class. An entity class left out here cannot
        // be handled through those calls.
        registerDao(MediaPushRecord.class, mediaPushRecordDao);
        registerDao(BeaconPushRecord.class, beaconPushRecordDao);
        registerDao(BeaconPopupRecord.class, beaconPopupRecordDao);
        registerDao(EventPushRecord.class, eventPushRecordDao);
        registerDao(UserRecord.class, userRecordDao);
        registerDao(OutPushRecord.class, outPushRecordDao);
        registerDao(CyPhyDeviceLog.class, cyPhyDeviceLogDao);
        registerDao(CyPhyUserLog.class, cyPhyUserLogDao);
        registerDao(CyPhyPushLog.class, cyPhyPushLogDao);
        registerDao(CyPhyDragLog.class, cyPhyDragLogDao);
        registerDao(CyPhyDataLog.class, cyPhyDataLogDao);
        registerDao(CyPhyOutMedia.class, cyPhyOutMediaDao);
        registerDao(Ranging.class, rangingDao);
        registerDao(CPList.class, cPListDao);
        registerDao(CPMedia.class, cPMediaDao);
        registerDao(ProjectBeacon.class, projectBeaconDao);
        registerDao(ScanBeacon.class, scanBeaconDao);
    }
    
    /**
     * Empties the in-memory identity scope of every DAO, so later loads build new objects from the
     * database, and no rows are deleted. Each getIdentityScope() result is dereferenced, so this
     * expects a session whose scope type creates a scope, such as the Session type that
     * newSession() uses by default.
     */
    public void clear() {
        mediaPushRecordDaoConfig.getIdentityScope().clear();
        beaconPushRecordDaoConfig.getIdentityScope().clear();
        beaconPopupRecordDaoConfig.getIdentityScope().clear();
        eventPushRecordDaoConfig.getIdentityScope().clear();
        userRecordDaoConfig.getIdentityScope().clear();
        outPushRecordDaoConfig.getIdentityScope().clear();
        cyPhyDeviceLogDaoConfig.getIdentityScope().clear();
        cyPhyUserLogDaoConfig.getIdentityScope().clear();
        cyPhyPushLogDaoConfig.getIdentityScope().clear();
        cyPhyDragLogDaoConfig.getIdentityScope().clear();
        cyPhyDataLogDaoConfig.getIdentityScope().clear();
        cyPhyOutMediaDaoConfig.getIdentityScope().clear();
        rangingDaoConfig.getIdentityScope().clear();
        cPListDaoConfig.getIdentityScope().clear();
        cPMediaDaoConfig.getIdentityScope().clear();
        projectBeaconDaoConfig.getIdentityScope().clear();
        scanBeaconDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the same instance on every call, and that DAO shares this session's database and
     * identity scope.
     */
    public MediaPushRecordDao getMediaPushRecordDao() {
        return mediaPushRecordDao;
    }

    public BeaconPushRecordDao getBeaconPushRecordDao() {
        return beaconPushRecordDao;
    }

    public BeaconPopupRecordDao getBeaconPopupRecordDao() {
        return beaconPopupRecordDao;
    }

    public EventPushRecordDao getEventPushRecordDao() {
        return eventPushRecordDao;
    }

    public UserRecordDao getUserRecordDao() {
        return userRecordDao;
    }

    public OutPushRecordDao getOutPushRecordDao() {
        return outPushRecordDao;
    }

    public CyPhyDeviceLogDao getCyPhyDeviceLogDao() {
        return cyPhyDeviceLogDao;
    }

    public CyPhyUserLogDao getCyPhyUserLogDao() {
        return cyPhyUserLogDao;
    }

    public CyPhyPushLogDao getCyPhyPushLogDao() {
        return cyPhyPushLogDao;
    }

    public CyPhyDragLogDao getCyPhyDragLogDao() {
        return cyPhyDragLogDao;
    }

    public CyPhyDataLogDao getCyPhyDataLogDao() {
        return cyPhyDataLogDao;
    }

    public CyPhyOutMediaDao getCyPhyOutMediaDao() {
        return cyPhyOutMediaDao;
    }

    public RangingDao getRangingDao() {
        return rangingDao;
    }

    /**
     * This DAO is registered under CPList.class in the constructor, so session-wide calls made
     * with a CPList object reach this same instance.
     */
    public CPListDao getCPListDao() {
        return cPListDao;
    }

    public CPMediaDao getCPMediaDao() {
        return cPMediaDao;
    }

    public ProjectBeaconDao getProjectBeaconDao() {
        return projectBeaconDao;
    }

    public ScanBeaconDao getScanBeaconDao() {
        return scanBeaconDao;
    }

}
