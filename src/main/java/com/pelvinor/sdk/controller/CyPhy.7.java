package com.pelvinor.sdk.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.MediaPushRecord;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.ProjectBeacon;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpMultipartConnection;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback,
        CPMultiBeaconDetector.CPMultiBeaconCallback {

    /**
     * Both URL arrays are indexed by the same mDomain, so entries must stay in matching order and
     * mDomain must stay within 0..2.
     */
    private static String[] cloudName = {"https://cloud.sdk-vendor.example/", "https://cloud2.sdk-vendor.example/", "https://cloud.partner.example/"};
    private static String[] domainName = {"https://api.sdk-vendor.example/", "https://api2.sdk-vendor.example/", "https://api.partner.example/"};
    /**
     * All SDK state is static and shared by every CyPhy instance; release() clears only part of
     * it.
     */
    private static CyPhyListener mCallback = null;
    private static boolean isBeaconMode = false;
    private static boolean isSelf = true;
    private static String locale;
    private static ScannedBeacon mBeacon = null;
    private static CyPhy mCurrent = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * that thread must have one.
     */
    private static Handler mHandler = new Handler();
    private static Context mContext = null;
    private static CyPhyConfig mConfig = null;
    private static String mMulticastFilePath = null;
    private static List<ProjectBeaconData.ProjectBeacon> projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();
    private static int mDomain = 0;

    private static boolean isPushEnabled = false;
    private static boolean isDragEnabled = false;

    @Override
    public void readyToDragBeaconId(ScannedBeacon beacon) {
        if (CyPhy.mHandler == null)
            CyPhy.mHandler = new Handler();

        // Removing first keeps at most one pending cleanCPBeacon, so the 30 s always counts from
        // the latest event.
        CyPhy.mHandler.removeCallbacks(CyPhy.cleanCPBeacon);

        CyPhy.mBeacon = beacon;

        if ((CyPhy.mCallback != null) && (CyPhy.isBeaconMode) && (CyPhy.isDragEnabled)) {
            CyPhy.mCallback.CyPhyReadyToDrag(1, false);
        }
        if (CyPhy.mBeacon != null) {
            CyPhy.mHandler.postDelayed(CyPhy.cleanCPBeacon, 30000L);
        }
    }

    @Override
    public void readyToPushEddystoneId(Collection<ScannedEddystone> eddystoneList) {
        if ((CyPhy.mCallback != null) && (eddystoneList != null) && (eddystoneList.size() > 0) && (CyPhy.isPushEnabled)) {
            // A HashSet collapses items whose CyPhyDat values are equal, so one content is pushed
            // at most once per call.
            Set<CyPhyDat> result = new HashSet<CyPhyDat>();

            for (ScannedEddystone sb : eddystoneList) {
                // Each item has its own catch so one malformed frame does not drop the rest of the
                // batch.
                try {
                    CyPhyDat dat = ScannedEddystone.getPushContent(CyPhy.mContext, sb);

                    MediaPushRecord record = new MediaPushRecord();
                    // Beacon ids are stored lowercased, so stored records match regardless of the
                    // scanner's letter case.
                    record.setBeaconId(dat.physicalContent_es.id.toLowerCase());
                    record.setEventId(dat.mediaContent.mediaEventId);
                    record.setImgId(dat.mediaContent.mMediaId);
                    record.setLastPushTime(new Date().getTime());
                    record.setDatDetail(dat.toString());
                    record.setPackageName(CyPhy.mContext.getPackageName());

                    Long repushTime;
                    try {
                        // A missing or non-numeric setting becomes null rather than aborting the
                        // item; the validity check receives that null.
                        repushTime = Long.parseLong(dat.repushTimeInMs);
                    } catch (Exception e) {
                        repushTime = null;
                    }

                    Integer repushCount;
                    try {
                        repushCount = Integer.parseInt(dat.repushLimitPerDay);
                    } catch (Exception e) {
                        repushCount = null;
                    }

                    Long breakTime;
                    try {
                        breakTime = Long.parseLong(dat.mediaContent.mediaEventBreakTime);
                        // The break time is scaled by 1000, so "30" becomes 30000.
                        breakTime = breakTime * 1000;
                    } catch (Exception e) {
                        breakTime = null;
                    }

                    // A record is stored only for items that pass the check, so filtered-out items
                    // leave the history unchanged.
                    if (CyPhyDatabaseHandler.getInstance().isBeaconPushRecordValid(CyPhy.mContext, record, repushTime, repushCount, breakTime)) {
                        result.add(dat);
                        CyPhyDatabaseHandler.getInstance().insertBeaconPushRecord(CyPhy.mContext, record);
                    }

                } catch (Exception e1) {
                }
            }

            // mConfig and its scanning config must be set before any push arrives, or this line
            // throws.
            CyPhy.mCallback.CyPhyBeaconPush(result, CyPhy.mConfig.mBeaconScanningConfig.getScanningMode());
        }
    }

    @Override
    public void readyToPushBeaconId(Collection<ScannedBeacon> beaconList) {
        if ((CyPhy.mCallback != null) && (beaconList != null) && (beaconList.size() > 0) && (CyPhy.isPushEnabled)) {
            Set<CyPhyDat> result = new HashSet<CyPhyDat>();

            for (ScannedBeacon sb : beaconList) {
                try {
                    CyPhyDat dat = ScannedBeacon.getPushContent(CyPhy.mContext, sb);

                    MediaPushRecord record = new MediaPushRecord();
                    record.setBeaconId(dat.physicalContent.bid.toLowerCase());
                    record.setEventId(dat.mediaContent.mediaEventId);
                    record.setImgId(dat.mediaContent.mMediaId);
                    record.setLastPushTime(new Date().getTime());
                    record.setDatDetail(dat.toString());
                    record.setPackageName(CyPhy.mContext.getPackageName());

                    Long repushTime;
                    try {
                        repushTime = Long.parseLong(dat.repushTimeInMs);
                    } catch (Exception e) {
                        repushTime = null;
                    }

                    Integer repushCount;
                    try {
                        repushCount = Integer.parseInt(dat.repushLimitPerDay);
                    } catch (Exception e) {
                        repushCount = null;
                    }

                    Long breakTime;
                    try {
                        breakTime = Long.parseLong(dat.mediaContent.mediaEventBreakTime);
                        breakTime = breakTime * 1000;
                    } catch (Exception e) {
                        breakTime = null;
                    }

                    if (CyPhyDatabaseHandler.getInstance().isBeaconPushRecordValid(CyPhy.mContext, record, repushTime, repushCount, breakTime)) {
                        result.add(dat);
                        CyPhyDatabaseHandler.getInstance().insertBeaconPushRecord(CyPhy.mContext, record);
                    }
                } catch (Exception e1) {
                }
            }
            CyPhy.mCallback.CyPhyBeaconPush(result, CyPhy.mConfig.mBeaconScanningConfig.getScanningMode());
        }
    }

    public void refreshAllBeaconMediaContent() {
        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            CPMultiBeaconDetector.getInstance("CyPhySDK").removeAllRecords();
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    public boolean refreshProjectBeaconList(final Context context) throws PackageManager.NameNotFoundException, IOException {
        if (!checkNetworkPermission()) {
            // A missing permission is reported as NullPointerException, not SecurityException;
            // callers catching by type must expect that.
            throw new NullPointerException("Permission not granted");
        }

        if (!isSelf) {
            return false;
        }
        // This same id keys both the out-push record and the saved beacon details below.
        String id = "a@12345678";

        ApplicationInfo appInfo;

        appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        if (appInfo == null) throw new IOException("Context Application Info not found");

        // "-1" is the default for a missing key, so a key literally equal to "-1" is also
        // rejected.
        String key = appInfo.metaData.getString("com.cyphy.sdk.key", "-1");
        if (key.equals("-1")) throw new IOException("CyPhy SDK key not found/invalid");

        Long mOutPushId = CyPhyDatabaseHandler.getInstance().isOutPushRecordExist(id, CyPhy.mContext);
        OutPushRecord mOutPushRecord = null;
        if (mOutPushId != null && mOutPushId != -1) {
            mOutPushRecord = CyPhyDatabaseHandler.getInstance().getOutPushRecordById(id, CyPhy.mContext, mOutPushId);
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Refresh Project Beacon List process - "
                    + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        CustomHttpURLConnection conn = null;
        String fDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {

            HashMap<String, String> param = new HashMap<String, String>();
            if (key != null && !key.equals("-1")) param.put("key", key);
            boolean bList = false, bTime = false;
            final List<ProjectBeacon> lastRecord = CyPhyDatabaseHandler.getInstance().getAllProjectBeaconDetail(CyPhy.mContext);
            // Existing rows are keyed by beacon id so server entries can reuse their database ids
            // instead of adding duplicates.
            final HashMap<String, ProjectBeacon> id2RecordMap = new HashMap<String, ProjectBeacon>();
            for (ProjectBeacon tmpLastRecord : lastRecord) {
                id2RecordMap.put(tmpLastRecord.getBeaconId(), tmpLastRecord);
            }
            if (lastRecord != null && lastRecord.size() > 0) {
                bList = true;
            }
            if (mOutPushRecord != null && mOutPushRecord.getLastUpdateTime() != null && mOutPushRecord.getLastUpdateTime() > 0) {
                bTime = true;
            }
            param.put("sdk_version", "android_" + getVersion());
            // An incremental request needs both a stored list and a stored update time. Otherwise
            // an empty datetime is sent to ask for the full list.
            if (bTime && bList) {
                // Only the day is sent; the time of day in the stored timestamp is dropped.
                fDate = sdf.format(new Date(mOutPushRecord.getLastUpdateTime()));
                param.put("datetime", fDate);
            } else {
                param.put("datetime", "");
            }


            conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/api/getIbeaconBySdkKey.php", "GET",
                    param);
            conn.establish();
            final int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case 200:
                    final Gson mGson = new Gson();
                    final String response = conn.getResponse();
                    final ProjectBeaconData projectBeaconData = (new Gson()).fromJson(response, ProjectBeaconData.class);
                    if (projectBeaconData.code.equals("0")) {
                        // The connection is released before processing on success; the catch block
                        // releases it only on IOException.
                        conn.release();
                        boolean isRealTimeUpdate = false;
                        if (projectBeaconData.device != null && projectBeaconData.device.size() > 0) {
                            try {
                                // Prefer the server's date on the first device as the new sync
                                // point; a parse failure falls back to the first stored record's
                                // time.
                                mOutPushRecord.setLastUpdateTime(sdf.parse(projectBeaconData.device.get(0).dataTime).getTime());
                                isRealTimeUpdate = true;
                            } catch (Exception e) {
                                isRealTimeUpdate = false;
                            }
                        }
                        if (!isRealTimeUpdate && lastRecord != null && lastRecord.size() > 0) {
                            mOutPushRecord.setLastUpdateTime(lastRecord.get(0).getLastUpdateTime());
                        }
                        if (projectBeaconData.device != null) {
                            for (ProjectBeaconData.ProjectBeacon item : projectBeaconData.device) {
                                if (item.getBeaconId() != null && item.getBeaconId().size() > 0) {
                                    for (String bid : item.getBeaconId()) {

                                        ProjectBeacon newRecord = new ProjectBeacon();
                                        newRecord.setBeaconId(bid);
                                        newRecord.setDetail(mGson.toJson(item));
                                        newRecord.setPackageName(CyPhy.mContext.getPackageName());
                                        newRecord.setLastUpdateTime((new Date()).getTime());


                                        if (id2RecordMap.containsKey(bid)) {
                                            // Reusing the old row id turns the later save into an
                                            // update of that row.
                                            newRecord.setId(id2RecordMap.get(bid).getId());
                                        }
                                        // A later entry with the same bid replaces an earlier one,
                                        // so the last occurrence in the response wins.
                                        id2RecordMap.put(bid, newRecord);
                                    }
                                }
                            }
                        }
                        // Removals apply only in incremental mode, matching the condition under
                        // which datetime was sent.
                        if (bList && bTime && (projectBeaconData.removedDevice != null && projectBeaconData.removedDevice.size() > 0)) {
                            for (ProjectBeaconData.RemovedBeacon removedItem : projectBeaconData.removedDevice) {
                                id2RecordMap.remove(removedItem.ibeaconId);
                            }
                        }
                        // The list is rebuilt from the whole merged map, so unchanged stored
                        // beacons stay in it along with new ones.
                        projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();
                        for (ProjectBeacon pb : id2RecordMap.values()) {
                            projectBeaconList.add(mGson.fromJson(pb.getDetail(), ProjectBeaconData.ProjectBeacon.class));
                        }
                        // Sync time and beacon details are saved before the detector gets the new
                        // list.
                        CyPhyDatabaseHandler.getInstance().insertOutPushRecord(id, CyPhy.mContext, mOutPushRecord);
                        CyPhyDatabaseHandler.getInstance().saveSpecificProjectBeaconDetail(id, CyPhy.mContext, id2RecordMap.values());
                        CPMultiBeaconDetector.getInstance("CyPhySDK").setProjectBeaconList(projectBeaconList);
                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Refresh Project Beacon List process - "
                                    + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                        }
                        return true;
                    } else {
                        // Server code "404" is raised as an error, while any other non-zero code
                        // just returns false.
                        if (projectBeaconData.code.equals("404")) {
                            throw new IOException("Your project does not contain any beacons");
                        }
                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Refresh Project Beacon List process - "
                                    + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                        }
                        return false;
                    }
                case 502:
                case 404:
                    throw new IOException("404/502 Error");
                default:
                    // Every status other than 200, 404 and 502 is reported as an invalid key.
                    throw new IOException("SDK Key Invalid Error");
            }

        } catch (IOException e) {
            if (conn != null) {
                conn.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Refresh Project Beacon List process - "
                        + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        }

    }

    public void refreshSpecificBeaconMediaContent(String uuid) {
        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            CPMultiBeaconDetector.getInstance("CyPhySDK").removeDedicatedRecords(uuid);
        }
    }

    public void release() throws IOException {
        // Shuts down the receiver, drag monitoring and both detectors, then drops their
        // singletons; each detector is stopped before its release() call.
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Release CyPhySDK resources & functions");
        }

        if (mContext != null) {
            if (mReceiver != null)
                mContext.unregisterReceiver(mReceiver);
        }
        if (DragMotionManager.getInstance("CyPhySDK") != null) {
            DragMotionManager.getInstance("CyPhySDK").stopDragMotionMonitoring();
        }
        DragMotionManager.release();

        if (CPMulticastDetector.getInstance("CyPhySDK") != null) {
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }
        CPMulticastDetector.release();

        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }
        CPMultiBeaconDetector.release();

        mMulticastFilePath = null;

        mCurrent = null;
    }

    @RequiresPermission("android.permission.INTERNET")
    public boolean setProfileAvatar(File file) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Set Profile Avatar process - "
                    + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US).format(new Date()));
        }
        CustomHttpMultipartConnection conn = null;
        // The user record from initialization supplies the userId and token sent with the upload.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", CyPhy.mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", CyPhy.mContext, mUserId);
        // A missing or -1 user id means the SDK was not initialized for this user.
        if ((mUserId == null) || (mUserId == -1)) {
            throw new IOException("Please initialize before setting profile avatar");
        }
        try {
            conn = new CustomHttpMultipartConnection(domainName[mDomain] + "profile/avatar");
            HashMap<String, File> fileParam = new HashMap<String, File>();
            fileParam.put("filedata", file);
            conn.addFilePart(fileParam);
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            param.put("locale", locale);
            param.put("token", mUserRecord.getToken());
            param.put("sdk_version", "android_" + getVersion());
            conn.addFormField(param);
            conn.establish();
            final int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case 200:
                    final String response = conn.getResponse();
                    JsonParser jParser = new JsonParser();
                    JsonObject jObj = jParser.parse(response).getAsJsonObject();
                    final String codeResponse = jObj.get("code").getAsString();
                    final String errMsg = jObj.get("errMsg").getAsString();
                    if (codeResponse.equals("0")) {
                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Set Profile Avatar process - "
                                    + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US).format(new Date()));
                        }
                        return true;
                    } else {
                        throw new IOException(errMsg);
                    }
                case 502:
                case 404:
                    throw new IOException("404/502 Error");
                default:
                    throw new IOException("Server Error Code = " + responseCode);
            }
        } catch (IOException e) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Set Profile Avatar process - "
                        + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US).format(new Date()));
            }
            throw e;
        } finally {
            // The finally block releases the connection on every path, including success.
            if (conn != null) {
                conn.release();
            }
        }
    }


    /**
     * Callbacks the SDK delivers to the host app; only one listener is held at a time, in a static
     * field.
     */
    public interface CyPhyListener {
        public void onReceivedCyPhySpecialBeacon(CyPhyDat dat);

        public void onReceivedEddystone(Collection<ScannedEddystone> set);

        public void onReceivedBeacons(Collection<ScannedBeacon> set);

        public void cyPhyNavigationBeacon(Collection<NavBeacon> set);

        public void CyPhyBeaconDrag(ScannedBeacon beacon);

        public void CyPhyEddystoneDrag(ScannedEddystone eddystone);

        public void CyPhyWifiDrag(DraggedMedia wifiList);

        public void CyPhyBeaconPush(Collection<CyPhyDat> datList, CyPhyConfig.ScanningMode scanningMode);

        public void CyPhyReadyToDrag(int nextStep, boolean auto);

        public void CyPhyAuthenticationStatus(AuthenticateStatus status, Exception e);

        public void CyPhyFunctionException(Exception e);
    }
}
