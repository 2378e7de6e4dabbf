/*
 * Stores the SDK's local records in SQLite through greenDAO, with one static connection that every
 * handler instance shares through static DAO fields. A counter lets nested calls reuse that
 * connection, so only the outermost close() shuts it. Public methods follow the same pattern: call
 * initDbConnection, read or write through a DAO, then call close() on every return or throw path;
 * many also check a fixed key string first. Push and popup methods record when media, events and
 * beacons were last shown and how often, and the isXValid methods read those rows to decide
 * whether a new push may show. Log inserts stamp each row with a GMT+8 date and time, and sendLog
 * uploads the device, user, drag, push and data logs as one JSON body, deleting the sent drag,
 * push and data rows once the server accepts them.
 */
package com.pelvinor.sdk.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.NewBeaconData;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class CyPhyDatabaseHandler {


    /**
     * Base URLs that sendLog picks by index through CyPhy.getCurrentDomain(). Each ends with a
     * slash, so a path such as mi/log is appended directly. The array is static and mutable, so
     * setDomainDynamic changes it for the whole process.
     */
    private static String[] domainName =
            new String[]{"https://api.vendor.example/", "https://rabbit-api.vendor.example/", "https://cp-api.partner.example/"};

    /**
     * Replaces only the first base URL, and only when the key equals the fixed key that the
     * guarded methods below also check. Any other key, or null, leaves the array unchanged and
     * raises no error.
     */
    public static void setDomainDynamic (String secretKey, String domain) {
        if (secretKey != null && secretKey.equals("a@12345678")) {
            domainName[0] = domain;
        }
    }

    /**
     * Database file name, built from the host app's package name so each app gets its own file; it
     * is set on the first open.
     */
    private static String dbName;
    /**
     * Connection state shared by all instances. These fields stay null until the first
     * initDbConnection and are reassigned each time the database reopens after the counter has
     * returned to zero.
     */
    private static SQLiteDatabase db = null;
    /**
     * One DAO per table, all taken from the same session in initDbConnection, so they always
     * belong to the connection that is currently open.
     */
    private static BeaconPushRecordDao dbBeaconPushRecord = null;
    private static BeaconPopupRecordDao dbBeaconPopupRecord = null;
    private static CyPhyDataLogDao dbDataLogRecord = null;
    private static CyPhyDeviceLogDao dbDeviceLogRecord = null;
    private static CyPhyDragLogDao dbDragLogRecord = null;
    private static EventPushRecordDao dbEventPushRecord = null;
    private static ScanBeaconDao dbScanBeaconRecord = null;
    private static DaoMaster dbMaster = null;
    private static MediaPushRecordDao dbMediaPushRecord = null;
    private static DaoMaster.DevOpenHelper dbOpen = null;
    private static OutPushRecordDao dbOutPushRecord = null;
    private static CyPhyOutMediaDao dbOutMediaRecord = null;
    private static RangingDao dbRangingRecord = null;
    private static CyPhyPushLogDao dbPushLogRecord = null;
    private static DaoSession dbSession = null;
    private static CyPhyUserLogDao dbUserLogRecord = null;
    private static UserRecordDao dbUserRecord = null;
    private static ProjectBeaconDao dbProjectBeacon = null;
    private static CPListDao dbCpListRecord = null;
    private static CPMediaDao dbCpMediaRecord = null;
    /**
     * Handler that getInstance returns; the constructor sets it.
     */
    private static CyPhyDatabaseHandler mCurrentHandler = null;

    /**
     * Counts open requests that close() has not yet matched. A nested call, such as a public
     * method calling another method that also opens, raises the count above 1, so the inner
     * close() only decrements it and the outer method keeps a live connection.
     */
    private static AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Decrements the counter and closes the database only when the count reaches zero. Until a
     * helper has been created the counter is not touched, so a close() before any initDbConnection
     * cannot drive it negative. Example: init, init, close, close gives counts 1, 2, 1, 0, and
     * only the last close releases memory and closes the helper.
     */
    public static synchronized void close() {
        if (dbOpen != null && mOpenCounter.decrementAndGet() == 0) {
            if (db != null) {
                SQLiteDatabase.releaseMemory();
                db.close();
            }
            dbOpen.close();
        }
    }

    /**
     * Returns the most recently constructed handler, or constructs a new one, which stores itself
     * as the current handler. All database state is static, so every instance reaches the same
     * connection.
     */
    public static synchronized CyPhyDatabaseHandler getInstance() {
        if (mCurrentHandler != null) {
            return mCurrentHandler;
        } else {
            return new CyPhyDatabaseHandler();
        }
    }

    /**
     * Opens the database only when the counter goes from 0 to 1; later calls just add to the
     * count. Each call must be paired with exactly one close() on every return and throw path.
     * Otherwise the connection either stays open or gets closed while another caller still uses
     * it.
     */
    public static synchronized void initDbConnection(Context context) {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database

            dbName = "cyphy." + context.getPackageName() + ".db";

            String dbFileDir;
            // getNoBackupFilesDir exists only from API 21. Earlier versions use the plain files
            // directory. Both place the file in a "com.pelvinor.sdk" subfolder.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dbFileDir = context.getFilesDir().getAbsolutePath();
                File dirFile = new File(dbFileDir, "com.pelvinor.sdk");
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                dbFileDir = dirFile.getAbsolutePath();
            } else {
                // The no-backup directory is left out of the platform's automatic backup, so the
                // database file is not restored onto another device.
                dbFileDir = context.getNoBackupFilesDir().getAbsolutePath();
                File dirFile = new File(dbFileDir, "com.pelvinor.sdk");
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                dbFileDir = dirFile.getAbsolutePath();
            }

            // The helper receives the full path built above, not a bare name, so the file is
            // created in the chosen subfolder.
            dbOpen = new DaoMaster.DevOpenHelper(context, dbFileDir + "/" + dbName,
                    null);
            // Opens a writable database right away. The master, the session and every DAO below
            // are bound to this connection, so they must all be rebuilt together whenever it is
            // reopened.
            db = dbOpen.getWritableDatabase();
            dbMaster = new DaoMaster(db);
            dbSession = dbMaster.newSession();
            dbMediaPushRecord = dbSession.getMediaPushRecordDao();
            dbEventPushRecord = dbSession.getEventPushRecordDao();
            dbBeaconPushRecord = dbSession.getBeaconPushRecordDao();
            dbBeaconPopupRecord = dbSession.getBeaconPopupRecordDao();
            dbUserRecord = dbSession.getUserRecordDao();
            dbOutPushRecord = dbSession.getOutPushRecordDao();
            dbOutMediaRecord = dbSession.getCyPhyOutMediaDao();
            dbRangingRecord = dbSession.getRangingDao();
            dbDeviceLogRecord = dbSession.getCyPhyDeviceLogDao();
            dbUserLogRecord = dbSession.getCyPhyUserLogDao();
            dbDragLogRecord = dbSession.getCyPhyDragLogDao();
            dbPushLogRecord = dbSession.getCyPhyPushLogDao();
            dbDataLogRecord = dbSession.getCyPhyDataLogDao();
            dbCpListRecord = dbSession.getCPListDao();
            dbCpMediaRecord = dbSession.getCPMediaDao();
            dbProjectBeacon = dbSession.getProjectBeaconDao();
            dbScanBeaconRecord = dbSession.getScanBeaconDao();
        }
    }

    /**
     * Registers the new instance as the one getInstance returns; it does not open the database.
     */
    public CyPhyDatabaseHandler() {
        mCurrentHandler = this;
    }

    /**
     * Draws random ints until one is non-zero and differs from the notify id of every stored
     * out-push record. getAllOutPushRecord loads the whole table, so ids of all packages are
     * checked. The loop ends once a pass finds no clash. Example: with stored ids {5, 9}, a draw
     * of 9 sets run back to true and forces another draw.
     */
    private Integer generateNotifId(Context context, String secretKey) throws IOException {
        List<OutPushRecord> outPushRecordList = getAllOutPushRecord(secretKey, context);
        boolean run = true;
        Random random = new Random();
        int notifyId = random.nextInt();
        while (run) {
            run = false;
            notifyId = new Random().nextInt(); // Make sure this ID is unique
            for (OutPushRecord outPushRecord: outPushRecordList) {
                if (outPushRecord != null && outPushRecord.getNotifyId() == notifyId) {
                    run = true;
                }
            }
            if (notifyId == 0) {
                run = true;
            }
        }

        return notifyId;
    }

    /**
     * Wipes every table after the key check. It does not open the connection itself, so the DAO
     * fields must already be set by an earlier initDbConnection. The session is cleared first so
     * that cached entities do not outlive their deleted rows.
     */
    public synchronized void clearAll(String secretKey, Context context) throws Exception {
        if (!secretKey.equals("a@12345678")) {
            throw new Exception("You have no permission to access this");
        }

        dbSession.clear();
        dbMediaPushRecord.deleteAll();
        dbEventPushRecord.deleteAll();
        dbBeaconPushRecord.deleteAll();
        dbBeaconPopupRecord.deleteAll();
        dbUserRecord.deleteAll();
        dbOutPushRecord.deleteAll();
        dbDeviceLogRecord.deleteAll();
        dbOutMediaRecord.deleteAll();
        dbRangingRecord.deleteAll();
        dbUserLogRecord.deleteAll();
        dbDragLogRecord.deleteAll();
        dbPushLogRecord.deleteAll();
        dbDataLogRecord.deleteAll();
        dbCpListRecord.deleteAll();
        dbCpMediaRecord.deleteAll();
        dbProjectBeacon.deleteAll();
        dbScanBeaconRecord.deleteAll();
    }

    /**
     * Action codes held as strings, so callers compare them as text, not as numbers.
     */
    public class Action {
        public final static String ACTION_TELEPHONE = "1";
        public final static String ACTION_LINK = "2";
        public final static String ACTION_MAP = "3";
        public final static String ACTION_INFO = "4";
        public final static String ACTION_OPEN = "5";
    }

    /**
     * Returns every scanned beacon row, the most recently updated first.
     */
    public synchronized List<ScanBeacon> getScanBeaconId(Context context) {
        initDbConnection(context);
        List<ScanBeacon> mResult = dbScanBeaconRecord.queryBuilder().orderDesc(ScanBeaconDao.Properties.LastUpdateTime).listLazy();
        close();
        return mResult;
    }

    /**
     * Deletes the scanned beacons in one battery band. Level 1 covers 75 to 100, level 2 covers 50
     * to 74, level 3 covers 25 to 49, and level 4 covers 0 to 24 plus any value at or below 0 or
     * at or above 100. A level outside 1 to 4 does nothing and does not open the database.
     */
    public synchronized void removeScanBeaconInBatteryLevel(Context context, int level) {
        if (!(level < 1 || level > 4)) {
            initDbConnection(context);
            List<ScanBeacon> mResult = null;
            if (level == 1) {
                mResult = dbScanBeaconRecord.queryBuilder().where(ScanBeaconDao.Properties.Battery.between("75", "100")).listLazy();
            } else if (level == 2) {
                mResult = dbScanBeaconRecord.queryBuilder().where(ScanBeaconDao.Properties.Battery.between("50", "74")).listLazy();
            } else if (level == 3) {
                mResult = dbScanBeaconRecord.queryBuilder().where(ScanBeaconDao.Properties.Battery.between("25", "49")).listLazy();
            } else if (level == 4) {
                mResult = dbScanBeaconRecord.queryBuilder().whereOr(ScanBeaconDao.Properties.Battery.between("0", "24"), ScanBeaconDao.Properties.Battery.le("0"), ScanBeaconDao.Properties.Battery.ge("100")).listLazy();
            }

            // deleteInTx removes the whole band in one transaction; mResult stays null only if no
            // branch above matched.
            if (mResult != null) dbScanBeaconRecord.deleteInTx(mResult);
            close();
        }
    }

    /**
     * Finds the stored rows whose beacon id equals that of any item in mData by joining one eq
     * condition per item with OR. An empty list returns an empty result without running a query,
     * and it still calls close() to balance the open.
     */
    public synchronized List<ScanBeacon> checkBatchBeaconId(Context context, List<ScanBeacon> mData) {
        initDbConnection(context);
        List<ScanBeacon> mResult = new ArrayList<>();
        QueryBuilder<ScanBeacon> builder = dbScanBeaconRecord.queryBuilder();
        if (mData.size() <= 0) {
            close();
            return mResult;
        }

        // whereOr takes at least two conditions. So a single item uses where, and a longer list
        // passes its first two conditions as fixed arguments and the rest as an array.
        if (mData.size() == 1) {
            builder.where(ScanBeaconDao.Properties.BeaconId.eq(mData.get(0).getBeaconId()));
        } else if (mData.size() == 2) {
            builder.whereOr(ScanBeaconDao.Properties.BeaconId.eq(mData.get(0).getBeaconId()), ScanBeaconDao.Properties.BeaconId.eq(mData.get(1).getBeaconId()));
        } else if (mData.size() > 2) {
            // Example: five items give an array of three, holding the conditions for items 2, 3
            // and 4.
            WhereCondition[] array = new WhereCondition[mData.size() - 2];
            for (int i = 2; i < mData.size(); i++) {
                array[(i - 2)] = (ScanBeaconDao.Properties.BeaconId.eq(mData.get(i).getBeaconId()));
            }
            builder.whereOr(ScanBeaconDao.Properties.BeaconId.eq(mData.get(0).getBeaconId()), ScanBeaconDao.Properties.BeaconId.eq(mData.get(1).getBeaconId()), array);
        }

        mResult = builder.list();
        close();
        return mResult;
    }

    /**
     * Splits mData into new rows to insert and stored rows to update. contains and indexOf decide
     * the match, so a stored row counts as the same beacon only when ScanBeacon.equals says so. A
     * stored row takes the new battery value but is written back only once timeBeforeRefresh has
     * passed since its last update.
     */
    public synchronized void insertBatchBeaconId(Context context, List<ScanBeacon> mData, long timeBeforeRefresh) {
        if (mData == null || mData.size() <= 0) return;
        initDbConnection(context);
        // This nested call opens and closes on its own; the open above keeps the counter at 1 or
        // more, so the connection stays alive for the writes below.
        List<ScanBeacon> mResult = checkBatchBeaconId(context, mData);
        List<ScanBeacon> mUpdate = new ArrayList<>();
        List<ScanBeacon> mAdd = new ArrayList<>();
        for (ScanBeacon sb : mData) {
            if (mResult.contains(sb)) {
                ScanBeacon foundBeacon = mResult.get(mResult.indexOf(sb));
                foundBeacon.setBattery(sb.getBattery());
                // Example: with a last update at 10000 and timeBeforeRefresh 5000, a call at 14000
                // leaves the row alone, and a call at 15000 or later queues it for update.
                if (System.currentTimeMillis() >= (foundBeacon.getLastUpdateTime() + timeBeforeRefresh))
                    mUpdate.add(foundBeacon);
            } else {
                mAdd.add(sb);
            }
        }

        if (mAdd.size() > 0) {
            dbScanBeaconRecord.insertInTx(mAdd);
        }

        if (mUpdate.size() > 0) {
            dbScanBeaconRecord.updateInTx(mUpdate);
        }

        close();
    }

    /**
     * Deletes every media push record stored for the host package, one key at a time.
     */
    public synchronized void deleteAllBeaconPushRecord(Context context) throws IOException {
        initDbConnection(context);

        List<MediaPushRecord> mediaPushRecords =
                dbMediaPushRecord.queryBuilder()
                        .orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                        .where(MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                        .build().forCurrentThread().listLazy();

        for (MediaPushRecord record : mediaPushRecords) {
            dbMediaPushRecord.deleteByKey(record.getId());
        }

        close();
    }

    /**
     * Reads the comma-separated beacon list of the first out-push record for this package and
     * returns it as a set, so repeated ids collapse. Example: a,b,a gives {a, b}. A missing record
     * or an empty list gives an empty set.
     */
    public Set<String> getProjectBeacon(Context context) {
        Set<String> projectBeacon = new HashSet<>();
        initDbConnection(context);
        if (dbOutPushRecord != null) {
            List<OutPushRecord> outPushRecord =
                    dbOutPushRecord.queryBuilder()
                            .where(OutPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                            .listLazy();
            if (outPushRecord != null && outPushRecord.size() > 0) {
                if (outPushRecord.get(0).getBeaconList() != null && outPushRecord.get(0).getBeaconList().length() > 0) {
                    OutPushRecord projectRecord = outPushRecord.get(0);
                    projectBeacon.addAll(Arrays.asList(projectRecord.getBeaconList().split(",")));
                }
            }
        }
        close();
        return projectBeacon;
    }

    /**
     * Returns this package's project beacons, the most recently updated first, or an empty list
     * when the DAO is not set.
     */
    public List<ProjectBeacon> getAllProjectBeaconDetail(Context context) {
        List<ProjectBeacon> projectBeaconDetail = new ArrayList<>();
        initDbConnection(context);
        if (dbProjectBeacon != null) {
            List<ProjectBeacon> records =
                    dbProjectBeacon.queryBuilder()
                            .orderDesc(ProjectBeaconDao.Properties.LastUpdateTime)
                            .where(ProjectBeaconDao.Properties.PackageName.eq(context.getPackageName()))
                            .listLazy();
            projectBeaconDetail = records;
        }

        close();
        return projectBeaconDetail;
    }

    /**
     * Returns this package's project beacons whose id is in beaconIds, keyed by beacon id. A later row
     * with the same id replaces an earlier one.
     */
    public HashMap<String, ProjectBeacon> getSpecificProjectBeaconDetail(Context context, Set<String> beaconIds) {
        // The beaconIds filter runs in Java over all of this package's rows, not in the query, so
        // ids that are absent from the set cost a scan but are never returned.
        HashMap<String, ProjectBeacon> projectBeaconDetail = new HashMap<>();
        initDbConnection(context);
        if (dbProjectBeacon != null) {
            List<ProjectBeacon> records =
                    dbProjectBeacon.queryBuilder()
                            .where(ProjectBeaconDao.Properties.PackageName.eq(context.getPackageName()))
                            .listLazy();
            for (ProjectBeacon projectBeacon : records) {
                if (beaconIds.contains(projectBeacon.getBeaconId())) {
                    projectBeaconDetail.put(projectBeacon.getBeaconId(), projectBeacon);
                }
            }
        }

        close();
        return projectBeaconDetail;
    }

    /**
     * Deletes project beacons by primary key in one transaction after the key check.
     */
    public void removeSpecificProjectBeaconDetail(String secretKey, Context context, Set<Long> ids)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);
        if (dbProjectBeacon != null) {
            dbProjectBeacon.deleteByKeyInTx(ids);
        }
        close();
    }

    /**
     * Rows without an id are inserted and rows with one are updated, each group in one
     * transaction. Both groups are HashSets, so beacons that are equal under ProjectBeacon.equals
     * collapse to one before writing.
     */
    public void saveSpecificProjectBeaconDetail(String secretKey, Context context, Collection<ProjectBeacon> beacons)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);
        if (dbProjectBeacon != null) {
            Set<ProjectBeacon> updateSet = new HashSet<>();
            Set<ProjectBeacon> insertSet = new HashSet<>();
            for (ProjectBeacon pb : beacons) {
                if (pb.getId() == null) {
                    insertSet.add(pb);
                } else {
                    updateSet.add(pb);
                }
            }
            if (insertSet.size() > 0) {
                dbProjectBeacon.insertInTx(insertSet);
            }
            if (updateSet.size() > 0) {
                dbProjectBeacon.updateInTx(updateSet);
            }
        }
        close();
    }

    /**
     * Private delete helpers that sendLog calls to remove each uploaded log row. Each opens and
     * closes around a single deleteByKey.
     */
    private synchronized void deleteCyPhyPushLogRecord(Context context, Long id)
            throws IOException {
        initDbConnection(context);
        dbPushLogRecord.deleteByKey(id);
        close();
    }

    private synchronized void deleteCyPhyDragLogRecord(Context context, Long id)
            throws IOException {
        initDbConnection(context);
        dbDragLogRecord.deleteByKey(id);
        close();
    }

    private synchronized void deleteCyPhyDataLogRecord(Context context, Long id)
            throws IOException {
        initDbConnection(context);
        dbDataLogRecord.deleteByKey(id);
        close();
    }

    /**
     * Deletes one media push record by key. A null key calls close() before throwing, which keeps
     * the open counter balanced; the other null checks below follow the same pattern.
     */
    public synchronized void deleteBeaconPushRecord(Context context, Long key)
            throws IOException {
        initDbConnection(context);
        if (key == null) {
            close();
            throw new NullPointerException("Data passed is Null");
        }

        if (dbMediaPushRecord != null) {
            dbMediaPushRecord.deleteByKey(key);
        }
        close();
    }

    public synchronized void deleteBeaconPopupRecord(Context context, Long key)
            throws IOException {
        initDbConnection(context);
        if (key == null) {
            close();
            throw new NullPointerException("Data passed is Null");
        }

        if (dbBeaconPopupRecord != null) {
            dbBeaconPopupRecord.deleteByKey(key);
        }
        close();
    }

    /**
     * Deletes the given out-media rows in one transaction; getAllOutMediaPushRecord calls it right
     * after reading those rows.
     */
    private synchronized void deleteAllOutMediaPushRecord(Context context, CyPhyOutMedia... key)
            throws IOException {
        initDbConnection(context);
        dbOutMediaRecord.deleteInTx(key);
        close();
    }

    /**
     * Removes every media push record of this package with the given event id. The nested lookup
     * opens and closes on its own, and each match is then deleted by key.
     */
    public synchronized void deleteBeaconPushRecordByEventId(Context context, String eventId)
            throws IOException {
        initDbConnection(context);
        if (eventId == null) {
            close();
            throw new NullPointerException("Data passed is Null");
        }

        List<MediaPushRecord> data = getAllBeaconPushRecordWithEventId(context, eventId);
        for (MediaPushRecord record : data) {
            if (dbMediaPushRecord != null) {
                dbMediaPushRecord.deleteByKey(record.getId());
            }
        }
        close();
    }

    /**
     * Returns the project id of the first user record whose package name equals name. It returns
     * null when name is null, no row matches, or the DAO is not set.
     */
    public synchronized String getProjectIdByName(String secretKey, Context context, String name)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);
        if (name == null) {
            close();
            return null;
        }

        if (dbUserRecord != null) {
            List<UserRecord> data =
                    dbUserRecord.queryBuilder()
                            .where(UserRecordDao.Properties.PackageName.eq(name))
                            .listLazy();

            close();
            if (data != null && data.size() > 0) {
                return data.get(0).getProjectId();
            } else return null;
        } else {
            close();
            return null;
        }
    }

    /**
     * Returns every media push record of this package, the newest push first. The list is sorted
     * again in memory with a comparator that compares values instead of subtracting them, so a
     * large time difference cannot overflow an int.
     */
    public synchronized List<MediaPushRecord> getAllBeaconPushRecord(Context context)
            throws IOException {
        initDbConnection(context);
        if (dbMediaPushRecord != null) {
            List<MediaPushRecord> data =
                    dbMediaPushRecord.queryBuilder()
                            .orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                            .where(MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                            .build().list();

            // Example: push times 300, 100, 200 sort to 300, 200, 100. Equal times return 0 and
            // keep their order, since Collections.sort is stable.
            Collections.sort(data, new Comparator<MediaPushRecord>() {
                @Override
                public int compare(MediaPushRecord record1, MediaPushRecord record2) {
                    if (record1.getLastPushTime() > record2.getLastPushTime()) {
                        return -1;
                    } else if (record1.getLastPushTime() < record2.getLastPushTime()) {
                        return 1;
                    }
                    return 0;
                }
            });
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Same as getAllBeaconPushRecord, except the event id must also match.
     */
    public synchronized List<MediaPushRecord> getAllBeaconPushRecordWithEventId(Context context, String eventId)
            throws IOException {
        initDbConnection(context);
        if (dbMediaPushRecord != null) {
            List<MediaPushRecord> data =
                    dbMediaPushRecord.queryBuilder()
                            .orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                            .where(MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName()),
                                    MediaPushRecordDao.Properties.EventId.eq(eventId)
                            )
                            .build().list();

            Collections.sort(data, new Comparator<MediaPushRecord>() {
                @Override
                public int compare(MediaPushRecord record1, MediaPushRecord record2) {
                    if (record1.getLastPushTime() > record2.getLastPushTime()) {
                        return -1;
                    } else if (record1.getLastPushTime() < record2.getLastPushTime()) {
                        return 1;
                    }
                    return 0;
                }
            });
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Narrows the records in two steps. The query keeps this package's pushes at or after
     * startDate (0 when null) whose raw JSON detail matches a LIKE pattern built from whichever of
     * destination, keyword and tag are given, in that order. Each remaining row is then parsed and
     * kept only if every given value appears, ignoring case, in its matching field.
     */
    public synchronized List<MediaPushRecord> getSpecificBeaconPushRecord(Context context, String keyword, String tag, String destination, Long startDate)
            throws IOException {
        initDbConnection(context);
        if (dbOutPushRecord != null) {
            // Example: destination hall and keyword sale with no tag give the pattern %hall%sale%.
            // With no filters the pattern is just %, which matches any non-null detail.
            String likeString = "%";
            if (destination != null && destination.length() > 0) {
                likeString += destination + "%";
            }
            if (keyword != null && keyword.length() > 0) {
                likeString += keyword + "%";
            }
            if (tag != null && tag.length() > 0) {
                likeString += tag + "%";
            }

            List<MediaPushRecord> data = dbMediaPushRecord.queryBuilder()
                    .orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                    .where(MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName()),
                            MediaPushRecordDao.Properties.DatDetail.like(likeString),
                            MediaPushRecordDao.Properties.LastPushTime.ge((startDate == null) ? 0L : startDate))
                    .listLazy();

            ArrayList<MediaPushRecord> mediaPushRecordArrayList = new ArrayList<>();
            for (MediaPushRecord mediaPushRecord : data) {
                try {
                    // A row whose JSON cannot be parsed, or that has no mediaContent, throws here
                    // and the catch below skips it.
                    CyPhyDat beacon = new Gson().fromJson(mediaPushRecord.getDatDetail(), CyPhyDat.class);

                    // A record is kept only when it matches every filter that was given
                    boolean missesKeyword = (keyword != null && keyword.length() > 0) &&
                            (beacon.mediaContent.mediaDesc == null || beacon.mediaContent.mediaDesc.length() <= 0 ||
                                    !beacon.mediaContent.mediaDesc.toLowerCase().contains(keyword.toLowerCase()));
                    boolean missesTag = (tag != null && tag.length() > 0) &&
                            (beacon.mediaContent.mediaTag == null || beacon.mediaContent.mediaTag.length() <= 0 ||
                                    !beacon.mediaContent.mediaTag.toLowerCase().contains(tag.toLowerCase()));
                    boolean missesDestination = (destination != null && destination.length() > 0) &&
                            (beacon.mediaContent.mDestination == null || beacon.mediaContent.mDestination.length() <= 0 ||
                                    !beacon.mediaContent.mDestination.toLowerCase().contains(destination.toLowerCase()));

                    // Example: the keyword Sale matches the description On SALE now, because both
                    // sides are lower-cased before contains.
                    if (missesKeyword || missesTag || missesDestination) {
                        continue;
                    }
                    mediaPushRecordArrayList.add(mediaPushRecord);
                } catch (Exception e) {
                    // records whose details cannot be read are skipped
                }
            }
            // The kept rows already sit in a separate list, so the connection can close before the
            // sort in memory.
            close();
            Collections.sort(mediaPushRecordArrayList, new Comparator<MediaPushRecord>() {
                @Override
                public int compare(MediaPushRecord record1, MediaPushRecord record2) {
                    if (record1.getLastPushTime() > record2.getLastPushTime()) {
                        return -1;
                    } else if (record1.getLastPushTime() < record2.getLastPushTime()) {
                        return 1;
                    }
                    return 0;
                }
            });
            return mediaPushRecordArrayList;
        } else {
            close();
            return null;
        }
    }

    /**
     * Returns every beacon push row in the table, for all packages, after the key check.
     */
    public synchronized List<BeaconPushRecord> getAllBeaconRecord(String secretKey, Context context)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbOutPushRecord != null) {
            List<BeaconPushRecord> data = dbBeaconPushRecord.loadAll();
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Returns every popup row in the table, for all packages, after the key check.
     */
    public synchronized List<BeaconPopupRecord> getAllBeaconPopupRecord(String secretKey, Context context)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbBeaconPopupRecord != null) {
            List<BeaconPopupRecord> data = dbBeaconPopupRecord.loadAll();
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Returns every event push row in the table, for all packages, after the key check.
     */
    public synchronized List<EventPushRecord> getAllEventRecord(String secretKey, Context context)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbOutPushRecord != null) {
            List<EventPushRecord> data = dbEventPushRecord.loadAll();
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Loads the whole out-push table for all packages; generateNotifId uses it to avoid notify id
     * clashes.
     */
    public synchronized List<OutPushRecord> getAllOutPushRecord(String secretKey, Context context)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbOutPushRecord != null) {
            List<OutPushRecord> data = dbOutPushRecord.loadAll();
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Returns the first out-push record stored for packageName, or null when there is none.
     */
    public synchronized OutPushRecord getSpecificOutPushRecord(String secretKey, Context context, String packageName)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbOutPushRecord != null) {
            List<OutPushRecord> data = dbOutPushRecord.queryBuilder()
                    .where(OutPushRecordDao.Properties.PackageName.eq(packageName)).build().listLazy();
            close();
            return (data != null && data.size() > 0) ? data.get(0) : null;
        } else {
            close();
            return null;
        }
    }

    /**
     * Reads this package's out-media rows in ascending order of their date field, then deletes
     * those same rows before returning them. Each row is therefore handed out once, and a second
     * call returns only rows inserted in between.
     */
    public synchronized List<CyPhyOutMedia> getAllOutMediaPushRecord(Context context)
            throws IOException {
        initDbConnection(context);

        if (dbOutPushRecord != null) {
            List<CyPhyOutMedia> outMedia = dbOutMediaRecord.queryBuilder()
                    .orderAsc(CyPhyOutMediaDao.Properties.YyyyMMdd)
                    .where(CyPhyOutMediaDao.Properties.PackageName.eq(context.getPackageName())).build().listLazy();
            deleteAllOutMediaPushRecord(context,
                    outMedia.toArray(new CyPhyOutMedia[outMedia.size()]));
            close();
            return outMedia;
        } else {
            close();
            return null;
        }
    }

    /**
     * Matches the ProjectId column against the host package name and orders the rows by last
     * update, oldest first.
     */
    public synchronized List<CPList> getAllCPListRecord(Context context)
            throws IOException {
        initDbConnection(context);

        if (dbOutPushRecord != null) {
            List<CPList> cpLists = dbCpListRecord.queryBuilder()
                    .orderAsc(CPListDao.Properties.LastUpdateTime)
                    .where(CPListDao.Properties.ProjectId.eq(context.getPackageName())).build().listLazy();
            close();
            return cpLists;
        } else {
            close();
            return null;
        }
    }

    public synchronized List<UserRecord> getAllUserRecord(String secretKey, Context context)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbOutPushRecord != null) {
            List<UserRecord> data = dbUserRecord.loadAll();
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Resolves this package's project id, then returns the most recently updated CPList row for
     * beaconId in that project, or null. The project id is used as a LIKE pattern, so any % or _
     * in it acts as a wildcard.
     */
    public synchronized CPList getSpecificCPListRecord(String secretKey, Context context, String beaconId)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbCpListRecord != null) {

            // This nested lookup opens and closes on its own. If it finds no project id, the
            // method closes and returns null before querying.
            String projectId = getProjectIdByName(secretKey, context, context.getPackageName());
            if (projectId == null) {
                close();
                return null;
            }

            List<CPList> data = dbCpListRecord.queryBuilder()
                    .orderDesc(CPListDao.Properties.LastUpdateTime)
                    .where(CPListDao.Properties.Device.eq(beaconId),
                            CPListDao.Properties.ProjectId.like(projectId))
                    .listLazy();
            close();
            return (data != null && data.size() > 0) ? data.get(0) : null;
        } else {
            close();
            return null;
        }
    }

    /**
     * Same lookup, but with an explicit project id instead of one resolved from the package.
     */
    public synchronized CPList getSpecificCPListRecord(String secretKey, Context context, String projectId, String beaconId)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbCpListRecord != null) {
            List<CPList> data = dbCpListRecord.queryBuilder()
                    .orderDesc(CPListDao.Properties.LastUpdateTime)
                    .where(CPListDao.Properties.Device.eq(beaconId),
                            CPListDao.Properties.ProjectId.like(projectId))
                    .listLazy();
            close();
            return (data != null && data.size() > 0) ? data.get(0) : null;
        } else {
            close();
            return null;
        }
    }

    /**
     * Returns the most recently updated CPMedia row for datId, or null when there is none.
     */
    public synchronized CPMedia getSpecificCPMediaRecord(String secretKey, Context context, String datId)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);

        if (dbCpMediaRecord != null) {
            List<CPMedia> data = dbCpMediaRecord.queryBuilder()
                    .orderDesc(CPMediaDao.Properties.LastUpdateTime)
                    .where(CPMediaDao.Properties.DatId.eq(datId))
                    .listLazy();
            close();
            return (data != null && data.size() > 0) ? data.get(0) : null;
        } else {
            close();
            return null;
        }
    }

    /**
     * Loads one media push record by primary key. A null key or a missing DAO gives null.
     */
    public synchronized MediaPushRecord getBeaconPushRecordByKey(Context context, Long key)
            throws IOException {
        initDbConnection(context);
        if (key == null) {
            close();
            return null;
        }

        if (dbMediaPushRecord != null) {
            MediaPushRecord data = dbMediaPushRecord.load(key);
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Loads one out-push record by primary key after the key check; a null key gives null.
     */
    public synchronized OutPushRecord getOutPushRecordById(String secretKey, Context context, Long key)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (key == null) {
            close();
            return null;
        }

        if (dbOutPushRecord != null) {
            OutPushRecord data = dbOutPushRecord.load(key);
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Loads one user record by primary key after the key check; a null key gives null.
     */
    public synchronized UserRecord getUserRecordById(String secretKey, Context context, Long key)
        throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (key == null) {
            close();
            return null;
        }

        if (dbUserRecord != null) {
            UserRecord data = dbUserRecord.load(key);
            close();
            return data;
        } else {
            close();
            return null;
        }
    }

    /**
     * Looks the record up by package name instead of key, and returns null when packageName is
     * null or no row matches.
     */
    public synchronized UserRecord getUserRecordById(String secretKey, Context context, String packageName)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (packageName == null) {
            close();
            return null;
        }

        if (dbUserRecord != null) {
            List<UserRecord> data =
                    dbUserRecord.queryBuilder()
                            .where(UserRecordDao.Properties.PackageName.eq(packageName))
                            .build()
                            .forCurrentThread()
                            .listLazy();
            close();
            if (data != null && data.size() > 0) {
                return data.get(0);
            } else return null;
        } else {
            close();
            return null;
        }
    }

    /**
     * Records that a popup was shown for the beacon named in the data's physical content, with its
     * id lower-cased. The first showing inserts a row with count 0, and each later showing adds 1
     * and refreshes the time. isBeaconPopupRecordValid reads this row.
     */
    public synchronized void insertBeaconPopupRecord(Context context, CyPhyDat data)
            throws IOException {
        initDbConnection(context);

        if (data == null) {
            close();
            throw new IOException("Data passed is Null");
        }

        if (dbBeaconPopupRecord != null) {
            List<BeaconPopupRecord> beaconPopupRecordList =
                    dbBeaconPopupRecord.queryBuilder()
                            .orderDesc(BeaconPopupRecordDao.Properties.LastPushTime)
                            .where(
                                    BeaconPopupRecordDao.Properties.BeaconId.eq(data.physicalContent.bid.toLowerCase()),
                                    BeaconPopupRecordDao.Properties.PackageName.eq(context.getPackageName()))
                            .build().forCurrentThread()
                            .listLazy();

            if (beaconPopupRecordList != null && beaconPopupRecordList.size() > 0) {
                BeaconPopupRecord record = beaconPopupRecordList.get(0);
                record.setCount(((record.getCount() != null) ? record.getCount() : 0) + 1);
                record.setLastPushTime(new Date().getTime());
                dbBeaconPopupRecord.update(record);
            } else {
                BeaconPopupRecord record = new BeaconPopupRecord();
                record.setBeaconId(data.physicalContent.bid.toLowerCase());
                record.setCount(0);
                record.setLastPushTime(new Date().getTime());
                record.setPackageName(context.getPackageName());
                dbBeaconPopupRecord.insert(record);
            }
        }

        close();
    }

    /**
     * Writes three records for one push. The media record is upserted on image id, event id and
     * package. The event record takes the new push time. The beacon record's count grows by one
     * per push. isBeaconPushRecordValid reads the event and beacon records, so these must be
     * written after each push that is shown.
     */
    public synchronized void insertBeaconPushRecord(Context context, MediaPushRecord data)
            throws IOException {
        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        if (dbMediaPushRecord != null) {
            // The nested check returns the id of a stored record with the same image and event, or
            // -1. Null is treated the same as -1, so either leads to an insert.
            Long id = isBeaconPushRecordExist(context, data);
            if (id != null && id != -1) {
                data.setId(id);
                dbMediaPushRecord.update(data);
            } else {
                dbMediaPushRecord.insert(data);
            }

            // Event Record
            List<EventPushRecord> eventPushRecordList =
                    dbEventPushRecord.queryBuilder()
                            .orderDesc(EventPushRecordDao.Properties.LastPushTime)
                            .where(
                                    EventPushRecordDao.Properties.EventId.eq(data.getEventId()),
                                    EventPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                            .build().forCurrentThread()
                            .listLazy();

            if (eventPushRecordList != null && eventPushRecordList.size() > 0) {
                EventPushRecord record = eventPushRecordList.get(0);
                record.setLastPushTime(data.getLastPushTime());
                dbEventPushRecord.update(record);
            } else {
                EventPushRecord record = new EventPushRecord();
                record.setEventId(data.getEventId());
                record.setLastPushTime(data.getLastPushTime());
                record.setPackageName(context.getPackageName());
                dbEventPushRecord.insert(record);
            }

            // Beacon Record
            List<BeaconPushRecord> beaconPushRecordList =
                    dbBeaconPushRecord.queryBuilder()
                            .orderDesc(BeaconPushRecordDao.Properties.LastPushTime)
                            .where(
                                    BeaconPushRecordDao.Properties.BeaconId.eq(data.getBeaconId()),
                                    BeaconPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                            .build().forCurrentThread()
                            .listLazy();

            if (beaconPushRecordList != null && beaconPushRecordList.size() > 0) {
                BeaconPushRecord record = beaconPushRecordList.get(0);
                // A null stored count counts as 0, so the first update after an insert sets it to
                // 1.
                record.setCount(((record.getCount() != null) ? record.getCount() : 0) + 1);
                record.setLastPushTime(data.getLastPushTime());
                dbBeaconPushRecord.update(record);
            } else {
                BeaconPushRecord record = new BeaconPushRecord();
                record.setBeaconId(data.getBeaconId());
                record.setCount(0);
                record.setLastPushTime(data.getLastPushTime());
                record.setProjectId(data.getProjectId());
                record.setPackageName(context.getPackageName());
                dbBeaconPushRecord.insert(record);
            }
        }
        close();
    }


    /**
     * Upserts this package's single out-push record. Only a newly inserted record gets a notify id
     * from generateNotifId; an update writes whatever notify id the passed object already carries.
     */
    public synchronized void insertOutPushRecord(String secretKey, Context context, OutPushRecord data)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (data == null) {
            close();
            throw new NullPointerException("Data passed is Null");
        }
        if (dbOutPushRecord != null) {
            Long id = isOutPushRecordExist(secretKey, context);
            if (id != null && id != -1) {
                data.setId(id);
                dbOutPushRecord.update(data);
            } else {
                data.setNotifyId(generateNotifId(context, secretKey));
                dbOutPushRecord.insert(data);
            }
        }
        close();
    }

    public synchronized void insertOutMediaPushRecord(String secretKey, Context context, CyPhyOutMedia data)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (data == null) {
            close();
            throw new NullPointerException("Data passed is Null");
        }
        if (dbOutMediaRecord != null) {
            dbOutMediaRecord.insert(data);
        }
        close();
    }

    /**
     * Acts only when this package already has a user record. It then sets the scanning mode on the
     * first row of the whole user table. The nested calls open and close on their own.
     */
    public synchronized void updateConfig(String secretKey, Context context, CyPhyConfig data)
        throws IOException, PackageManager.NameNotFoundException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (dbUserRecord != null) {
            Long id = isUserExist(secretKey, context);
            if (id != null && id != -1) {
                List<UserRecord> userRecords = getAllUserRecord(secretKey, context);
                if (userRecords != null && userRecords.size() > 0) {
                    UserRecord userRecord = userRecords.get(0);
                    // data and its scanning config must both be non-null at this point.
                    userRecord.setScanningMode(data.mBeaconScanningConfig.getScanningMode().getMode());
                    dbUserRecord.update(userRecord);
                }
            } else {
                close();
                return;
            }

        }
        close();
    }

    /**
     * Upserts the user record for this package, then writes one user log row and one device log
     * row. Both logs are upserted, so each package has at most one of each. sendLog later requires
     * both rows.
     */
    public synchronized void insertUserRecord(String secretKey, Context context, UserRecord data)
        throws IOException, PackageManager.NameNotFoundException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        if (dbUserRecord != null) {
            Long id = isUserExist(secretKey, context);
            if (id != null && id != -1) {
                data.setId(id);
                dbUserRecord.update(data);
            } else {
                dbUserRecord.insert(data);
            }
        }
        if (dbUserLogRecord != null) {
            CyPhyUserLog newData = new CyPhyUserLog();
            Date date = new Date(System.currentTimeMillis());
            // Date and time use a fixed GMT+8 zone, not the device's zone. Example: 16:30 UTC
            // becomes 00:30+0800 on the next calendar day.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            newData.setYyyyMMdd(dateFormat.format(date));
            newData.setHHmmZ(timeFormat.format(date));
            newData.setUserId(data.getUserId());
            newData.setPackageName(context.getPackageName());
            insertUserLogRecord(secretKey, context, newData);
        }

        if (dbDeviceLogRecord != null) {
            CyPhyDeviceLog newData = new CyPhyDeviceLog();
            PackageManager manager = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException if the package lookup fails, and the
            // method declares that exception.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            newData.setDeviceType(Tools.getDeviceType(context));
            newData.setDeviceOS(Build.VERSION.RELEASE);
            // The app version is stored as the package name, a space, then versionName.
            newData.setAppVer(context.getPackageName() + " " + info.versionName);
            newData.setMacAddr(Tools.getMacAddress(context));
            newData.setPackageName(context.getPackageName());
            newData.setGcmToken("");
            insertDeviceLogRecord(secretKey, context, newData);
        }
        close();
    }

    /**
     * Private upsert of this package's single user log row, keyed by the package name through
     * isUserLogExist.
     */
    private synchronized void insertUserLogRecord(String secretKey, Context context, CyPhyUserLog data)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        if (dbUserLogRecord != null) {
            Long id = isUserLogExist(secretKey, context);
            if (id != null && id != -1) {
                data.setId(id);
                dbUserLogRecord.update(data);
            } else {
                dbUserLogRecord.insert(data);
            }
        }
        close();
    }

    /**
     * Builds a drag log row from the pushed item's media content and the current GMT+8 date and
     * time. The user id comes from the first row of the whole user table. With no user record the
     * method throws, so insertUserRecord must have run first.
     */
    public synchronized void insertDragLogRecord(Context context, CyPhyDat data)
        throws IOException{
        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        CyPhyDragLog newData = new CyPhyDragLog();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        newData.setPackageName(context.getPackageName());
        newData.setYyyyMMdd(dateFormat.format(date));
        newData.setHHmmZ(timeFormat.format(date));
        newData.setHash(data.mediaContent.mediaHash);
        newData.setMediaDeviceId(data.mediaContent.mDevice);
        newData.setEventId(data.mediaContent.mediaEventId);
        List<UserRecord> userRecordList = getAllUserRecord("a@12345678", context);
        if (userRecordList != null && userRecordList.size() > 0) {
            newData.setUserId(userRecordList.get(0).getUserId());
        } else {
            close();
            throw new IOException ("Please authenticate inside the app first");
        }
        newData.setDesc(data.mediaContent.mediaDesc);
        // The type column separates drag rows from push rows in the uploaded log.
        newData.setType("drag");
        dbDragLogRecord.insert(newData);
        close();
    }

    /**
     * Same as the overload above, but it reads the fields from a DraggedMedia instead of a
     * CyPhyDat's media content.
     */
    public synchronized void insertDragLogRecord(Context context, DraggedMedia data)
        throws IOException{
        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        CyPhyDragLog newData = new CyPhyDragLog();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        newData.setPackageName(context.getPackageName());
        newData.setYyyyMMdd(dateFormat.format(date));
        newData.setHHmmZ(timeFormat.format(date));
        newData.setHash(data.mediaHash);
        newData.setMediaDeviceId(data.mDevice);
        newData.setEventId(data.mediaEventId);
        List<UserRecord> userRecordList = getAllUserRecord("a@12345678", context);
        if (userRecordList != null && userRecordList.size() > 0) {
            newData.setUserId(userRecordList.get(0).getUserId());
        } else {
            close();
            throw new IOException ("Please authenticate inside the app first");
        }
        newData.setDesc(data.mediaDesc);
        newData.setType("drag");
        dbDragLogRecord.insert(newData);
        close();
    }

    /**
     * Builds a push log row the same way as a drag log row, with type push, and stores it in the
     * push log table.
     */
    public synchronized void insertPushLogRecord(Context context, CyPhyDat data)
        throws IOException{
        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        CyPhyPushLog newData = new CyPhyPushLog();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        newData.setPackageName(context.getPackageName());
        newData.setYyyyMMdd(dateFormat.format(date));
        newData.setHHmmZ(timeFormat.format(date));
        newData.setHash(data.mediaContent.mediaHash);
        newData.setMediaDeviceId(data.mediaContent.mDevice);
        newData.setEventId(data.mediaContent.mediaEventId);
        List<UserRecord> userRecordList = getAllUserRecord("a@12345678", context);
        if (userRecordList != null && userRecordList.size() > 0) {
            newData.setUserId(userRecordList.get(0).getUserId());
        } else {
            close();
            throw new IOException ("Please authenticate inside the app first");
        }
        newData.setDesc(data.mediaContent.mediaDesc);
        newData.setType("push");
        dbPushLogRecord.insert(newData);
        close();
    }

    /**
     * Data log rows take a caller-supplied action as their type; sendLog uploads them under
     * detail.
     */
    public synchronized void insertDataLogRecord(Context context, CyPhyDat data, String action)
        throws IOException{
        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        CyPhyDataLog newData = new CyPhyDataLog();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        newData.setPackageName(context.getPackageName());
        newData.setYyyyMMdd(dateFormat.format(date));
        newData.setHHmmZ(timeFormat.format(date));
        newData.setHash(data.mediaContent.mediaHash);
        newData.setDeviceId(data.mediaContent.mDevice);
        newData.setEventId(data.mediaContent.mediaEventId);
        List<UserRecord> userRecordList = getAllUserRecord("a@12345678", context);
        if (userRecordList != null && userRecordList.size() > 0) {
            newData.setUserId(userRecordList.get(0).getUserId());
        } else {
            close();
            throw new IOException ("Please authenticate inside the app first");
        }
        newData.setDesc(data.mediaContent.mediaDesc);
        newData.setType(action);
        dbDataLogRecord.insert(newData);
        close();
    }

    /**
     * Same as the CyPhyDat overload, but it reads the fields from a DraggedMedia.
     */
    public synchronized void insertDataLogRecord(Context context, DraggedMedia data, String action)
        throws IOException{
        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        CyPhyDataLog newData = new CyPhyDataLog();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        newData.setPackageName(context.getPackageName());
        newData.setYyyyMMdd(dateFormat.format(date));
        newData.setHHmmZ(timeFormat.format(date));
        newData.setHash(data.mediaHash);
        newData.setDeviceId(data.mDevice);
        newData.setEventId(data.mediaEventId);
        List<UserRecord> userRecordList = getAllUserRecord("a@12345678", context);
        if (userRecordList != null && userRecordList.size() > 0) {
            newData.setUserId(userRecordList.get(0).getUserId());
        } else {
            close();
            throw new IOException ("Please authenticate inside the app first");
        }
        newData.setDesc(data.mediaDesc);
        newData.setType(action);
        dbDataLogRecord.insert(newData);
        close();
    }

    /**
     * Same as the CyPhyDat overload, but it reads the fields through the ImageDetailObject
     * getters.
     */
    public synchronized void insertDataLogRecord(Context context, ImageDetailObject data, String action)
        throws IOException{
        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        CyPhyDataLog newData = new CyPhyDataLog();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        newData.setPackageName(context.getPackageName());
        newData.setYyyyMMdd(dateFormat.format(date));
        newData.setHHmmZ(timeFormat.format(date));
        newData.setHash(data.getHash());
        newData.setDeviceId(data.getDeviceId());
        newData.setEventId(data.getEventId());
        List<UserRecord> userRecordList = getAllUserRecord("a@12345678", context);
        if (userRecordList != null && userRecordList.size() > 0) {
            newData.setUserId(userRecordList.get(0).getUserId());
        } else {
            close();
            throw new IOException ("Please authenticate inside the app first");
        }
        newData.setDesc(data.getDesc());
        newData.setType(action);
        dbDataLogRecord.insert(newData);
        close();
    }

    /**
     * Private upsert of this package's single device log row, keyed by the package name through
     * isDeviceLogExist.
     */
    private synchronized void insertDeviceLogRecord(String secretKey, Context context, CyPhyDeviceLog data)
            throws IOException {
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        if (dbDeviceLogRecord != null) {
            Long id = isDeviceLogExist(secretKey, context);
            if (id != null && id != -1) {
                data.setId(id);
                dbDeviceLogRecord.update(data);
            } else {
                dbDeviceLogRecord.insert(data);
            }
        }
        close();
    }

    /**
     * Upserts a CPList row keyed on this package's project and the row's device id, with the
     * lookup done by isCPListExist.
     */
    public synchronized void insertCPListRecord(String secretKey, Context context, CPList data)
        throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        if (dbCpListRecord != null) {
            Long id = isCPListExist(secretKey, context, data.getDevice());
            if (id != null && id != -1) {
                data.setId(id);
                dbCpListRecord.update(data);
            } else {
                dbCpListRecord.insert(data);
            }
        }
        close();
    }


    /**
     * Deletes the CPList row for beaconId in this package's project. A null or empty id throws,
     * and a missing row does nothing.
     */
    public synchronized void deleteCPListRecord(String secretKey, Context context, String beaconId)
        throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (beaconId == null || beaconId.length() <= 0) {
            close();
            throw new IOException ("Data passed is Null");
        }
        if (dbCpListRecord != null) {
            Long id = isCPListExist(secretKey, context, beaconId);
            if (id != null && id != -1) {
                dbCpListRecord.deleteByKey(id);
            }
        }
        close();
    }

    /**
     * Deletes every CPList row that matches any of the given beacon ids, in one transaction. An
     * empty id list from the lookup skips the delete.
     */
    public synchronized void deleteCPListRecordInTx(String secretKey, Context context, String... beaconId)
            throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (beaconId == null || beaconId.length <= 0) {
            close();
            throw new IOException ("Data passed is Null");
        }
        if (dbCpListRecord != null) {
            List<Long> id = isCPListExistInTx(secretKey, context, beaconId);
            if (id != null && id.size() > 0) {
                dbCpListRecord.deleteByKeyInTx(id.toArray(new Long[id.size()]));
            }
        }
        close();
    }

    /**
     * Upserts a CPMedia row keyed on its dat id.
     */
    public synchronized void insertCPMediaRecord(String secretKey, Context context, CPMedia data)
            throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }

        initDbConnection(context);
        if (data == null) {
            close();
            throw new IOException ("Data passed is Null");
        }
        if (dbCpMediaRecord != null) {
            Long id = isCPMediaExist(secretKey, context, data.getDatId());
            if (id != null && id != -1) {
                data.setId(id);
                dbCpMediaRecord.update(data);
            } else {
                dbCpMediaRecord.insert(data);
            }
        }
        close();
    }


    /**
     * Returns the id of the newest record that matches image id, event id and package, or -1. The
     * loop returns on its first element, and null data gives -1.
     */
    public synchronized Long isBeaconPushRecordExist(Context context, MediaPushRecord data)
        throws IOException{

        initDbConnection(context);
        if (data == null) {
            close();
            return (long) -1;
        }

        List<MediaPushRecord> mediaPushRecords =
                dbMediaPushRecord.queryBuilder()
                        .orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                        .where(MediaPushRecordDao.Properties.ImgId.eq(data.getImgId()),
                                MediaPushRecordDao.Properties.EventId.eq(data.getEventId()),
                                MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                .build().forCurrentThread()
                .listLazy();

        close();
        for (MediaPushRecord record : mediaPushRecords) {
            return record.getId();
        }
        return (long) -1;
    }

    /**
     * Decides whether a popup may show. Data without popups is always allowed. With repushTime,
     * given in seconds as a decimal string, the last popup for the beacon must be at least that
     * long ago, and a non-numeric value throws NumberFormatException. When the last popup fell on
     * an earlier calendar day, its count is reset to 0.
     */
    public synchronized Boolean isBeaconPopupRecordValid(Context context, CyPhyDat data, String repushTime) {
        initDbConnection(context);

        if (data == null || data.mediaContent == null || data.mediaContent.mediaPopupArray == null ||
                data.mediaContent.mediaPopupArray.size() <= 0) {
            close();
            return true;
        }

        boolean validateRecord = true;

        if (repushTime != null) {
            List<BeaconPopupRecord> beaconRecord =
                    dbBeaconPopupRecord.queryBuilder()
                            .orderDesc(BeaconPopupRecordDao.Properties.LastPushTime)
                            .where(
                                    BeaconPopupRecordDao.Properties.BeaconId.eq(data.physicalContent.bid.toLowerCase()),
                                    BeaconPopupRecordDao.Properties.PackageName.eq(context.getPackageName()))
                            .build().forCurrentThread()
                            .listLazy();

            if (beaconRecord != null && beaconRecord.size() > 0
                    && beaconRecord.get(0).getLastPushTime() != null
                    && beaconRecord.get(0).getLastPushTime() != -1) {

                Long now = new Date().getTime();

                if (repushTime != null) {
                    // Example: with the last popup at 1000000 ms and repushTime 60, now must be at
                    // or after 1060000.
                    validateRecord &= (beaconRecord.get(0).getLastPushTime() + (Long.parseLong(repushTime) * 1000)) <= now;
                }

                Date lastPopupDate = new Date(beaconRecord.get(0).getLastPushTime());
                Date nowDate = new Date(now);

                // Same day means the same day of the month, month and year, as the Date getters
                // report them in the device's default time zone.
                if (lastPopupDate.getDate() == nowDate.getDate() && lastPopupDate.getYear() == nowDate.getYear() &&
                        lastPopupDate.getMonth() == nowDate.getMonth()) {
                    // Valid record
                    validateRecord &= true;
                } else {
                    // not continuous, clear count
                    BeaconPopupRecord popupRecord = beaconRecord.get(0);
                    popupRecord.setCount(0);

                    dbBeaconPopupRecord.update(popupRecord);
                    validateRecord &= true;
                }
            }
        }

        close();
        return validateRecord;
    }


    /**
     * Combines up to three limits, each applied only when its argument is non-null. breakTime is
     * the minimum gap in ms since the event's last push, repushTime is the minimum gap since the
     * beacon's last push, and repushCount caps the beacon's pushes in one calendar day. Times are
     * compared with the new record's push time, not with the clock. A missing stored row lets that
     * check pass.
     */
    public synchronized Boolean isBeaconPushRecordValid(Context context, MediaPushRecord data, Long repushTime, Integer repushCount, Long breakTime)
        throws IOException{

        initDbConnection(context);

        if (data == null) {
            close();
            return true;
        }
        boolean validateRecord = true;

        if (breakTime != null) {
            List<EventPushRecord> event =
                    dbEventPushRecord.queryBuilder()
                    .orderDesc(EventPushRecordDao.Properties.LastPushTime)
                        .where(EventPushRecordDao.Properties.EventId.eq(data.getEventId()),
                                EventPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                        .build().forCurrentThread()
                        .listLazy();

            if (event != null && event.size() > 0
                    && event.get(0).getLastPushTime() != null
                    && event.get(0).getLastPushTime() != -1) {
                // Example: for an event last pushed at 10000 with breakTime 5000, a new push time
                // of 15000 passes and 14000 fails.
                validateRecord &= (event.get(0).getLastPushTime() + breakTime) <= data.getLastPushTime();
            }
        }

        if (repushTime != null || repushCount != null) {
            List<BeaconPushRecord> beacon =
                    dbBeaconPushRecord.queryBuilder()
                    .orderDesc(BeaconPushRecordDao.Properties.LastPushTime)
                            .where(BeaconPushRecordDao.Properties.BeaconId.eq(data.getBeaconId()),
                                    BeaconPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                            .build().forCurrentThread()
                            .listLazy();

            if (beacon != null && beacon.size() > 0
                    && beacon.get(0).getLastPushTime() != null
                    && beacon.get(0).getLastPushTime() != -1) {

                if (repushTime != null) {
                    validateRecord &= (beacon.get(0).getLastPushTime() + repushTime) <= data.getLastPushTime();
                }
                if (repushCount != null) {
                    Date lastPushDate = new Date(beacon.get(0).getLastPushTime());
                    Date pushDate = new Date(data.getLastPushTime());

                    if (lastPushDate.getDate() == pushDate.getDate() && lastPushDate.getYear() == pushDate.getYear() &&
                            lastPushDate.getMonth() == pushDate.getMonth()) {

                        // Example: with repushCount 3, a stored count of 2 passes since 3 <= 3,
                        // and a count of 3 fails since 4 > 3.
                        if ((((beacon.get(0).getCount() == null) ? 0 : beacon.get(0).getCount()) + 1) <= repushCount) {
                            validateRecord &= true;
                        } else {
                            validateRecord &= false;
                        }
                    } else {

                        // not continuous, clear count
                        BeaconPushRecord newBeaconPushRecord = beacon.get(0);
                        // On a new day the stored count goes back to 0, and this check lets the
                        // push through.
                        newBeaconPushRecord.setCount(0);

                        dbBeaconPushRecord.update(newBeaconPushRecord);
                        validateRecord &= true;
                    }
                }
            }
        }
        close();
        return validateRecord;
    }

    /**
     * Returns the id of the newest out-push record for this package, or -1 when there is none.
     */
    public synchronized Long isOutPushRecordExist(String secretKey, Context context)
        throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return (long) -1;
        }

        List<OutPushRecord> records =
                dbOutPushRecord.queryBuilder()
                        .orderDesc(OutPushRecordDao.Properties.LastPushTime)
            .where(OutPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
            .listLazy();

        close();
        for (OutPushRecord record : records) {
            return record.getId();
        }
        return (long) -1;
    }

    /**
     * Like the overload above, but PackageName is matched against packageName. The context's
     * package name is checked only for null.
     */
    public synchronized Long isOutPushRecordExist(String secretKey, Context context, String packageName)
            throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return (long) -1;
        }

        List<OutPushRecord> records =
                dbOutPushRecord.queryBuilder()
            .orderDesc(OutPushRecordDao.Properties.LastPushTime)
            .where(OutPushRecordDao.Properties.PackageName.eq(packageName))
                        .build()
                        .forCurrentThread()
            .listLazy();

        close();
        for (OutPushRecord record : records) {
            return record.getId();
        }
        return (long) -1;
    }

    /**
     * Returns the id of the first user record for this package, or -1 when there is none.
     */
    public synchronized Long isUserExist(String secretKey, Context context)
        throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return (long) -1;
        }

        List<UserRecord> records =
                dbUserRecord.queryBuilder()
                        .where(UserRecordDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        close();
        for (UserRecord record : records) {
            return record.getId();
        }
        return (long) -1;
    }

    /**
     * Returns the id of this package's user log row, or -1; insertUserLogRecord uses it to choose
     * between update and insert.
     */
    private synchronized Long isUserLogExist(String secretKey, Context context)
            throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return (long) -1;
        }

        List<CyPhyUserLog> records =
                dbUserLogRecord.queryBuilder()
                        .where(CyPhyUserLogDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        close();
        for (CyPhyUserLog record : records) {
            return record.getId();
        }
        return (long) -1;
    }

    /**
     * Returns the id of this package's device log row, or -1; insertDeviceLogRecord uses it to
     * choose between update and insert.
     */
    private synchronized Long isDeviceLogExist(String secretKey, Context context)
            throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return (long) -1;
        }

        List<CyPhyDeviceLog> records =
                dbDeviceLogRecord.queryBuilder()
                .where(CyPhyDeviceLogDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        close();
        for (CyPhyDeviceLog record : records) {
            return record.getId();
        }
        return (long) -1;
    }

    /**
     * Returns the CPList id for beaconId, lower-cased with Locale.US, within this package's
     * project. It returns -2 when the package has no project id and -1 when no row matches. A null
     * beaconId throws.
     */
    public synchronized Long isCPListExist(String secretKey, Context context, String beaconId)
        throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return (long) -1;
        }

        // This nested lookup opens and closes on its own with the same key.
        String projectId = getProjectIdByName(secretKey, context, context.getPackageName());

        if (projectId == null) {
            close();
            return (long) -2;
        }

        List<CPList> cpListList =
                dbCpListRecord.queryBuilder()
                        .where(CPListDao.Properties.ProjectId.eq(projectId),
                                CPListDao.Properties.Device.eq(beaconId.toLowerCase(Locale.US)))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        close();
        for (CPList cp : cpListList) {
            return cp.getId();
        }
        return (long) -1;
    }

    /**
     * Collects CPList ids for the given beacon ids within this package's project. A missing
     * project or no ids gives an empty list. Ids are lower-cased with Locale.US before comparison,
     * as insertCPList stores them.
     */
    public synchronized List<Long> isCPListExistInTx(String secretKey, Context context, String... beaconId)
            throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return new ArrayList<Long>();
        }

        String projectId = getProjectIdByName(secretKey, context, context.getPackageName());

        if (projectId == null) {
            close();
            return new ArrayList<Long>();
        }

        if (beaconId.length <= 0) {
            close();
            return new ArrayList<Long>();
        }
        // Example: the ids AB12 and cd34 are queried as ab12 and cd34 in one IN condition.
        String[] mDevices = new String[beaconId.length];
        for (int i = 0; i < beaconId.length; i++) {
            mDevices[i] = beaconId[i].toLowerCase(Locale.US);
        }

        List<CPList> cpListList =
                dbCpListRecord.queryBuilder()
                        .where(CPListDao.Properties.ProjectId.eq(projectId),
                                CPListDao.Properties.Device.in((Object[]) mDevices))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        close();
        List<Long> cpListIds = new ArrayList<>();

        for (CPList cp : cpListList) {
            cpListIds.add(cp.getId());
        }

        return cpListIds;
    }

    /**
     * Returns true only when the first CPList row with this id and non-empty data parses to a
     * NewBeaconData whose area1 holds at least one slideshow item. A missing project, a missing
     * row or empty data gives false.
     */
    public synchronized boolean isCPListValid(String secretKey, Context context, Long id)
            throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return false;
        }

        String projectId = getProjectIdByName(secretKey, context, context.getPackageName());

        if (projectId == null) {
            close();
            return false;
        }

        List<CPList> cpListList =
                dbCpListRecord.queryBuilder()
                        .where(CPListDao.Properties.Id.eq(id))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        close();
        for (CPList cp : cpListList) {
            if (cp.getData() != null && cp.getData().length() > 0) {

                if (cp.getData().contains("\"area1\":\\{\\}")) {
                    return false;
                }

                // Gson maps the stored JSON onto NewBeaconData, and only area1 and its slideshow
                // decide the result.
                NewBeaconData beaconData = new Gson().fromJson(cp.getData(), NewBeaconData.class);
                if (beaconData.area1 != null && beaconData.area1.slideshow != null
                        && beaconData.area1.slideshow.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns the id of the first CPMedia row with this dat id, or -1. The package name is only
     * checked for null.
     */
    public synchronized Long isCPMediaExist(String secretKey, Context context, String datId)
            throws IOException{
        if (!secretKey.equals("a@12345678")) {
            throw new IOException ("You have no permission to access this");
        }
        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            return (long) -1;
        }

        List<CPMedia> cPMedia =
                dbCpMediaRecord.queryBuilder()
                        .where(CPMediaDao.Properties.DatId.eq(datId))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        close();
        for (CPMedia cp : cPMedia) {
            return cp.getId();
        }
        return (long) -1;
    }



    /**
     * Shape of the uploaded log JSON: a stat array holding one Stat, whose lists Gson writes under
     * the names given. Each drag, push and detail entry is a list of eight strings: date, time,
     * hash, device id, event id, user id, description and type.
     */
    private class MILog {
        @SerializedName("stat")
        public List<Stat> stat = new ArrayList<>();
        public class Stat {

            @SerializedName("device")
            public List<String> device = new ArrayList<>();

            @SerializedName("user")
            public List<List<String>> user = new ArrayList<>();

            @SerializedName("drag")
            public List<List<String>> drag = new ArrayList<>();

            @SerializedName("push")
            public List<List<String>> push = new ArrayList<>();

            @SerializedName("detail")
            public List<List<String>> detail = new ArrayList<>();
        }
    }


    /**
     * Uploads the local logs as one JSON POST. The device row and the user row must exist, which
     * insertUserRecord ensures; otherwise an IOException is thrown before any network work. A 200
     * reply with code 0 deletes the uploaded drag, push and data rows and returns true. Every
     * other outcome throws an IOException after releasing the HTTP connection and closing the
     * database.
     */
    @RequiresPermission("android.permission.INTERNET")
    public synchronized boolean sendLog(Context context)
        throws IOException{

        initDbConnection(context);

        if (context.getPackageName() == null) {
            close();
            throw new IOException ("Fail to identify your application");
        }

        // The lists are set again explicitly, which leaves one Stat at index 0 for every step
        // below to fill.
        MILog newData = new MILog();
        newData.stat = new ArrayList<>();
        newData.stat.add(newData.new Stat());
        newData.stat.get(0).device = new ArrayList<>();
        newData.stat.get(0).user = new ArrayList<>();
        newData.stat.get(0).drag = new ArrayList<>();
        newData.stat.get(0).push = new ArrayList<>();
        newData.stat.get(0).detail = new ArrayList<>();

        List<CyPhyDeviceLog> deviceLogs =
                dbDeviceLogRecord.queryBuilder()
                        .where(CyPhyDeviceLogDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        if (deviceLogs != null && deviceLogs.size() > 0) {
            // The device entry has five strings: device type, OS release, app version, the value
            // from Tools.getMacAddress, and an empty fifth slot.
            newData.stat.get(0).device.add(deviceLogs.get(0).getDeviceType());
            newData.stat.get(0).device.add(deviceLogs.get(0).getDeviceOS());
            newData.stat.get(0).device.add(deviceLogs.get(0).getAppVer());
            newData.stat.get(0).device.add(deviceLogs.get(0).getMacAddr());
            newData.stat.get(0).device.add("");
        } else {
            close();
            throw new IOException ("Device Record for your application not found, please ensure you have completed authentication with your app before");
        }

        List<CyPhyUserLog> userLogs =
                dbUserLogRecord.queryBuilder()
                        .where(CyPhyUserLogDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        if (userLogs != null && userLogs.size() > 0) {
            List<String> tmpRecord = new ArrayList<>();
            // One user entry holds the date, time and user id from this package's user log row.
            tmpRecord.add(userLogs.get(0).getYyyyMMdd());
            tmpRecord.add(userLogs.get(0).getHHmmZ());
            tmpRecord.add(userLogs.get(0).getUserId());
            newData.stat.get(0).user.add(tmpRecord);
        } else {
            close();
            throw new IOException ("User Record for your application not found, please ensure you have completed authentication with your app before");
        }

        List<CyPhyDragLog> dragLogs =
                dbDragLogRecord.queryBuilder()
                        .where(CyPhyDragLogDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        if (dragLogs != null && dragLogs.size() > 0) {
            // Every drag row for this package is added. The delete step after a successful upload
            // walks these same lists, so it removes only rows that were read here.
            for (CyPhyDragLog record : dragLogs) {
                List<String> tmpRecord = new ArrayList<>();
                tmpRecord.add(record.getYyyyMMdd());
                tmpRecord.add(record.getHHmmZ());
                tmpRecord.add(record.getHash());
                tmpRecord.add(record.getMediaDeviceId());
                tmpRecord.add(record.getEventId());
                tmpRecord.add(record.getUserId());
                tmpRecord.add(record.getDesc());
                tmpRecord.add(record.getType());

                newData.stat.get(0).drag.add(tmpRecord);
            }
        }

        List<CyPhyPushLog> pushLogs =
                dbPushLogRecord.queryBuilder()
                        .where(CyPhyPushLogDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        if (pushLogs != null && pushLogs.size() > 0) {
            for (CyPhyPushLog record : pushLogs) {
                List<String> tmpRecord = new ArrayList<>();
                tmpRecord.add(record.getYyyyMMdd());
                tmpRecord.add(record.getHHmmZ());
                tmpRecord.add(record.getHash());
                tmpRecord.add(record.getMediaDeviceId());
                tmpRecord.add(record.getEventId());
                tmpRecord.add(record.getUserId());
                tmpRecord.add(record.getDesc());
                tmpRecord.add(record.getType());

                newData.stat.get(0).push.add(tmpRecord);
            }
        }

        List<CyPhyDataLog> dataLogs =
                dbDataLogRecord.queryBuilder()
                        .where(CyPhyDataLogDao.Properties.PackageName.eq(context.getPackageName()))
                        .build()
                        .forCurrentThread()
                        .listLazy();

        if (dataLogs != null && dataLogs.size() > 0) {
            for (CyPhyDataLog record : dataLogs) {
                List<String> tmpRecord = new ArrayList<>();
                tmpRecord.add(record.getYyyyMMdd());
                tmpRecord.add(record.getHHmmZ());
                tmpRecord.add(record.getHash());
                tmpRecord.add(record.getDeviceId());
                tmpRecord.add(record.getEventId());
                tmpRecord.add(record.getUserId());
                tmpRecord.add(record.getDesc());
                tmpRecord.add(record.getType());

                newData.stat.get(0).detail.add(tmpRecord);
            }
        }

        // Gson serialises the private MILog by reflection, using the SerializedName keys for the
        // JSON field names.
        String body = new Gson().toJson(newData);

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start send MILog process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        CustomHttpURLConnection conn = null;
        try {
            // The domain index from CyPhy selects one of the base URLs, and mi/log is appended to
            // it.
            conn = new CustomHttpURLConnection(domainName[CyPhy.getCurrentDomain()] + "mi/log", "POST");
            conn.addRequestProperty("Content-Type", "application/json");
            OutputStream output = null;
            try {
                output = conn.getOutputStream();
                // getBytes uses the platform's default charset, which is UTF-8 on Android.
                output.write(body.getBytes());

            } catch (IOException e) {
                // a failed write is ignored, the request is still established below
            } finally {
                if (output != null) try {
                    output.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }

            // The request is established only after the body stream has been closed; the response
            // code and body are read after that.
            conn.establish();
            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                String response = conn.getResponse();
                // The reply is read as a JSON object. A code of 0 means success, and errMsg
                // carries the server's message otherwise.
                JsonObject responseObj = new JsonParser().parse(response).getAsJsonObject();

                String result = responseObj.get("code").getAsString();
                String errMsg = responseObj.get("errMsg").getAsString();

                if (result.equals("0")) {

                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete send MILog process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    // The HTTP connection is released before the deletes, which open and close the
                    // database themselves while the outer open is still counted.
                    conn.release();

                    // Remove the logs that were just sent
                    if (dragLogs != null && dragLogs.size() > 0) {
                        for (CyPhyDragLog record : dragLogs) {
                            deleteCyPhyDragLogRecord(context, record.getId());
                        }
                    }

                    if (pushLogs != null && pushLogs.size() > 0) {
                        for (CyPhyPushLog record : pushLogs) {
                            deleteCyPhyPushLogRecord(context, record.getId());
                        }
                    }

                    if (dataLogs != null && dataLogs.size() > 0) {
                        for (CyPhyDataLog record : dataLogs) {
                            deleteCyPhyDataLogRecord(context, record.getId());
                        }
                    }

                    close();
                    return true;
                } else {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete send MILog process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    conn.release();
                    // A non-zero code becomes an IOException with the server's message. The catch
                    // below releases the connection again, closes the database and rethrows.
                    throw new IOException (errMsg);
                }

            } else if (responseCode == 502 || responseCode == 404) {
                // Example: a 404 reply throws here without reading the body, and any other non-200
                // code reports its number in the message.
                throw new IOException ("404/502 Error");
            } else {
                throw new IOException ("Server Error Code = " + responseCode);
            }
        } catch (IOException ex) {
            // Every IOException from the request ends here, including those thrown just above.
            // close() runs before the rethrow, so the open counter stays balanced on the failure
            // path.
            if (conn != null)
                conn.release();
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete send MILog process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            close();
            throw ex;
        }
    }
}
