/*
 * Serves as the SDK's single entry point. Static initSDK picks the server base URLs and builds the
 * one live instance. auth validates the app key in a background task that, on success, starts the
 * beacon detector. The init, resume and pause calls switch the beacon, Wi-Fi multicast and
 * shake-to-drag components on and off. Nearly all state is static and shared between the instance,
 * the Bluetooth broadcast receiver and three delayed clean-up runnables on one Handler; detector
 * callbacks pass through flag checks here before reaching the app's CyPhyListener. The other
 * public methods are blocking requests that sign themselves with the stored user id and token, so
 * initSDK and a successful auth must come first.
 */
package com.pelvinor.sdk.controller;
import android.Manifest;
import android.Manifest.permission;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.MediaPushRecord;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.ProjectBeacon;
import com.pelvinor.sdk.db.ScanBeacon;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.AuthenticationData;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.EstimationProfile;
import com.pelvinor.sdk.model.FollowResult;
import com.pelvinor.sdk.model.FriendListObject;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.ImageDetailResponseObject;
import com.pelvinor.sdk.model.LikeObject;
import com.pelvinor.sdk.model.LikeObjectWithEventGrouping;
import com.pelvinor.sdk.model.LikeResult;
import com.pelvinor.sdk.model.LogMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.NewBeaconData;
import com.pelvinor.sdk.model.ProfileDetailObject;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.RecommendEventObject;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.model.RecommendUserObject;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.model.SharedObject;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpMultipartConnection;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.DeviceUuidFactory;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pelvinor.sdk.utility.Constants.CYPHY_TAG;
import static com.pelvinor.sdk.utility.Constants.DEBUG;

/**
 * Implements the drag, multicast and beacon detector callback interfaces, so those components
 * report back into this class, which filters each event by the static mode and enable flags before
 * passing it to mCallback.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback {
    
    //Server path
    private static String[] cloudName = {"https://cloud.sdk-one.example/",
            "https://cloud.sdk-two.example/",
            "https://cloud.sdk-three.example/"};

    /**
     * API base URLs indexed by mDomain (0, 1 or 2). Every request path such as "fav/like" is
     * appended to domainName[mDomain]. Slot 0 is overwritten when a custom domain or a "domain::"
     * key is given, which is why the custom cases also force mDomain to 0.
     */
    private static String[] domainName = {"https://api.sdk-one.example/",
            "https://api.sdk-two.example/",
            "https://api.sdk-three.example/"};

    /**
     * Base URLs for share links. getShareLink uses shareName[mDomain] when the media already has
     * share and image ids, and always uses shareName[0] for the Base64-packed fallback link.
     */
    private static String[] shareName = {"https://share.sdk-one.example/",
            "https://share.sdk-two.example/",
            "https://share.sdk-three.example/"};

    /**
     * Single base URL for battery report uploads, with no per-domain table. It is replaced by the
     * configured battery domain, or by the stripped "domain::" key in initSDK.
     */
    private static String batteryReportName = "https://cloud.sdk-one.example/";

    //beacon mode
    private static boolean isBeaconMode = false;
    //check cyphy sdk validation
    private static boolean isSDKValidated = false;

    /**
     * Gate checked by getProjectDragBeacon, getProjectPushBeacon and refreshProjectBeaconList.
     * Nothing in this class assigns it, so it stays true.
     */
    private static boolean isSelf = true;
    //models
    private static ScannedBeacon mBeacon = null;
    /**
     * Eddystone last reported as ready to drag. readyToDragEddystoneId sets it and
     * cleanCPEddystone clears it 30 seconds after the latest report. OnDragAction hands it to the
     * listener on a shake in beacon mode.
     */
    private static ScannedEddystone mEddystone = null;
    /**
     * Filter for adapter on/off broadcasts only. initBluetooth builds an equal fresh filter before
     * registering mReceiver with it.
     */
    private static IntentFilter mBLEFilter = new IntentFilter(
            BluetoothAdapter.ACTION_STATE_CHANGED);
    /**
     * The app's listener, shared by every static path. Each event in this class is silently
     * dropped while it is null. It is replaced by every initSDK call.
     */
    private static CyPhyListener mCallback = null;
    /**
     * Set by the private constructor and cleared by release(). getInstance returns it, so callers
     * get null before initSDK and after release.
     */
    private static CyPhy mCurrent = null;
    /**
     * Created when the class is loaded, so it binds to the looper of the thread that first touches
     * CyPhy. The null checks before each use recreate it on the current thread if it is ever
     * cleared.
     */
    private static Handler mHandler = new Handler();
    /**
     * SDK key read from the manifest meta-data by auth(). getProjectAd and getProjectAd2 send it
     * as sdk_key, so it is null until auth has run.
     */
    private static String mKey = null;
    /**
     * Path of the multicast media JSON file currently on show. onStateChanged sets it,
     * cleanCPMulticast, pauseDrag and release clear it, and OnDragAction reads it when the phone
     * is shaken in Wi-Fi mode.
     */
    private static String mMulticastFilePath = null;
    /**
     * First device from the last successful authentication, either online or from the cached user
     * record. It is null when the server returned no devices.
     */
    private static DeviceDetailsObject.Device defaultBeacon = null;

    /**
     * Project id from authentication, either online or cached. It also names the per-project drag
     * and battery folders under PATH_FILES.
     */
    public static String mProjectId = "";

    //BLE listener
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Moves the SDK between Wi-Fi mode and beacon mode as Bluetooth turns off or on.
        // isBeaconMode then decides whether a shake reports multicast media or the held beacons.
        // Each switch cancels the clean-up runnables of both paths and runs one of them at once.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only adapter state changes are handled. A broadcast with no state extra reads as
            // BluetoothAdapter.ERROR and falls into the empty default branch.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    // Bluetooth off leaves beacon mode and stops beacon scanning. Wi-Fi scanning
                    // comes back only if the app had called resumeWifiScan. cleanCPBeacon is
                    // posted at once, so the held beacon is dropped and, with drag on and no
                    // Eddystone held, the listener gets a ready-to-drag event with id 0.
                    case BluetoothAdapter.STATE_OFF:
                        if (Constants.DEBUG)
                            Log.d(Constants.CYPHY_TAG, "Receive broadcast Bluetooth off");
                        isBeaconMode = false;
                        if (mHandler == null)
                            mHandler = new Handler();
                        // A pending multicast clean-up is cancelled here and not reposted, so any
                        // held multicast path stays until the next datagram, a pause or release.
                        mHandler.removeCallbacks(cleanCPMulticast);
                        CPMulticastDetector offCPMDetector = CPMulticastDetector.getInstance("CyPhySDK");
                        // The stored app setting is passed instead of true, so Wi-Fi scanning
                        // resumes only when resumeWifiScan had enabled it before Bluetooth came
                        // on.
                        if (offCPMDetector != null)
                            offCPMDetector.setWifiScan(isScanWifiEnabled);
                        mHandler.removeCallbacks(cleanCPBeacon);
                        CPMultiBeaconDetector bcOff = CPMultiBeaconDetector.getInstance("CyPhySDK");
                        if (bcOff != null)
                            bcOff.setCyPhyScan(false);
                        mHandler.post(cleanCPBeacon);
                        break;
                    // Bluetooth on enters beacon mode and stops Wi-Fi scanning. cleanCPMulticast
                    // runs at once to drop the multicast path and announce readiness with id 1.
                    // Beacon scanning restarts only if resumeBeaconScan had enabled it.
                    case BluetoothAdapter.STATE_ON:
                        if (Constants.DEBUG)
                            Log.d(Constants.CYPHY_TAG, "Receive broadcast Bluetooth on");
                        isBeaconMode = true;
                        if (mHandler == null)
                            mHandler = new Handler();
                        mHandler.removeCallbacks(cleanCPMulticast);
                        CPMulticastDetector onCPMDetector = CPMulticastDetector.getInstance("CyPhySDK");
                        if (onCPMDetector != null)
                            onCPMDetector.setWifiScan(false);
                        mHandler.post(cleanCPMulticast);
                        // A pending beacon clean-up is cancelled without being reposted. Any
                        // beacon held before Bluetooth went off was already cleared by the off
                        // branch.
                        mHandler.removeCallbacks(cleanCPBeacon);
                        CPMultiBeaconDetector bcOn = CPMultiBeaconDetector.getInstance("CyPhySDK");
                        if (bcOn != null)
                            bcOn.setCyPhyScan(isScanBeaconEnabled);
                        break;
                    default:
                }
            }

        }
    };

    //Config
    private static CyPhyConfig mConfig;
    /**
     * Project beacons from the last refreshProjectBeaconList, rebuilt as a new list on each
     * successful refresh. The drag and push getters filter it by ibType.
     */
    private static List<ProjectBeaconData.ProjectBeacon> projectBeaconList = new ArrayList<>();

    /**
     * Context stored by the constructor from initSDK. Nearly every method reads it, including the
     * static receiver and runnables, which is why it is static.
     */
    private static Context mContext;


    /**
     * Index into cloudName, domainName and shareName, chosen in initSDK or setConfig. Values
     * outside 0 to 2 are never assigned here.
     */
    private static int mDomain = 0;

    /**
     * readyToPushBeaconId and readyToPushEddystoneId forward pushes only while this is true.
     * initSDK clears it; the resume methods and some pause methods set it.
     */
    private static boolean isPushEnabled = false;
    /**
     * Drag-ready events and shake results reach the listener only while this is true.
     * resumeCyPhyDrag sets it and pauseCyPhyDrag clears it, once both drag components exist.
     */
    private static boolean isDragEnabled = false;
    /**
     * The app's wish for beacon scanning, recorded by resumeBeaconScan and pauseBeaconScan. The
     * Bluetooth receiver reapplies it when the adapter turns back on.
     */
    private static boolean isScanBeaconEnabled = false;
    /**
     * The app's wish for Wi-Fi scanning, recorded by resumeWifiScan and pauseWifiScan. The
     * Bluetooth receiver reapplies it when the adapter turns off.
     */
    private static boolean isScanWifiEnabled = false;
    /**
     * Device manufacturer copied from Build by the constructor; no method shown here reads it.
     */
    public static String deviceManufacturer;

    /**
     * Short locale code computed at the start of Authentication's background step and sent as
     * "locale" by many requests. It is null before that step has run.
     */
    private static String locale;

    /**
     * Version string appended to each request as "android_" plus this value, e.g. "android_3.32".
     */
    public static String getVersion() {
        return "3.32";
    }

    /**
     * Returns the shared static config object itself, which the resume and pause methods edit in
     * place before re-applying it.
     */
    public CyPhyConfig getConfig() {
        return mConfig;
    }

    /**
     * The setCyPhyPushMode function allows user to set the cyphy sdk
     * environment mode.
     *
     * @param mode To set the push mode
     */
    public void setCyPhyPushMode(Constants.PushMode mode) {
        // Writes a global field in Constants, so the mode applies to every reader of that field
        // rather than to this instance.
        Constants.PUSHMODE = mode;
    }

    /**
     * The setCyPhyNavigationCoeff function allows user to set the cyphy sdk
     * navigation coefficiency mode.
     *
     * @param model The navigation model to set
     */
    public void setCyPhyNavigationCoeff(EstimationProfile model) {

        // Stores the profile in the global Constants field instead of on this instance or its
        // config.
        Constants.mProfile = model;


    }



    /**
     * The setConfig function to set up configuration for the SDK
     *
     * @param config Configuration data for the SDK
     * @throws IOException
     * @throws PackageManager.NameNotFoundException
     */
    public void setConfig(CyPhyConfig config) throws IOException, PackageManager.NameNotFoundException {
        // Assigns the static field through this, so the config becomes the one shared by every
        // path in the class.
        this.mConfig = config;

        // A custom domain overwrites slot 0 of every URL table and forces mDomain to 0, so all
        // later requests use the configured hosts. The same API or cloud domain is pushed into the
        // database handler, the beacon detector and the beacon model classes, which keep their own
        // copies.
        if (config.mNetworkConfig.getCustomDomainEnabled()) {
            mDomain = 0;

            cloudName[0] = config.mNetworkConfig.getCloudDomain();
            domainName[0] = config.mNetworkConfig.getApiDomain();
            shareName[0] = config.mNetworkConfig.getShareDomain();
            batteryReportName = config.mNetworkConfig.getBatteryReportDomain();
            CyPhyDatabaseHandler.setDomainDynamic("a@12345678", config.mNetworkConfig.getApiDomain());
            CPMultiBeaconDetector.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
            ScannedBeacon.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
            NavBeacon.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
            ScannedEddystone.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());

        }

        // The database handler is told about the config only if it exists; initSDK is what opens
        // it.
        if (CyPhyDatabaseHandler.getInstance() != null)
            CyPhyDatabaseHandler.getInstance().updateConfig("a@12345678", mContext, config);

        // The detector check comes after the domains and database config are applied, so those
        // changes remain in effect even when this throws.
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if (mDetector == null)
            throw new IOException("Please call initBluetooth() before resume CyPhy Push");

        // The detector gets the same config object, so later in-place edits by the resume and
        // pause methods reach it only through another setConfig call.
        mDetector.setConfig(config);
    }

    /**
     * Stores the level in the shared drag config first, then pushes the whole config to the drag
     * manager. If initDragSensor has not run, this throws with the level already stored.
     */
    public void setSensorCalibrationLevel(double calibrationLv) throws IOException {

        this.mConfig.mDragSensingConfig.setCalibrationLevel(calibrationLv);

        DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
        if (mManager == null) {
            throw new IOException("Please call initDragSensor() before resume CyPhy Drag");
        }
        mManager.setCyPhyConfig(this.mConfig);
    }

    public void setSensorSensitivity(int level) throws IOException {

        // Any level other than 0 or 1 is stored as 0; e.g. 5 and -1 both become 0.
        level = level != 0 && level != 1 ? 0 : level;
        this.mConfig.mDragSensingConfig.setDragSensitivity(level);
        DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
        if (mManager == null) {
            throw new IOException("Please call initDragSensor() before resume CyPhy Drag");
        }
        mManager.setCyPhyConfig(this.mConfig);
    }

    /**
     * Default beacon from the last authentication; null before auth or when the server listed no
     * devices.
     */
    public DeviceDetailsObject.Device getDefaultBeacon() {
        return defaultBeacon;
    }

    /**
     * Every network method calls this first and reports a missing INTERNET permission as
     * NullPointerException rather than as a checked exception.
     */
    private boolean checkNetworkPermission() {
        return Tools.checkPermission(mContext, Manifest.permission.INTERNET);
    }

    /**
     * Returns the project id from the last authentication, or the empty string before any.
     */
    public static String getCurrentProjectId() {
        return mProjectId;
    }

    /**
     * This function returns the cyphy instance.
     *
     * @return The CyPhy's instance
     * in which derived from "CyPhy initSDK()" function
     */
    public static CyPhy getInstance() {
        return mCurrent;
    }

    /**
     * This function returns the cyphy server settings
     *
     * @return The CyPhy's server settings
     */
    public static int getCurrentDomain() {
        return mDomain;
    }



    /**
     * To initialize cyphy sdk with default param
     * Default domain .com
     *
     */

    public static void initSDK(Context mContext, String key, CyPhyListener callback) throws PackageManager.NameNotFoundException, NullPointerException {

        // Closes any earlier database connection and opens a new one on the given context, so a
        // second initSDK starts from a fresh connection.
        CyPhyDatabaseHandler.close();
        CyPhyDatabaseHandler.initDbConnection(mContext);
        // Maps the key to a server slot: null or "com" gives 0, "rabbitxcyphy" 1, "nextxcyphy" 2,
        // a "domain::" key is handled below, and any other text gives 0.
        if (key == null || key.equals("com")) {
            mDomain = 0;
        } else if (key.equals("rabbitxcyphy")) {
            mDomain = 1;
        } else if (key.equals("nextxcyphy")) {
            mDomain = 2;

            // For slot 2 the API and cloud URLs are also pushed to the database handler, the
            // beacon detector and ScannedBeacon. The other two named slots leave those classes
            // unchanged.
            CyPhyDatabaseHandler.setDomainDynamic("a@12345678", domainName[2]);
            CPMultiBeaconDetector.setDomainDynamic("a@12345678", cloudName[2]);
            ScannedBeacon.setDomainDynamic("a@12345678", cloudName[2]);
        } else if (key.contains("domain::")) {
            // A "domain::" key that contains "cloud" becomes the cloud and battery URL once the
            // prefix is removed. The API and share URLs replace every "cloud" with "api" and
            // "share". E.g. "domain::cloudhost/" gives "cloudhost/", "apihost/" and "sharehost/".
            // A key without "cloud" keeps slot 0 unchanged.
            if (key.contains("domain::") && key.contains("cloud")) {
                mDomain = 0;
                cloudName[0] = key.replace("domain::", "");
                domainName[0] = key.replace("domain::", "").replace("cloud", "api");
                shareName[0] = key.replace("domain::", "").replace("cloud", "share");
                batteryReportName = key.replace("domain::", "");
                CyPhyDatabaseHandler.setDomainDynamic("a@12345678", key.replace("domain::", "").replace("cloud", "api"));
                CPMultiBeaconDetector.setDomainDynamic("a@12345678", key.replace("domain::", ""));
                ScannedBeacon.setDomainDynamic("a@12345678", key.replace("domain::", ""));
            } else {
                mDomain = 0;
            }
        } else {
            mDomain = 0;
        }
        // The constructor registers itself as mCurrent, so the object built here is reached only
        // through getInstance.
        new CyPhy(mContext, callback, null);
        // All four feature flags restart off, so the app must call the resume methods again after
        // every initSDK.
        isPushEnabled = false;
        isDragEnabled = false;
        isScanBeaconEnabled = false;
        isScanWifiEnabled = false;
        if (Constants.DEBUG)
            Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance with default param");
        // getNoBackupFilesDir exists only from Lollipop on, so older devices keep SDK files in the
        // regular files directory.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            Constants.PATH_FILES = mContext.getFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
        }else{
            Constants.PATH_FILES = mContext.getNoBackupFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
        }

        // mkdirs creates the SDK folder and any missing parents; its boolean result is ignored.
        if (!new File(Constants.PATH_FILES).exists()) {
            new File(Constants.PATH_FILES).mkdirs();
        }

        // Drag folder without a project part. Authentication later points PATH_DRAG at a
        // per-project subfolder.
        Constants.PATH_DRAG = Constants.PATH_FILES + "drag/";

        if (!new File(Constants.PATH_DRAG).exists()) {
            new File(Constants.PATH_DRAG).mkdirs();
        }
    }


    /**
     * To initialize cyphy sdk with the given configuration
     *
     * @param mContext The context of the application
     * @param key      to select the server (com/rabbitxcyphy/nextxcyphy)
     * @param callback To accept the response of cyphy service
     */

    public static void initSDK(Context mContext, String key, CyPhyListener callback, @NonNull CyPhyConfig aConfig) throws PackageManager.NameNotFoundException, NullPointerException {
        // Same setup as the three-argument initSDK, except that a custom-domain config wins over
        // the key. Keys are limited to the three named servers, with no "domain::" form.
        CyPhyDatabaseHandler.close();
        CyPhyDatabaseHandler.initDbConnection(mContext);

        // A null aConfig skips this branch, and the constructor then builds a default CyPhyConfig.
        if (aConfig != null && aConfig.mNetworkConfig.getCustomDomainEnabled() == true) {
            mDomain = 0;
            cloudName[0] = aConfig.mNetworkConfig.getCloudDomain();
            domainName[0] = aConfig.mNetworkConfig.getApiDomain();
            shareName[0] = aConfig.mNetworkConfig.getShareDomain();
            batteryReportName = aConfig.mNetworkConfig.getBatteryReportDomain();
            CyPhyDatabaseHandler.setDomainDynamic("a@12345678", aConfig.mNetworkConfig.getApiDomain());
            CPMultiBeaconDetector.setDomainDynamic("a@12345678", aConfig.mNetworkConfig.getCloudDomain());
            ScannedBeacon.setDomainDynamic("a@12345678", aConfig.mNetworkConfig.getCloudDomain());
            NavBeacon.setDomainDynamic("a@12345678", aConfig.mNetworkConfig.getCloudDomain());
            ScannedEddystone.setDomainDynamic("a@12345678", aConfig.mNetworkConfig.getCloudDomain());
        } else {

            // Choosing slot 2 here does not push domains to the database handler or beacon
            // classes, unlike the three-argument form.
            if (key == null || key.equals("com")) {
                mDomain = 0;
            } else if (key.equals("rabbitxcyphy")) {
                mDomain = 1;
            } else if (key.equals("nextxcyphy")) {
                mDomain = 2;
            } else {
                mDomain = 0;
            }
        }
        // Passing aConfig lets the constructor adopt the caller's config object instead of a
        // default one.
        new CyPhy(mContext, callback, aConfig);
        isPushEnabled = false;
        isDragEnabled = false;
        isScanBeaconEnabled = false;
        isScanWifiEnabled = false;
        if (Constants.DEBUG)
            Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance with default param");


        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            Constants.PATH_FILES = mContext.getFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
        }else{
            Constants.PATH_FILES = mContext.getNoBackupFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
        }

        if (!new File(Constants.PATH_FILES).exists()) {
            new File(Constants.PATH_FILES).mkdirs();
        }

        Constants.PATH_DRAG = Constants.PATH_FILES + "drag/";

        if (!new File(Constants.PATH_DRAG).exists()) {
            new File(Constants.PATH_DRAG).mkdirs();
        }


        if (Constants.DEBUG)
            Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance");

    }

    /**
     * Private, so only initSDK creates instances. Each construction overwrites the shared
     * instance, callback, context and config, so a second initSDK replaces everything the first
     * one set.
     */
    private CyPhy(Context mContext, CyPhyListener callback, CyPhyConfig aConfig)
            throws PackageManager.NameNotFoundException, NullPointerException {
        if (Constants.DEBUG)
            Log.d(Constants.CYPHY_TAG, "Initialize CyPhy Instance");

        mCurrent = this;
        deviceManufacturer = android.os.Build.MANUFACTURER;
        mCallback = callback;
        // Static field set through this; the receiver, runnables and every request then use this
        // context.
        this.mContext = mContext;

        // A null config becomes a fresh default CyPhyConfig, so later code can dereference mConfig
        // without checks.
        if (aConfig == null) {
            this.mConfig = new CyPhyConfig();
        } else {
            this.mConfig = aConfig;
        }

        // Beacon mode starts off; initBluetooth later sets it from the real adapter state.
        isBeaconMode = false;


    }

    /**
     * Initialize and resume the SDK service
     * Please call the following function to
     * automatically detect the WiFi/Beacon tags
     * in background.
     *
     * @throws IOException
     * @throws PackageManager.NameNotFoundException
     */
    public void resumeCyPhyService() throws IOException, PackageManager.NameNotFoundException {

        // All three switches on always make switchCorrectMode return MODE_ALL, which is written
        // into the shared config before being applied.
        mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(true, true, true));

        // setConfig throws IOException when the beacon detector is missing, so the push flag and
        // service switch below are skipped in that case.
        this.setConfig(mConfig);
        isPushEnabled = true;
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if (mDetector == null)
            throw new IOException("Please call initBluetooth() befire resume CyPhy Service");

        // Turns the detector's service on only after the new scanning mode reached it through
        // setConfig.
        mDetector.setCyPhyService(true);
    }

    public void pauseCyPhyService() throws IOException, PackageManager.NameNotFoundException {

        // Derives the switches from the current mode number: below 4 counts as foreground on and
        // even numbers as always-on foreground, while background is forced off. The result is
        // therefore MODE_OFF, MODE_FOREGROUND_ONLY or MODE_FOREGROUND_BACKGROUND. E.g. mode 2
        // gives MODE_FOREGROUND_BACKGROUND.
        boolean isForeground = mConfig.mBeaconScanningConfig.getScanningMode().getMode() < 4 ?
                true :
                false;
        boolean isAlwaysOnForeground = mConfig.mBeaconScanningConfig.getScanningMode().getMode() % 2 == 0 ?
                true :
                false;
        boolean isAlwaysBackground = false;
        mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForeground, isAlwaysOnForeground, isAlwaysBackground));

        this.setConfig(mConfig);
        isPushEnabled = true;
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if (mDetector == null)
            throw new IOException("Please call initBluetooth() befire resume CyPhy Service");

        // The service switch is turned off after the reduced mode is applied, so the detector
        // never runs its service with the old mode.
        mDetector.setCyPhyService(false);
    }

    public void resumeCyPhyForegroundPush() throws IOException, PackageManager.NameNotFoundException {

        boolean isForeground = true;
        // Foreground is forced on, always-on follows an even mode number, and background is true
        // for modes 0, 3, 5 and 6. E.g. mode 2 is even but not in the set, giving
        // MODE_FOREGROUND_BACKGROUND. Mode 3 is odd, giving MODE_FOREGROUND_ONLY. Mode 0 gives
        // MODE_ALL.
        boolean isAlwayOnForeground = mConfig.mBeaconScanningConfig.getScanningMode().getMode() % 2 == 0 ? true : false;
        boolean isAlwaysBackground = mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 0 ||
                mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 3 ||
                mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 5 ||
                mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 6 ? true : false;

        mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForeground, isAlwayOnForeground, isAlwaysBackground));

        // Applies the edited config through setConfig, which throws when the beacon detector is
        // not yet set up.
        this.setConfig(mConfig);
        isPushEnabled = true;

    }

    /**
     * Maps three switches to a scanning mode, tested in order: foreground off wins over
     * everything, then always-on foreground off, then background off. Only all three true reach
     * MODE_ALL. E.g. (true, false, true) gives MODE_FOREGROUND_ONLY because the second test fires
     * first.
     */
    private CyPhyConfig.ScanningMode switchCorrectMode(boolean isForeground, boolean isAlwayOnForeground, boolean isAlwaysBackground) {

        if (!isForeground) {
            return new CyPhyConfig.ScanningMode(CyPhyConfig.BeaconScanningConfig.MODE_OFF);
        } else if (!isAlwayOnForeground) {
            return new CyPhyConfig.ScanningMode(CyPhyConfig.BeaconScanningConfig.MODE_FOREGROUND_ONLY);
        } else if (!isAlwaysBackground) {
            return new CyPhyConfig.ScanningMode(CyPhyConfig.BeaconScanningConfig.MODE_FOREGROUND_BACKGROUND);
        }
        return new CyPhyConfig.ScanningMode(CyPhyConfig.BeaconScanningConfig.MODE_ALL);

    }

    public void pauseCyPhyForegroundPush() throws IOException, PackageManager.NameNotFoundException {
        // All switches off always yield MODE_OFF, whatever the current mode.
        boolean isForeground = false;
        boolean isAlwayOnForeground = false;
        boolean isAlwaysBackground = false;

        mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForeground, isAlwayOnForeground, isAlwaysBackground));

        this.setConfig(mConfig);
        isPushEnabled = false;

    }

    /**
     * Initialize and resume the SDK Drag service
     * Please call the following function to
     * automatically detect the shaking phone
     * and extract the detected tags to push listening
     * screen.
     *
     * @throws IOException
     */

    public void resumeCyPhyDrag() throws IOException {
        // Enables drag in the beacon detector before the motion manager. If the manager is
        // missing, the detector has already been switched on when the exception is thrown.
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if (mDetector == null)
            throw new IOException("Please call initBluetooth() before resume CyPhy Drag");

        mDetector.setCyPhyDrag(true);

        DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
        if (mManager == null)
            throw new IOException("Please call initDragSensor() before resume CyPhy Drag");

        mManager.setCyPhyDrag(true);
        // Set last, so listener drag events start only after both components accepted the change.
        isDragEnabled = true;
    }

    /**
     * Pause the SDK Drag service
     * Please call the following function to
     * pause the shaking phone
     * and extract the detected tags to push listening
     * screen.
     *
     * @throws IOException
     */

    public void pauseCyPhyDrag() throws IOException {
        // Switches drag off in both components. The flag clears only when both exist, so a missing
        // motion manager leaves isDragEnabled as it was.
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if (mDetector == null)
            throw new IOException("Please call initBluetooth() before pause CyPhy Push");

        mDetector.setCyPhyDrag(false);

        DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
        if (mManager == null)
            throw new IOException("Please call initDragSensor() before pause CyPhy Drag");

        mManager.setCyPhyDrag(false);
        isDragEnabled = false;
    }

    /**
     * The CyPhyListener is an interface listener
     * for the SDK to communicate with other classes
     * It is an event handler
     *
     */

	public interface CyPhyListener {
		/**
		 * Event function to get Wi-Fi Drag data and validate whether the SDK can support the media type.
		 * @param draggedMedia	contains the information of media
		 */
		public void CyPhyWifiDrag(DraggedMedia draggedMedia);
		/**
		 * Event function to get drag response from device for Native Drag Event.
		 * @param beacon     	ScannedBeacon containing the information of the iBeacon source
		 */
		public void CyPhyBeaconDrag(ScannedBeacon beacon);

		/**
		 * Event function to get drag response from device for Eddystone Drag Event.
		 * @param beacon     	ScannedEddystone containing the information of the Eddystone source
		 */
		public void CyPhyEddystoneDrag(ScannedEddystone beacon);
		/**
		 * Event function to report Exception from inside the SDK.
		 * @param exception   there contains the function and error message
		 */
		public void CyPhyFunctionException(Exception exception);
		
		/**
		 * Event function to collection of push from server from device 
		 * scan for either iBeacons or Eddystone beacons.
		 * @param listPushes     	collection of CyPhydat
		 * @param scanningMode		scanning mode
		 */
		public void CyPhyBeaconPush (Collection<CyPhyDat> listPushes, CyPhyConfig.ScanningMode scanningMode);
		
		/**
		 * Event function to collection of iBeacons.
		 * @param listScannedBeacons  	collection of ScannedBeacon 
		 */
		public void onReceivedBeacons (Collection<ScannedBeacon> listScannedBeacons);

		/**
		 * Event function to collection of Eddystones.
		 * @param listScannedEddystones  	collection of ScannedEddystone
		 */
		public void onReceivedEddystone (Collection<ScannedEddystone> listScannedEddystones);


		/**
		 * Event function to return a special beacon.
		 * @param beaconDat  	Special beacon received from background scanning
		 */
		public void onReceivedCyPhySpecialBeacon (CyPhyDat beaconDat);
		
		/**
		 * Event function to let users what kind of status of Authentication in CyPhy SDK
		 * @param status 
		 */
		public void CyPhyAuthenticationStatus (AuthenticateStatus status, Exception ex);
		
		/**
		 * Receives navigation beacons forwarded unchanged from the beacon detector's callback,
		 * whatever the drag or push flags are.
		 */
		public void cyPhyNavigationBeacon(Collection<NavBeacon> collection);

		/**
		 * Event function to let users interact with draggable content when ready to drag event occurs
		 * @param dragId of the draggable content
		 */

		public void CyPhyReadyToDrag(int dragId, boolean isInside);


	}

    /**
     * Runs 30 seconds after the last beacon drag report, or at once when Bluetooth turns off. It
     * drops the held beacon. If drag is on and no Eddystone is held, it tells the listener
     * dragging is ready again with id 1 in beacon mode and 0 otherwise.
     */
    private static final Runnable cleanCPBeacon = new Runnable() {
        @Override
        public void run() {
            mBeacon = null;
            if (mCallback != null && isDragEnabled && mEddystone == null) {
                mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
            }
        }
    };

    /**
     * Eddystone counterpart of cleanCPBeacon. It announces readiness only when no iBeacon is still
     * held, so readiness is reported once both kinds have expired.
     */
    private static final Runnable cleanCPEddystone = new Runnable() {
        @Override
        public void run() {
            mEddystone = null;
            if (mCallback != null && isDragEnabled && mBeacon == null) {
                mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
            }
        }
    };

    /**
     * Clears the multicast file path and
     * reports that the agent is ready to be dragged.
     */
    private static final Runnable cleanCPMulticast = new Runnable() {
        // Posted 30 seconds after each multicast datagram and removed on the next one, so the path
        // survives only while datagrams keep arriving; Bluetooth turning on runs it at once.
        @Override
        public void run() {

            mMulticastFilePath = null;
            if (mCallback != null && isDragEnabled) {
                mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
            }
        }
    };
    /**
     * Makes initBluetooth do its work once per process; nothing in this class resets it, so the
     * receiver is registered only on the first call.
     */
    private static boolean isInitBluetooth = false;
	
    /**
     * Resume background push
     * @throws IOException 
     * @throws NameNotFoundException 
     */	
	public void resumeCyPhyBackgroundPush() throws IOException, PackageManager.NameNotFoundException
	{
		// Update the booking variable
		boolean isForegroundEnabled = true;
		boolean isBackgroundEnabled = true;
		// Foreground and background are forced on, so the service flag alone picks the result:
		// MODE_ALL for current modes 0, 3, 5 or 6 and MODE_FOREGROUND_BACKGROUND for any other.
		boolean isServiceEnabled = (mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 0 || mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 3 || mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 5 || mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 6);
		
		// Change the scanning mode			
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));

		// Update the old configuration file
		setConfig(mConfig);
		
		// Change resume background push status
		isPushEnabled = true;
	}
	
    /**
     * Pause background push
     * @throws IOException 
     * @throws NameNotFoundException 
     */
	public void pauseCyPhyBackgroundPush() throws IOException, PackageManager.NameNotFoundException
	{              
		// Update the booking variable
		boolean isForegroundEnabled = (mConfig.mBeaconScanningConfig.getScanningMode().getMode() < 4);		
		// With background and service off, the result is MODE_OFF when the current mode is 4 or
		// more and MODE_FOREGROUND_ONLY otherwise.
		boolean isBackgroundEnabled = false;
		boolean isServiceEnabled = false;
		
		// Change the scanning mode
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));

		// Update the old configuration file
		setConfig(mConfig);
		
		// Change resume background push status
		isPushEnabled = true;	
	}
	
	/**
     * Resume the beacon scan service
	 * @throws IOException 
     */
	@RequiresPermission(allOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH"})
	public void resumeBeaconScan() throws IOException
	{
		// The app's wish is recorded only when the detector exists; the Bluetooth receiver uses it
		// to restore scanning after the adapter turns back on.
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null){
			mDetector.setCyPhyScan(true);
			isScanBeaconEnabled = true;
		}
		else{
			throw new IOException("Please call initBluetooth() before resume CyPhy Beacon Scan");
		}
	}
	
	/**
     * Pause the beacon scan service
	 * @throws IOException 
     */
	public void pauseBeaconScan() throws IOException
	{		
		// The cleared flag keeps the Bluetooth receiver from restarting beacon scanning the next
		// time the adapter comes on.
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null){
			mDetector.setCyPhyScan(false);
			isScanBeaconEnabled = false;
		}
		else{
			throw new IOException("Please call initBluetooth() before pause CyPhy Beacon Scan");
		}
	}
	
	/**
     * Resume the wifi scan service
	 * @throws IOException 
     */
	public void resumeWifiScan() throws IOException
	{
		// Same pattern for Wi-Fi; the recorded flag lets the Bluetooth receiver resume Wi-Fi
		// scanning when the adapter turns off.
		CPMulticastDetector mDetector = CPMulticastDetector.getInstance("CyPhySDK");
		if (mDetector != null){
			mDetector.setWifiScan(true);
			isScanWifiEnabled = true;
		}
		else{
			throw new IOException("Please call initWifi() before resume CyPhy Wifi Scan");
		}
	}
	
	/**
     * Pause the wifi scan service
	 * @throws IOException 
     */
	public void pauseWifiScan() throws IOException
	{
		// The cleared flag keeps the receiver from restarting Wi-Fi scanning when Bluetooth goes
		// off.
		CPMulticastDetector mDetector = CPMulticastDetector.getInstance("CyPhySDK");
		if (mDetector != null){
			mDetector.setWifiScan(false);
			isScanWifiEnabled = false;
		}
		else{
			throw new IOException("Please call initWifi() before pause CyPhy Wifi Scan");
		}
	}
	
    /**
     * Initial Authentication
     * Reads the sdk key from the app meta-data and starts the authentication in the background
     * @param context The context attached
     */
	@RequiresPermission(allOf = {"android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE"})
	public void auth(final Context context) throws PackageManager.NameNotFoundException, NullPointerException 
	{   
		// A missing INTERNET permission is reported as NullPointerException, as in every network
		// call here.
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Get the private app data, sdk key provided in the app meta-data
	    	ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    	// The SDK key comes from the manifest meta-data entry "com.cyphy.sdk.key". A missing
	    	// entry reads as "-1" and is rejected on the next line.
	    	Bundle bundle = ai.metaData;
	    	mKey = bundle.getString("com.cyphy.sdk.key", "-1");
			if (ai == null || bundle == null || mKey == null || mKey.equals("-1")){
				throw new NullPointerException("Please ensure your Package Name & SDK Key is correct");
			}
			else
			{
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Instant Authentication process [" + context.getPackageName() + "]");
				// Runs Authentication off the main thread with the key as params[0] and the
				// package name as params[1]. The outcome reaches the app only through
				// CyPhyAuthenticationStatus, and success also starts the beacon detector.
				new Authentication().execute(mKey, context.getPackageName());
			}
		}
    }
	
	/**
     * Init bluetooth for beacon scanning
 	 * @param context The context attached
 	 * @throws IOException 
     */
	public void initBluetooth(final Context context) throws IOException 
	{	
		// The whole setup runs only on the first call; later calls return without touching the
		// receiver.
		if (!isInitBluetooth){
			
			// Init BLE Scanning
			isInitBluetooth = true;
			// Beacon mode starts false when the device has no Bluetooth adapter or the adapter is
			// off, and true otherwise.
			isBeaconMode = (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) ? false : true;	
			mBLEFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); 
			// Unregisters first so the receiver is not registered twice on the same context. The
			// exception raised when it was not registered is ignored on purpose.
			try{
				mContext.unregisterReceiver(mReceiver);
			}
			catch(Exception e){}
			// Registers on the stored SDK context rather than the context argument, so the
			// receiver stays tied to the context given to initSDK.
			mContext.registerReceiver(mReceiver, mBLEFilter); 
		}
	}
	
	/**
     * Init wifi for wifi scanning
 	 * @param context The context attached
 	 * @throws IOException 
     */
	public void initWifi(final Context context) throws IOException 
	{
		// Init WIFI Scanning
		CPMulticastDetector.initWith(context, this);
	}
	
	/**
     * Init Drag Motion Sensor for drag motion detection
 	 * @param context The context attached
 	 * @throws IOException 
     */
	public void initDragSensor(final Context context) throws IOException 
	{
		// Init Drag Motion Scanning
		DragMotionManager.initWith(context, this, mConfig);
	}
	
	/**
     * Like or dislike a shared media
     * Here we need to ensure the attached data with correct and compulsory information 
     * @param dat The media share object, required to contain complete information to like a media
     * @throws JSONException 
     * @throws IOException 
     */
	@RequiresPermission("android.permission.INTERNET")
	public LikeResult addFavMedia(ImageDetailObject dat) throws IOException, JSONException 
	{    
		// Both addFavMedia overloads post the same form to "fav/like". The reply's code decides
		// whether the media is now reported as liked or disliked, together with the server's like
		// count.
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			// The stored user id and token identify the caller in the request. The record is
			// looked up with the id from the previous line.
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
	    	if (dat == null){
	    		throw new NullPointerException("Input data null pointer exception");
	    	}
	    	if (dat.getEventId() == null){
	    		throw new NullPointerException("Invalid media event exception");
	    	}
	    	if (dat.getImageid() == null){
	    		throw new NullPointerException("Invalid media id exception");
	    	}
	    	if (dat.getShareid() == null){
	    		throw new NullPointerException("Invalid share record exception");
	    	}
	    	// A stored user id of null or -1 means auth has not completed, so the call stops
	    	// before any connection is opened.
	    	if (mUserId == null || mUserId == -1){
	    		throw new IOException("Please initialize before sharing media");
	    	}
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try{
				
				// Add the required request params
				HashMap<String, String> param = new HashMap<String, String>();
				// The user id and token come from the local user record, and the share, image and
				// event ids come from the media. locale is the short code set by Authentication.
				param.put("userId", mUserRecord.getUserId());
				param.put("token", mUserRecord.getToken());
				param.put("shareId", dat.getShareid());
				param.put("imgId", dat.getImageid());
				param.put("eventId", dat.getEventId());
				param.put("locale", locale);
		    	param.put("sdk_version", "android_" + CyPhy.getVersion());
		    	
				// Start HttpURLConnection access service
				mCon = new CustomHttpURLConnection (domainName[mDomain] + "fav/like", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content					
					LikeResult result = new LikeResult();			
					String response = mCon.getResponse();
					JSONObject jObj =  new JSONObject(response);
		            // The body is searched as text for the numeric code. Code 0 is reported as
		            // "like" and 101 as "dislike", both with collectCount read from the parsed
		            // JSON. Any other body becomes the message of the thrown IOException.
		            if (response.contains("\"code\":0")){
		            	mCon.release();
			        	result.like = "like";
			        	result.likeCount = jObj.getInt("collectCount");
			        	result.shareId = dat.getShareid();
			            return result;
		            } else if (response.contains("\"code\":101")){
		            	mCon.release();
			        	result.like = "dislike";
			        	result.likeCount = jObj.getInt("collectCount");
			        	result.shareId = dat.getShareid();
			            return result;
		            }
		            else{
		            	throw new IOException(response);
		            }
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (JSONException | IOException e)
			{	
				// Releases the connection on any failure before rethrowing; the success branches
				// release it themselves before returning.
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw e;
			}
		}
    }
	
	/**
     * Like or dislike a shared media
     * Here we need to ensure the attached data with correct and compulsory information 
     * @param dat The media share object, required to contain complete information to like a media
     * @throws JSONException 
     * @throws IOException 
     */
	@RequiresPermission("android.permission.INTERNET")
	public LikeResult addFavMedia(RecommendResponseObject.Img dat) throws IOException, JSONException 
	{    
		// Same request and result handling as the ImageDetailObject overload, but taking the ids
		// from a recommend-list image.
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
	    	if (dat == null){
	    		throw new NullPointerException("Input data null pointer exception");
	    	}
	    	if (dat.getEventId() == null){
	    		throw new NullPointerException("Invalid media event exception");
	    	}
	    	if (dat.getImageid() == null){
	    		throw new NullPointerException("Invalid media id exception");
	    	}
	    	if (dat.getShareid() == null){
	    		throw new NullPointerException("Invalid share record exception");
	    	}
	    	if (mUserId == null || mUserId == -1){
	    		throw new IOException("Please initialize before sharing media");
	    	}
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try{
				
				// Add the required request params
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("userId", mUserRecord.getUserId());
				param.put("token", mUserRecord.getToken());
				param.put("shareId", dat.getShareid());
				param.put("imgId", dat.getImageid());
				param.put("eventId", dat.getEventId());
				param.put("locale", locale);
		    	param.put("sdk_version", "android_" + CyPhy.getVersion());
		    	
				// Start HttpURLConnection access service
				mCon = new CustomHttpURLConnection (domainName[mDomain] + "fav/like", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content					
					String response = mCon.getResponse();
					LikeResult result = new LikeResult();
					JSONObject jObj =  new JSONObject(response);
	            	if (response.contains("\"code\":0")){
	            		mCon.release();
	            		result.like = "like";
	            		result.likeCount = jObj.getInt("collectCount");
	            		result.shareId = dat.getShareid();
	            		return result;
	            	} else if (response.contains("\"code\":101")){
	            		mCon.release();
	            		result.like = "dislike";
	            		result.likeCount = jObj.getInt("collectCount");
	            		result.shareId = dat.getShareid();
	            		return result;
	            	}
	            	else{
	            		throw new IOException(response);
	            	}
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (IOException | JSONException e)
			{	
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw e;
			}
		}
    }
	
	/**
     * Search events by the given key
     * @param searchText The text query to search the event
     * @param after Get events after certain event id
     * @param offset  Set the start index of event list
     * @param limit  Set the output record count of event list
     * @return RecommendEventObject if success
     * @throws IOException If the request fails
     */
	@RequiresPermission("android.permission.INTERNET")
	public RecommendEventObject eventSearch (String searchText, Integer after, Integer offset, Integer limit) throws IOException
	{
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);	
			// A stored user id of null or -1 means no authenticated user, reported as IOException
			// before any request.
			if (userId == null || userId == -1){
				throw new IOException("Please authenticate before retrieving recommend event search data");
			}
			
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get Recommend Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try
			{					
				// Add the required request params
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("userId", mUserRecord.getUserId());
				param.put("token", mUserRecord.getToken());
				// Null search text and paging values are sent as empty strings rather than
				// omitted, so the server always receives every key.
				param.put("searchText", searchText != null ? searchText : "");
				param.put("after", after != null ? String.valueOf(after) : "");
				param.put("offset", offset != null ? String.valueOf(offset) : "");
				param.put("limit", limit != null ? String.valueOf(limit) : "");
				param.put("sdk_version", "android_" + CyPhy.getVersion());

				// Start HttpURLConnection access service
				mCon = new CustomHttpURLConnection (domainName[mDomain] + "event/search", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content
					String response = mCon.getResponse();
    		        // Gson maps the whole body onto RecommendEventObject, and its isValid result
    		        // alone decides success.
    		        RecommendEventObject data = new Gson().fromJson(response, RecommendEventObject.class);
					if (data.isValid()){
						mCon.release();
						if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
						return data;
					} else{
						throw new IOException("Recommend Event Search Object not valid");
					}
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (IOException ex) 
			{
				// IOException releases the connection and logs completion; the Throwable branch
				// below only releases, for unchecked failures such as Gson parse errors.
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw ex;
			}
			catch (Throwable e)
			{
				if(mCon != null) mCon.release();
				throw e;
			}
		}
    }
	
	
	/**
	 * Follow user
     * Here we need to ensure follow id and follow user name are not null pointer
 	 * @param followUserId The target user id
 	 * @param followUsername The target user username
 	 * @return FollowResult if success
     * @throws IOException If the request fails
 	 */
	@RequiresPermission("android.permission.INTERNET")
	public FollowResult followUser (String followUserId, String followUsername) throws IOException
	{
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
			if (mUserId == null || mUserId == -1){
	    		throw new IOException("Please authenticate before retrieving like data");
	    	}
			else if (followUserId == null || followUsername == null){
				throw new IOException("Please ensure follow id & follow name are not null");
			}
		
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try{
				
				// Add the required request params
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("userId", mUserRecord.getUserId());
				param.put("token", mUserRecord.getToken());
				param.put("userIdFollow", followUserId);
				param.put("userFollowName", followUsername);
				// Locale is fixed to "zh_TW" for this request instead of the detected locale.
				param.put("locale", "zh_TW");
				param.put("sdk_version", "android_" + CyPhy.getVersion());
		    	
				// Start HttpURLConnection access service
				mCon = new CustomHttpURLConnection (domainName[mDomain] + "user/follow", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content
					String response = mCon.getResponse();
					FollowResult data = new Gson().fromJson(response, FollowResult.class);
			          if (data.isValid()){
			        	  mCon.release();
			        	  if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			        	  return data;
			          } else{
			        	  // data.code is the server's own status from the body; the HTTP status
			        	  // was already 200 here.
			        	  throw new IOException("Follow fail, response code = " + data.code);
			          }
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (IOException ex)
			{
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw ex;
			}
			catch (Throwable e)
			{
				// Unchecked failures, such as a Gson error, still release the connection before
				// leaving.
				if(mCon != null) mCon.release();
				throw e;
			}
		}
	}
	/**
     * Get the related media list of an event
     * @param eventId The id of the event
     * @param after Get Media after this media id 
     * @param offset Get the start index of image list
     * @param limit Get the output record count of image list
     * @return RecommendObject if success
     * @throws IOException If the request fails
     */
	@RequiresPermission("android.permission.INTERNET")
	public RecommendObject getEventMediaList (String eventId, Integer after, Integer offset, Integer limit) throws IOException
	{
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);	
			if (userId == null || userId == -1){
				throw new IOException("Please authenticate before retrieving event media data");
			}
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try
			{
				// Add the required request params
				HashMap<String,String> param = new HashMap<String,String>();
				// This request sends the user id without the token; null paging values and a null
				// event id are sent as empty strings.
				param.put("userId", mUserRecord.getUserId());
				param.put("after", after != null ? String.valueOf(after) : "");
				param.put("offset", offset != null ? String.valueOf(offset) : "");
				param.put("limit", limit != null ? String.valueOf(limit) : "");
				param.put("eventId", eventId != null ? eventId : "");
				param.put("sdk_version", "android_" + CyPhy.getVersion());
				
				// Start HttpURLConnection access service
				mCon = new  CustomHttpURLConnection (domainName[mDomain] +  "image/relatedShare", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content
					String response = mCon.getResponse();
					RecommendResponseObject data = new Gson().fromJson(response, RecommendResponseObject.class);
					if (data.isValid()){
						// The response is converted to RecommendObject before the connection is
						// released. Image URLs are passed on as received, without Tools.parseUrl.
						RecommendObject result = data.toRecommendObject();
						mCon.release();
						if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
						return result;
					} else{
						throw new IOException("Your project does not contain any beacons");
					}	
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (IOException ex)
			{
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw ex;
			}
			catch (Throwable e)
			{
				if(mCon != null) mCon.release();
				throw e;
			}
		}
    }

    /*
     *
     *
     * Public Method(s)
     *
     *
     */

    @RequiresPermission(permission.INTERNET)
    public String getProjectAd(Double lat, Double lng, Double dis) throws IOException, JSONException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Project Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;

        try {
            HashMap<String, String> param = new HashMap<>();
            // Identifies the project by the manifest SDK key read in auth, not by the user id and
            // token, so no stored user is needed.
            param.put("sdk_key", mKey);
            // Null coordinates and distance are sent as empty strings.
            param.put("long", lng == null ? "" : String.valueOf(lng));
            param.put("lat", lat == null ? "" : String.valueOf(lat));
            param.put("dist", dis == null ? "" : String.valueOf(dis));
            param.put("sdk_version", "android_" + getVersion());

            conn = new CustomHttpURLConnection(domainName[mDomain] + "my/ad", "POST");
            conn.addParams(param);
            conn.establish();

            int responseCode = conn.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK) {
                String response = conn.getResponse();

                // The connection is released as soon as the body is read, before the JSON is
                // examined.
                conn.release();
                if (DEBUG)
                    Log.d(CYPHY_TAG, "Complete Get Project Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));

                // Returns the first URL only when the body has the string code "0", both "url" and
                // "show" keys, show equal to "true", and a non-empty url array. Every other 200
                // reply yields null. E.g. {"code":"0","show":"true","url":["a","b"]} gives "a".
                if (response.contains("\"code\":\"0\"")) {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.has("url") && jObj.has("show")) {
                        if (jObj.getString("show").equals("true")) {
                            JSONArray jArr = jObj.getJSONArray("url");
                            if (jArr.length() > 0) {
                                return (String)jArr.get(0);
                            }
                        }
                    }
                }
                return null;
            } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                throw new IOException("404/502 Error");
            } else {
                // Any status other than 200, 404 or 502 is reported as an invalid SDK key.
                throw new IOException("SDK Key Invalid Error");
            }
        }catch (JSONException | IOException exception) {
            if (conn != null) conn.release();

            if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Project Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            throw exception;
        }
    }

    @RequiresPermission(permission.INTERNET)
    public FriendListObject getFdList(@Nullable String userId, @Nullable Integer after,
                                      @Nullable Integer offset, @Nullable Integer limit) throws IOException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long userIDLong = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userIDLong);

        // No stored user, as null or -1, stops the call before any connection is made.
        if(userIDLong == null || userIDLong == -1) {
            // not authenticated yet, throw the error as IO Exception
            throw new IOException("Please authenticate before retrieving Friend List data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        FriendListObject friendListObject;

        // The inner catch releases and nulls the connection for IOException before rethrowing. The
        // outer Throwable catch then finds it null and releases only for unchecked failures, so
        // the connection is released once.
        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                // A null userId targets the caller's own friend list; null paging values are sent
                // as empty strings.
                param.put("userIdTarget", userId != null ? userId : mUserRecord.getUserId());
                param.put("after", after != null ? after + "" : "");
                param.put("offset", offset != null ? offset + "" : "");
                param.put("limit", limit != null ? limit + "" : "");
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "my/fd", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    friendListObject = gson.fromJson(response, FriendListObject.class);

                    // Success needs isValid on the parsed object; an invalid object is thrown as
                    // IOException and released by the inner catch.
                    if (!friendListObject.isValid()) {
                        throw new IOException("Friend List Object not valid");
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        // Reached only after a valid 200 reply, so the connection is still open here and is
        // released after parsing.
        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return friendListObject;
    }

    /**
     * Method to obtain the user like list in CyPhy system.
     *
     */
    @RequiresPermission(permission.INTERNET)
    public LikeObject getLikeList(@Nullable Integer after, @Nullable Integer limit, @Nullable String userId) throws Exception {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving like data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        LikeObject likeObject;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                // A null userId fetches the caller's own likes; null limit and after are sent as
                // empty strings.
                param.put("userIdTarget", userId == null ? mUserRecord.getUserId() : userId);
                param.put("limit", limit != null ? limit + "" : "");
                param.put("after", after != null ? after + "" : "");
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "my/fav", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();


                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    // The body is mapped to LikeObject, and its code is quoted in the error when
                    // isValid fails.
                    likeObject = gson.fromJson(response, LikeObject.class);

                    if (!likeObject.isValid()) {
                        throw new IOException("Get like list fail, response code = " + likeObject.code);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        // Only the success path reaches this release; every failure path has already released and
        // rethrown.
        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return likeObject;
    }

    @RequiresPermission(permission.INTERNET)
    public LikeObjectWithEventGrouping getLikeListWithEventGrouping(@Nullable Integer after, @Nullable Integer limit, @Nullable String userId) throws IOException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving like data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        LikeObjectWithEventGrouping grouping;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("userIdTarget", userId == null ? mUserRecord.getUserId() : userId);
                param.put("limit", limit != null ? limit + "" : "");
                param.put("after", after != null ? after + "" : "");
                param.put("sdk_version", "android_" + getVersion());

                // Posts to "my/groupfavbytag" without tags, option or filter; the WithTag variant
                // adds those keys to the same endpoint.
                conn = new CustomHttpURLConnection(domainName[mDomain] + "my/groupfavbytag", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    grouping = gson.fromJson(response, LikeObjectWithEventGrouping.class);

                    if (!grouping.isValid()) {
                        throw new IOException("Get like list fail, response code = " + grouping.code);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return grouping;
    }

    @RequiresPermission(permission.INTERNET)
    public LikeObjectWithEventGrouping getLikeListWithEventGroupingWithTag(@Nullable Integer after, @Nullable Integer limit, @Nullable String userId, @Nullable String tags, @Nullable String option, @Nullable String filter) throws IOException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving like data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        LikeObjectWithEventGrouping grouping;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("userIdTarget", userId == null ? mUserRecord.getUserId() : userId);
                param.put("limit", limit != null ? limit + "" : "");
                param.put("after", after != null ? after + "" : "");
                // Null tags, option and filter are sent as empty strings, so the server receives
                // the same key set as other calls to this endpoint.
                param.put("tags", tags != null ? tags : "");
                param.put("option", option != null ? option : "");
                param.put("filter", filter != null ? filter : "");

                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "my/groupfavbytag", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    grouping = gson.fromJson(response, LikeObjectWithEventGrouping.class);

                    if (!grouping.isValid()) {
                        throw new IOException("Get like list fail, response code = " + grouping.code);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (Exception exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the exception
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return grouping;
    }

    /**
     * Get Image Details
     *
     */
    @RequiresPermission(permission.INTERNET)
    public ImageDetailObject getImageDetails(String shareImageId, String imageId, String eventId) throws Exception {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving image detail data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get ImagerDetail#" + imageId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        ImageDetailObject imageDetailObject;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                // The three ids are sent as passed; the locale from Authentication and the token
                // go with them.
                param.put("shareId", shareImageId);
                param.put("imgId", imageId);
                param.put("eventId", eventId);
                param.put("locale", locale);
                param.put("token", mUserRecord.getToken());
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/detail", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    ImageDetailResponseObject imageDetailResponseObject = gson.fromJson(response, ImageDetailResponseObject.class);

                    if (!imageDetailResponseObject.isValid()) {
                        throw new IOException("Your project does not contain any beacons");
                    }

                    // A related link in the reply is resolved through Tools.parseUrl with the
                    // stored context before conversion to ImageDetailObject.
                    if (imageDetailResponseObject.getRelLink() != null) {
                        imageDetailResponseObject.setRelLink(Tools.parseUrl(mContext, imageDetailResponseObject.getRelLink()));
                    }

                    imageDetailObject = imageDetailResponseObject.toImageDetailObject();
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    // Any status other than 200, 404 or 502 is reported as an invalid SDK key.
                    throw new IOException("SDK Key Invalid Error");
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get ImagerDetail#" + imageId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get ImagerDetail#" + imageId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return imageDetailObject;
    }

    /**
     * Get Profile data
     *
     */
    @RequiresPermission(permission.INTERNET)
    public ProfileDetailObject getProfileData(Context context, String userId, Double latitude, Double longtitude) throws IOException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving profile data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        // A stored context is required. A null mContext, or "-1" from Tools.getUserIPAddress, is
        // reported as a null context. The context argument is not consulted.
        String ipAddr = mContext == null ? "-1" : Tools.getUserIPAddress(mContext);
        if (ipAddr != null && ipAddr.equals("-1")) {
            throw new NullPointerException("Application Context = null");
        }

        CustomHttpURLConnection conn = null;
        ProfileDetailObject profileDetailObject;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                // A null userId shows the caller's own profile. Null coordinates are sent as empty
                // strings, and the device IP address is always included.
                param.put("userIdTarget", userId != null ? userId : mUserRecord.getUserId());
                param.put("locale", locale);
                param.put("token", mUserRecord.getToken());
                param.put("lat", latitude != null ? String.valueOf(latitude)  : "");
                param.put("long", longtitude != null ? String.valueOf(longtitude)  : "");
                param.put("ipAddr", ipAddr);
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "profile/info", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();
                    profileDetailObject = gson.fromJson(response, ProfileDetailObject.class);

                    // Success needs isValid on the parsed profile; anything else is thrown as
                    // IOException and released by the inner catch.
                    if (!profileDetailObject.isValid()) {
                        throw new IOException("Your profile fails to be retrieved");
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return profileDetailObject;
    }

    @SuppressWarnings({"ConstantConditions","RedundantSuppression"})
    @RequiresPermission(Manifest.permission.INTERNET)
    public String getProjectAd2(Double latitude, Double longitude, Double distance) throws IOException, JSONException {
        CustomHttpURLConnection conn = null;
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (DEBUG) {
            Log.d(CYPHY_TAG, "Start Get Collection Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        // Same request shape and return rules as getProjectAd, against "my/collectionad", written
        // as early returns.
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("sdk_key", mKey);
            params.put("long", longitude == null ? "" : String.valueOf(longitude));
            params.put("lat", latitude == null ? "" : String.valueOf(latitude));
            params.put("dist", distance == null ? "" : String.valueOf(distance));
            params.put("sdk_version", "android_" + getVersion());
            String urlString = domainName[mDomain] + "my/collectionad";
            conn = new CustomHttpURLConnection(urlString, "POST");
            conn.addParams(params);
            conn.establish();
            int resCode = conn.getResponseCode();
            // 404 and 502 share one message; any other non-200 status is reported as an invalid
            // SDK key.
            if (resCode != HttpURLConnection.HTTP_OK) {
                if (resCode == 502 || resCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    // invalid sdk key
                    throw new IOException("SDK Key Invalid Error");
                }
            }
            String response = conn.getResponse();
            // The connection is released once the body is read, so the null checks below need no
            // cleanup.
            conn.release();     // After done with connection, close it to free resources
            if (DEBUG) {
                Log.d(CYPHY_TAG, "Complete Get Collection Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            // Each failed check returns null: a body without the string code "0", a missing url or
            // show key, show not equal to "true", or an empty url array.
            if (!response.contains("\"code\":\"0\"")) {
                return null;
            }
            JSONObject adObj = new JSONObject(response);
            if (!adObj.has("url") || !adObj.has("show")) {
                return null;
            }
            if (!adObj.getString("show").equals("true")) {
                return null;
            }
            JSONArray paths = adObj.getJSONArray("url");
            if (paths.length() <= 0) {
                return null;
            }
            return (String) paths.get(0);
        } catch (JSONException | IOException e) {
            if (conn != null) {
                conn.release();
            }
            if (DEBUG) {
                Log.d(CYPHY_TAG, "Complete Get Collection Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @RequiresPermission(Manifest.permission.INTERNET)
    public List<DraggedMedia> getProjectBuildInMedia(Context context, Integer major, Integer minor) throws Exception {
        CustomHttpURLConnection conn = null;
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        // Null or negative major and minor values are rejected before the user lookup or any
        // request.
        if (major == null || minor == null || major < 0 || minor < 0)
            throw new NullPointerException("Please fill in the correct major & minor");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        if (mUserId == null || mUserId == -1)
            throw new IOException("Please authenticate before retrieving project data");

        if (DEBUG) {
            Log.d(CYPHY_TAG, "Start Get Project Build-in Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        List<DraggedMedia> projList = new ArrayList<>();
        try {
            HashMap<String, String> params = new HashMap<>();
            // The beacon id is a fixed UUID prefix joined to major and minor with underscores;
            // e.g. major 5 and minor 7 give the prefix followed by "_5_7".
            String beaconId = "43795068-794D-6564-6961-426561636F6E_" + major + "_" + minor;
            params.put("ibeaconId", beaconId);
            params.put("action", "get");
            params.put("sdk_version", "android_" + getVersion());
            // projectId is added only when a stored user record can be read. Any failure,
            // including an empty list, just leaves it out.
            try {
                UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
                params.put("projectId", user.getProjectId());
            } catch (Exception e) {
                //ignore
            }
            // A GET to the cloud host's device-details script, with the parameters handed to the
            // constructor instead of addParams.
            conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/api/deviceDetailsApi2.php", "GET", params);
            conn.establish();
            int resCode = conn.getResponseCode();
            if (resCode != HttpURLConnection.HTTP_OK) {
                if (resCode == 502 || resCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Response Error Code = " + resCode);
                }
            }
            String response = conn.getResponse();

            Gson gson = new Gson();
            // Rewrites the raw text before Gson reads it: empty "url" entries are removed, and an
            // empty "area1" array is rewritten as an empty object, so area1 always arrives in
            // object form.
            response = response.replaceAll(",\"url\":\"\"", "");
            response = response.replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}");
            DeviceDetailsObject details = gson.fromJson(response, DeviceDetailsObject.class);
            if (details == null) {
                throw new IOException("Data Retrieved Invalid");
            }
            // Only devices with an area1 are used. Each is written back to JSON, stripped of empty
            // url entries again, and read as NewBeaconData.
            if (details.devices != null && details.devices.size() > 0) {
                for (DeviceDetailsObject.Device device : details.devices) {
                    if (device.area1 != null) {
                        String deviceJson = new Gson().toJson(device);
                        deviceJson = deviceJson.replaceAll(",\"url\":\"\"", "");
                        NewBeaconData beaconData = new Gson().fromJson(deviceJson, NewBeaconData.class);
                        if (beaconData != null) {
                            // One DraggedMedia is built per step of the first slideshow only;
                            // steps of any later slideshow are not read.
                            for (NewBeaconData.Step objMedia : beaconData.area1.slideshow.get(0).steps) {
                                // Each step is turned back into JSON with empty "url" strings
                                // replaced by empty objects, then read as LogMedia to supply the
                                // remaining fields.
                                LogMedia media = new Gson().fromJson(new Gson().toJson(objMedia).replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
                                if (media == null) {
                                    throw new Exception("Beacon#" + beaconId + " media data not parsable");
                                }
                                DraggedMedia projMed = new DraggedMedia();
                                projMed.setFilePath("");
                                // Media built here are marked "Beacon" with an empty file path,
                                // unlike multicast media, which carry their JSON file path and
                                // type "Wifi".
                                projMed.mediaType = "Beacon";
                                projMed.mediaDesc = objMedia.desc;
                                projMed.mediaDel = objMedia.del;
                                projMed.mediaEvent = beaconData.area1.slideshow.get(0).event;
                                projMed.mediaEventId = beaconData.area1.slideshow.get(0).eventId;
                                projMed.mediaEventType = beaconData.area1.slideshow.get(0).eventType;
                                projMed.mediaEventGps = beaconData.area1.slideshow.get(0).eventGps;
                                projMed.mediaDeviceGps = beaconData.area1.slideshow.get(0).scheduleGps;
                                projMed.mediaGPSLat = media.getGPSLat();
                                projMed.mediaGPSLong = media.getGPSLong();
                                projMed.setHash(media.getHash());
                                projMed.mediaInfoEmail = media.getInfoEmail();
                                projMed.mediaInfoLink = media.getInfoLink();
                                projMed.mediaInfoSMS = media.getInfoSMS();
                                projMed.mediaLoc = media.getLoc();
                                // Preview paths are the step's prefix joined to its drag and img
                                // names.
                                projMed.mediaPreviewImagePath = objMedia.prefix + objMedia.drag;
                                projMed.mediaPreviewLargeImagePath = objMedia.prefix + objMedia.img;
                                projMed.mediaShMode = media.getShMode();
                                projMed.mediaTag = media.getTag();
                                projMed.mediaTelNo = media.getTelNo();
                                projMed.action = media.getDragAction();
                                projMed.actionTime = media.getDragActionAfterSec();

                                // url _0 if present, else url _2, else empty
                                projMed.mediaURL = Tools.parseUrl(context, objMedia.url != null && objMedia.url._0 != null && objMedia.url._0.length() > 0 ? objMedia.url._0 : objMedia.url != null && objMedia.url._2 != null && objMedia.url._2.length() > 0 ? objMedia.url._2 : "");
                                projMed.mMediaId = media.getMediaId();
                                projMed.mDevice = media.getDevice();
                                projMed.mDatPath = "";
                                projMed.mDestination = objMedia.destination;
                                projMed.mShareId = media.getShareId();
                                projMed.mImageId = media.getImageId();
                                projMed.mediaEventBreakTime = media.getBreakTime();

                                // Every message of the device becomes a popup on each media item,
                                // so all steps of one device carry the same popups.
                                projMed.mediaPopupArray = new ArrayList<>();
                                if (beaconData.message != null && beaconData.message.size() > 0) {
                                    for (NewBeaconData.Message message : beaconData.message) {
                                        DraggedMedia.Popup popup = projMed.new Popup();
                                        popup.period = message.period;
                                        popup.type = message.type;
                                        popup.url = message.url;
                                        projMed.mediaPopupArray.add(popup);
                                    }
                                }
                                projList.add(projMed);
                            }
                        } else {
                            // A device whose JSON cannot be read as NewBeaconData aborts the whole
                            // call, discarding media already built.
                            throw new Exception("Beacon#" + beaconId + " playlist data not found or not parsable");
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is logged and released here. Other exceptions, including the parse
            // errors thrown above, leave through finally, which releases the connection.
            if (conn != null) {
                conn.release();
            }
            conn = null;
            if (DEBUG) {
                Log.d(CYPHY_TAG, "CompleteGet Project Build-in Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
        if (DEBUG) {
            Log.d(CYPHY_TAG, "Complete Get Project Build-in Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return projList;
    }

    @SuppressWarnings("unused")
    public List<ProjectBeaconData.ProjectBeacon> getProjectDragBeacon() {
        // Returns null, not an empty list, when isSelf is false or no project list is cached.
        if (!isSelf) return null;

        List<ProjectBeaconData.ProjectBeacon> result = new ArrayList<>();
        if (projectBeaconList != null && projectBeaconList.size() > 0) {
            for (ProjectBeaconData.ProjectBeacon projectBeacon : projectBeaconList) {
                // Keeps entries whose ibType is "d" and which list at least one beacon id.
                if (projectBeacon.ibType.equals("d") && projectBeacon.getBeaconId() != null && projectBeacon.getBeaconId().size() > 0) {
                    result.add(projectBeacon);
                }
            }
        } else {
            return null;
        }
        return result;
    }

    @SuppressWarnings("unused")
    public List<ProjectBeaconData.ProjectBeacon> getProjectPushBeacon() {
        if (!isSelf) return null;

        List<ProjectBeaconData.ProjectBeacon> result = new ArrayList<>();
        if (projectBeaconList != null && projectBeaconList.size() > 0) {
            for (ProjectBeaconData.ProjectBeacon projectBeacon : projectBeaconList) {
                // Keeps entries whose ibType is "p" and which list at least one beacon id; an
                // empty result list means the cache held none of them.
                if (projectBeacon.ibType.equals("p") && projectBeacon.getBeaconId() != null && projectBeacon.getBeaconId().size() > 0) {
                    result.add(projectBeacon);
                }
            }
        } else {
            return null;
        }
        return result;
    }

    @SuppressWarnings({"ConstantConditions","RedundantSuppression"})
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendEventObject getRecommendEventList(Integer after, Integer offset, Integer limit) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if (mUserId == null || mUserId == -1)
            throw new IOException("Please authenticate before retrieving recommend event data");

        if (DEBUG) {
            Log.d(CYPHY_TAG, "Start Get Event List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        CustomHttpURLConnection conn = null;
        RecommendEventObject eventObject;
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", mUserRecord.getUserId());
            // Null paging values become empty strings through the string concatenation.
            params.put("after", "" + (after != null ? after : ""));
            params.put("offset", "" + (offset != null ? offset : ""));
            params.put("limit", "" + (limit != null ? limit : ""));
            params.put("sdk_version", "android_" + getVersion());

            String urlString = domainName[mDomain] + "event/recommend";
            conn = new CustomHttpURLConnection(urlString, "POST");
            conn.addParams(params);
            conn.establish();
            int resCode = conn.getResponseCode();
            if (resCode != HttpURLConnection.HTTP_OK) {
                if (resCode == 502 || resCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + resCode);
                }
            }
            String response = conn.getResponse();
            Gson gson = new Gson();
            eventObject = gson.fromJson(response, RecommendEventObject.class);
            // An invalid parsed object is thrown as IOException, so it is logged and released by
            // the catch below.
            if (!eventObject.isValid()) throw new IOException("Recommend Event Object not valid");
        } catch (IOException e) {
            // IOException releases and nulls the connection before rethrowing, so finally does not
            // release it twice; on success finally performs the release.
            if (conn != null) {
                conn.release();
            }
            conn = null;
            if (DEBUG) {
                Log.d(CYPHY_TAG, "Complete Get Event List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
        if (DEBUG) {
            Log.d(CYPHY_TAG, "Complete Get Event List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return eventObject;
    }

    /**
     * Get recommend list from the server
     * @param after pagination parameter, sent empty when null
     * @param offset pagination parameter, sent empty when null
     * @param limit maximum number of records to fetch, sent empty when null
     * @param tags tags to search, sent empty when null
     * @param locationString location text sent as the nearby query
     * @param latitude Latitude for nearby query, only sent when within -85.05115 and 85.05115
     * @param longitude Longitude for nearby query, only sent when within -180 and 180
     * @param distance Distance for nearby query, only sent when not negative
     * @param options additional data options
     * @param filterTags Filter tags
     * @param isExactLocationString use the "nearby" function instead of "recommend"
     * @return Recommended data, media content
     * @throws IOException operation error
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendObject getRecommendList(Integer after, Integer offset, Integer limit, String tags, String locationString, Double latitude, Double longitude, Double distance, String options, String filterTags, boolean isExactLocationString) throws IOException, NullPointerException {
        if(!checkNetworkPermission())
            throw new NullPointerException("Permission not granted");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if(mUserId == null || mUserId == -1)
            throw new IOException("Please authenticate before retrieving recommend data");

        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get Recommend Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        CustomHttpURLConnection mConn = null;
        RecommendObject recommendObject;
        try{

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            param.put("after", after != null ? String.valueOf(after) : "");
            param.put("offset", offset != null ? String.valueOf(offset) : "");
            param.put("limit", limit != null ? String.valueOf(limit) : "");
            param.put("restrictLocation", "");
            param.put("tags", tags != null ? tags : "");
            param.put("nearBy", locationString != null ? locationString : "");
            // Latitude is sent only within plus or minus 85.05115, longitude within plus or minus
            // 180, and distance when zero or more. Out-of-range values are left out rather than
            // rejected; e.g. latitude 90 sends no "lat" key.
            if(latitude != null && latitude.doubleValue() >= -85.05115 && latitude.doubleValue() <= 85.05115)
                param.put("lat", String.valueOf(latitude));
            if(longitude != null && longitude.doubleValue() >= -180 && longitude.doubleValue() <= 180)
                param.put("long", String.valueOf(longitude));
            if(distance != null && distance.doubleValue() >= 0)
                param.put("dist", String.valueOf(distance));
            // Null options and filter tags are sent as empty strings, and restrictLocation is
            // always empty.
            param.put("option", options == null ? "" : options);
            param.put("filter", filterTags == null ? "" : filterTags);
            // func selects the server function: "nearby" when the location string must match
            // exactly, otherwise "recommend".
            param.put("func", isExactLocationString ? "nearby" : "recommend");
            param.put("sdk_version", "android_" + CyPhy.getVersion());

            mConn = new CustomHttpURLConnection(domainName[mDomain]+"image/recommend", "POST");
            mConn.addParams(param);

            int code = mConn.getResponseCode();
            if(code == 200) {
                String json = mConn.getResponse();
                RecommendResponseObject responseObject = new Gson().fromJson(json, RecommendResponseObject.class);

                if(responseObject.isValid()) {
                    recommendObject = responseObject.toRecommendObject();

                    // Resolve each image URL
                    for (RecommendResponseObject.Img img : recommendObject.getImgs()) {
                        // Each image URL is resolved through Tools.parseUrl with the stored
                        // context before the list is returned.
                        img.setUrl(Tools.parseUrl(mContext, img.getUrl()));
                    }
                } else {
                    // A 200 reply whose body fails isValid is reported with this message.
                    throw new IOException("Your project does not contain any beacons");
                }
            }
            else if(code == 502 || code == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("SDK Key Invalid Error");
            }
        } catch (IOException | NullPointerException e) {
            if(mConn!=null) mConn.release();
            mConn = null;
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Recommend Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            throw e;
        } finally {
            // Releases on success; on failure the catch has already released and nulled the
            // connection.
            if(mConn!=null) mConn.release();
        }
        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Recommend Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        return recommendObject;
    }


    /**
     * Get recommend user list
     * @param after pagination parameter, sent empty when null
     * @param offset pagination parameter, sent empty when null
     * @param limit maximum number of users to fetch, sent empty when null
     * @return Recommended user data
     * @throws IOException operation error
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendUserObject getRecommendUserList(Integer after, Integer offset, Integer limit) throws IOException {
        if(!checkNetworkPermission())
            throw new NullPointerException("Permission not granted");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if(mUserId == null || mUserId == -1)
            throw new IOException("Please authenticate before retrieving recommend user data");

        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get User List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        CustomHttpURLConnection mConn = null;
        RecommendUserObject userObject;
        try{

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            param.put("after", after != null ? String.valueOf(after) : "");
            param.put("offset", offset != null ? String.valueOf(offset) : "");
            param.put("limit", limit != null ? String.valueOf(limit) : "");
            param.put("sdk_version", "android_" + CyPhy.getVersion());

            mConn = new CustomHttpURLConnection(domainName[mDomain]+"user/recommend", "POST");
            mConn.addParams(param);
            mConn.establish();

            int code = mConn.getResponseCode();
            if(code == 200) {
                String json = mConn.getResponse();
                userObject = new Gson().fromJson(json, RecommendUserObject.class);
                if(!userObject.isValid())
                    throw new IOException("Recommend User Object not valid");
            } else if(code == 502 || code == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("Server Error Code = " + code);
            }
        } catch (Exception e) {
            if(mConn!=null) mConn.release();
            mConn = null;
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get User List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            throw e;
        } finally {
            if(mConn!=null) mConn.release();
        }
        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get User List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        return userObject;
    }

    /*------------------ Deep Link Parameter Function ----------------------*/

    public String getShareLink(Context context, CyPhyDat obj) {

        String url;

        // When the media has both share and image ids, the link just carries them. Otherwise the
        // media fields are packed into JSON, Base64-encoded and sent as the j parameter with empty
        // ids.
        if(obj.mediaContent.mShareId!=null && obj.mediaContent.mShareId.length()>0 && obj.mediaContent.mImageId!=null && obj.mediaContent.mImageId.length()>0)
            url = String.format(shareName[mDomain]+"sharing.php?imgID=%s&shareID=%s&j=%s", obj.mediaContent.mImageId, obj.mediaContent.mShareId, "");
        else {

            String desc = "";
            String tel = "";
            String info = "";
            String gps = "";
            String imageUrl = "";
            String event = "";
            String eventId = "";
            String bigurl = "";
            String relLink = "";
            String expiry = "";

            if (obj.mediaContent.mediaDesc != null)
                desc = obj.mediaContent.mediaDesc;
            if (obj.mediaContent.mediaTelNo != null)
                tel = obj.mediaContent.mediaTelNo;
            // info takes the first non-empty of email as "mailto:" plus the address, the info link
            // as is, or SMS as "sms:" plus the number. E.g. an empty email and link "x" give "x".
            if (obj.mediaContent.mediaInfoEmail != null && obj.mediaContent.mediaInfoEmail.length() > 0)
                info = "mailto:" + obj.mediaContent.mediaInfoEmail;
            else if (obj.mediaContent.mediaInfoLink != null && obj.mediaContent.mediaInfoLink.length() > 0)
                info = obj.mediaContent.mediaInfoLink;
            else if (obj.mediaContent.mediaInfoSMS != null && obj.mediaContent.mediaInfoSMS.length() > 0)
                info = "sms:" + obj.mediaContent.mediaInfoSMS;
            // gps is "lat:long" only when both coordinates are set, and stays empty otherwise.
            if (obj.mediaContent.mediaGPSLat != null && obj.mediaContent.mediaGPSLong != null)
                gps = obj.mediaContent.mediaGPSLat + ":" + obj.mediaContent.mediaGPSLong;
            if (obj.mediaContent.mediaPreviewImagePath != null) {
                imageUrl = obj.mediaContent.mediaPreviewImagePath;
            }
            if (obj.mediaContent.mediaEvent != null) {
                event = obj.mediaContent.mediaEvent;
            }
            if (obj.mediaContent.mediaEventId != null) {
                eventId = obj.mediaContent.mediaEventId;
            }
            if (obj.mediaContent.mediaPreviewLargeImagePath != null) {
                bigurl = obj.mediaContent.mediaPreviewLargeImagePath;
            }
            if (obj.mediaContent.mediaURL != null) {
                relLink = obj.mediaContent.mediaURL;
            }
            if (obj.mediaContent.mediaDel != null) {
                expiry = obj.mediaContent.mediaDel;
            }

            // Empty values are still written as empty strings, so every key is always present.
            // relLink always gets the "0:" prefix, so an empty mediaURL yields "0:". Each value is
            // written as a JSON string, so quotes, backslashes and line breaks are escaped.
            Gson json = new GsonBuilder().disableHtmlEscaping().create();
            String content = "{\"desc\":" + json.toJson(desc) +
                                ",\"expiry\":" + json.toJson(expiry) +
                                ",\"tel\":" + json.toJson(tel) +
                                ",\"info\":" + json.toJson(info) +
                                ",\"gps\":" + json.toJson(gps) +
                                ",\"url\":" + json.toJson(imageUrl) +
                                ",\"event\":" + json.toJson(event) +
                                ",\"eventId\":" + json.toJson(eventId) +
                                ",\"bigurl\":" + json.toJson(bigurl) +
                                ",\"relLink\":" + json.toJson(0 + ":" + relLink) +
                                "}";

            // The JSON text is encoded as UTF-8 bytes, and NO_WRAP keeps the Base64 result on one
            // line for the j parameter.
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            // The packed link always uses shareName[0], whatever mDomain is.
            url = String.format(shareName[0]+"sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(contentBytes, Base64.NO_WRAP));

        }

        return url;
    }

    public String getShareLink(Context context, DraggedMedia obj) {

        String url;

        // Same packing as the CyPhyDat overload, reading the fields straight from the
        // DraggedMedia.
        if(obj.mShareId!=null && obj.mShareId.length()>0 && obj.mImageId!=null && obj.mImageId.length()>0)
            url = String.format(shareName[mDomain]+"sharing.php?imgID=%s&shareID=%s&j=%s", obj.mImageId, obj.mShareId, "");
        else {

            String desc = "";
            String tel = "";
            String info = "";
            String gps = "";
            String imageUrl = "";
            String event = "";
            String eventId = "";
            String bigurl = "";
            String relLink = "";
            String expiry = "";

            if (obj.mediaDesc != null)
                desc = obj.mediaDesc;
            if (obj.mediaTelNo != null)
                tel = obj.mediaTelNo;
            if (obj.mediaInfoEmail != null && obj.mediaInfoEmail.length() > 0)
                info = "mailto:" + obj.mediaInfoEmail;
            else if (obj.mediaInfoLink != null && obj.mediaInfoLink.length() > 0)
                info = obj.mediaInfoLink;
            else if (obj.mediaInfoSMS != null && obj.mediaInfoSMS.length() > 0)
                info = "sms:" + obj.mediaInfoSMS;
            if (obj.mediaGPSLat != null && obj.mediaGPSLong != null)
                gps = obj.mediaGPSLat + ":" + obj.mediaGPSLong;
            // Both "url" and "bigurl" are filled from the large preview path; the small preview
            // path is not used by this overload.
            if (obj.mediaPreviewLargeImagePath != null) {
                imageUrl = obj.mediaPreviewLargeImagePath;
            }
            if (obj.mediaEvent != null) {
                event = obj.mediaEvent;
            }
            if (obj.mediaEventId != null) {
                eventId = obj.mediaEventId;
            }
            if (obj.mediaPreviewLargeImagePath != null) {
                bigurl = obj.mediaPreviewLargeImagePath;
            }
            if (obj.mediaURL != null) {
                relLink = obj.mediaURL;
            }
            if (obj.mediaDel != null) {
                expiry = obj.mediaDel;
            }

            Gson json = new GsonBuilder().disableHtmlEscaping().create();
            String content = "{\"desc\":" + json.toJson(desc) +
                    ",\"expiry\":" + json.toJson(expiry) +
                    ",\"tel\":" + json.toJson(tel) +
                    ",\"info\":" + json.toJson(info) +
                    ",\"gps\":" + json.toJson(gps) +
                    ",\"url\":" + json.toJson(imageUrl) +
                    ",\"event\":" + json.toJson(event) +
                    ",\"eventId\":" + json.toJson(eventId) +
                    ",\"bigurl\":" + json.toJson(bigurl) +
                    ",\"relLink\":" + json.toJson(0 + ":" + relLink) +
                    "}";

            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            url = String.format(shareName[0]+"sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(contentBytes, Base64.NO_WRAP));

        }

        return url;
    }

    public String getShareLink(ImageDetailObject obj) {
        String url;

        // Same scheme as the other overloads, but info is taken as stored, with no mailto or sms
        // prefix, and the JSON has no expiry key.
        if(obj.getShareid()!=null && obj.getShareid().length()>0 && obj.getImageid()!=null && obj.getImageid().length()>0)
            url = String.format(shareName[mDomain]+"sharing.php?imgID=%s&shareID=%s&j=%s", obj.getImageid(), obj.getShareid(), "");
        else {

            String desc = "";
            String tel = "";
            String info = "";
            String gps = "";
            String imageUrl = "";
            String event = "";
            String eventId = "";
            String bigurl = "";
            String relLink = "";

            if (obj.getDesc() != null)
                desc = obj.getDesc();
            if (obj.getTel() != null)
                tel = obj.getTel();
            if (obj.getInfo() != null)
                info = obj.getInfo();
            if (obj.getGpsLat() != null && obj.getGpsLong() != null)
                gps = obj.getGpsLat() + ":" + obj.getGpsLong();
            if (obj.getUrl() != null) {
                imageUrl = obj.getUrl();
            }
            if (obj.getEvent() != null) {
                event = obj.getEvent();
            }
            if (obj.getEventId() != null) {
                eventId = obj.getEventId();
            }
            if (obj.getBigurl() != null) {
                bigurl = obj.getBigurl();
            }
            if (obj.getRelLink() != null) {
                relLink = obj.getRelLink();
            }

            Gson json = new GsonBuilder().disableHtmlEscaping().create();
            // Values pass through Gson's toJson, so quotes and line breaks in the fields are
            // escaped, and HTML escaping is off so characters such as '<' stay literal.
            String content = "{\"desc\":" + json.toJson(desc) +
                    ",\"tel\":" + json.toJson(tel) +
                    ",\"info\":" + json.toJson(info) +
                    ",\"gps\":" + json.toJson(gps) +
                    ",\"url\":" + json.toJson(imageUrl) +
                    ",\"event\":" + json.toJson(event) +
                    ",\"eventId\":" + json.toJson(eventId) +
                    ",\"bigurl\":" + json.toJson(bigurl) +
                    ",\"relLink\":" + json.toJson(0 + ":" + relLink) +
                    "}";
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            url = String.format(shareName[0]+"sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(contentBytes, Base64.NO_WRAP));
        }

        return url;
    }

    /**
     * Get the share list of a user.
     * @param after pagination parameter, sent empty when null
     * @param limit maximum number of records to fetch, sent empty when null
     * @param targetUserId if not null indicate use the userId to fetch the share list, otherwise fetch own list with default user
     * @return Share list data
     * @throws IOException operation error
     */
    @RequiresPermission("android.permission.INTERNET")
    public SharedObject getShareList(Integer after, Integer limit, String targetUserId) throws IOException {
        if(!checkNetworkPermission())
            throw new NullPointerException("Permission not granted");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if(mUserId == null || mUserId == -1)
            throw new IOException("Please authenticate before retrieving like data");

        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get Share List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        CustomHttpURLConnection mConn = null;
        SharedObject sharedObject;
        try{

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            param.put("token", mUserRecord.getToken());
            param.put("userIdTarget", targetUserId!=null?targetUserId:mUserRecord.getUserId()); // target User
            param.put("limit", limit != null ? String.valueOf(limit) : "");
            param.put("after", after != null ? String.valueOf(after) : "");
            // Locale is fixed to "zh_TW" for this request instead of the detected locale.
            param.put("locale", "zh_TW");
            param.put("sdk_version", "android_" + CyPhy.getVersion());

            mConn = new CustomHttpURLConnection(domainName[mDomain]+"my/images", "POST");
            mConn.addParams(param);
            mConn.establish();

            int code = mConn.getResponseCode();
            if(code == 200) {
                String json = mConn.getResponse();
                sharedObject = new Gson().fromJson(json, SharedObject.class);
                if(!sharedObject.isValid()) {
                    // sharedObject.code is the server's own status from the body, not the HTTP code, which
                    // was 200 here.
                    throw new IOException("Get Share list fail, response code = " + sharedObject.code);
                }
            } else if(code == 502 || code == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("Server Error Code = " + code);
            }
        } catch (IOException e) {
            if(mConn!=null) mConn.release();
            mConn = null;
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Share List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            throw e;
        } finally {
            if(mConn!=null) mConn.release();
        }
        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Share List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        return sharedObject;
    }

    /**
     * Get the id of current logged user
     * @return userId of the first user record in the database, or null if there is none or it cannot be read
     */
    public String getUserId() {
        // Returns null instead of throwing when the database is not set up or the read fails.
        if(CyPhyDatabaseHandler.getInstance() == null) return null;

        try {
            List<UserRecord> mList = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext);

            // Takes the first stored user record, which is the one the other methods sign requests
            // with.
            if (mList != null && mList.size() > 0)
                return mList.get(0).getUserId();
            else return null;

        } catch (Exception e) {
            return null;
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    public RecommendObject imageSearchByFavour(
            String lim, String off, String aft, String mSearch, String mTags, String mLoc,
            Double mLat, Double mLong,Double mDist,String opt,  String mRerank)  throws IOException {
        if(!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678",mContext,mUserId);
        // Same request as imageSearchByTime except sortBy "like"; no stored user ends in the
        // IOException at the bottom.
        if(mUserId!=null&&mUserId!=-1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Start Get Image Search by Favour Tag#" + mTags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> parmMap = new HashMap<>();
                // Null or empty limit, offset and after default to "0", unlike other calls, which
                // send empty strings.
                parmMap.put("limit", (lim!=null&&lim.length()>0)?lim:"0");
                parmMap.put("offset", (off!=null&&off.length()>0)?off:"0");
                parmMap.put("after", (aft!=null&&aft.length()>0)?aft:"0");
                parmMap.put("userId", mUserRecord.getUserId());
                parmMap.put("token", mUserRecord.getToken());
                parmMap.put("searchText",(mSearch!=null? mSearch : ""));
                parmMap.put("location", (mLoc!=null? mLoc : ""));
                parmMap.put("sdk_version", "android_" + getVersion());
                // Same coordinate limits as getRecommendList, but the distance goes under
                // "distance" rather than "dist".
                if(mLat!=null&&mLat>=-85.05115&&mLat<=85.05115){
                    parmMap.put("lat",String.valueOf(mLat));
                }
                if(mLong!=null&&mLong>=-180&&mLong<=180){
                    parmMap.put("long",String.valueOf(mLong));
                }
                if(mDist!=null&&mDist>=0){
                    parmMap.put("distance",String.valueOf(mDist));
                }
                // Null tags, option and filter are sent as empty strings.
                parmMap.put("tags", mTags != null ? mTags : "");
                parmMap.put("option",opt == null ? "" : opt);
                parmMap.put("filter", mRerank != null ? mRerank : "");
                parmMap.put("sortBy","like");
                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/search", "POST");
                conn.addParams(parmMap);
                conn.establish();
                int httpCode = conn.getResponseCode();
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();
                    RecommendResponseObject responseObject = (new Gson()).fromJson(response,RecommendResponseObject.class);
                    if(responseObject.isValid()) {
                        RecommendObject recommendObject = responseObject.toRecommendObject();
                        for (RecommendResponseObject.Img mImg:recommendObject.getImgs()) {
                            mImg.setUrl(Tools.parseUrl(mContext, mImg.getUrl()));
                        }
                        // Released and nulled before returning, so finally does nothing on
                        // success.
                        conn.release();
                        conn = null;
                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Favour Tag#" + mTags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                        }
                        return recommendObject;
                    }else{
                        throw new IOException("Data Retrieved Invalid");
                    }
                }else if (httpCode == 502 || httpCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + httpCode);
                }
            } catch (IOException e) {
                // The failure path releases and nulls the connection so finally does not release
                // it a second time.
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Favour Tag#" + mTags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw e;
            } finally {
                if (conn != null) {
                    conn.release();
                }
            }
        }else{
            throw new IOException("Please authenticate before retrieving image search data");
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    public RecommendObject imageSearchByTime(
            String lim, String off, String aft, String mSearch, String mTags, String mLoc,
            Double mLat, Double mLong,Double mDist,String opt,  String mRerank)  throws IOException {
        if(!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678",mContext,mUserId);
        if(mUserId!=null&&mUserId!=-1){
            if(Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Start Get Image Search by Time Tag#"+mTags+" List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            CustomHttpURLConnection conn = null;
            try{
                HashMap<String,String> parmMap = new HashMap<>();
                parmMap.put("limit",(lim!=null&&lim.length()>0)?lim:"0");
                parmMap.put("offset", (off!=null&&off.length()>0)?off:"0");
                parmMap.put("after",(aft!=null&&aft.length()>0)?aft:"0");
                parmMap.put("userId", mUserRecord.getUserId());
                parmMap.put("token", mUserRecord.getToken());
                parmMap.put("searchText",(mSearch!=null? mSearch : ""));
                parmMap.put("location", (mLoc!=null? mLoc : ""));
                parmMap.put("sdk_version", "android_" + getVersion());
                if(mLat!=null&&mLat>=-85.05115&&mLat<=85.05115){
                    parmMap.put("lat",String.valueOf(mLat));
                }
                if(mLong!=null&&mLong>=-180&&mLong<=180){
                    parmMap.put("long",String.valueOf(mLong));
                }
                if(mDist!=null&&mDist>=0){
                    parmMap.put("distance",String.valueOf(mDist));
                }
                parmMap.put("tags", mTags!=null ? mTags:"");
                parmMap.put("option",opt == null ? "" : opt);
                parmMap.put("filter", mRerank != null ? mRerank : "");
                // sortBy "time" is the only difference from imageSearchByFavour.
                parmMap.put("sortBy","time");
                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/search","POST");
                conn.addParams(parmMap);
                conn.establish();
                int httpCode = conn.getResponseCode();
                if(httpCode == HttpURLConnection.HTTP_OK){
                    String response = conn.getResponse();
                    RecommendResponseObject responseObject = (new Gson()).fromJson(response,RecommendResponseObject.class);
                    if(responseObject.isValid()){
                        RecommendObject recommendObject = responseObject.toRecommendObject();
                        for (RecommendResponseObject.Img mImg:recommendObject.getImgs()) {
                            mImg.setUrl(Tools.parseUrl(mContext,mImg.getUrl()));
                        }
                        conn.release();
                        conn = null;
                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Time Tag#"+mTags+" List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                        }
                        return recommendObject;
                    }else{
                        throw new IOException("Data Retrieved Invalid");
                    }
                }else if(httpCode == 502||httpCode == 404){
                    throw new IOException("404/502 Error");
                }else{
                    throw new IOException("Server Error Code = " + httpCode);
                }
            }catch(IOException e){
                if(conn!=null){
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Time Tag#"+mTags+" List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw e;
            }finally {
                if(conn!=null){
                    conn.release();
                }
            }
        }else{
            throw new IOException("Please authenticate before retrieving image search data");
        }
    }

    /**
     *
     * @param mContext the activity context
     * @param mEmail the account email address
     * @param mPassword the account password
     * @return true if the server reports that sharing is enabled for the account
     */
    @RequiresPermission("android.permission.INTERNET")
    public boolean isSharePermissionAvailable(
            Context mContext , String mEmail , String mPassword )
            throws IOException, JSONException, PackageManager.NameNotFoundException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Check Share Permission Task - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        TelephonyManager mTelephonyManager = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // deviceType is "4" for a device without a phone radio and "2" otherwise.
        int phoneType = mTelephonyManager.getPhoneType();
        String deviceType = "2";
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            deviceType = "4";
        }
        String deviceOS = Build.VERSION.RELEASE;
        String appVer = "-1";
        try {
            // the version is read from the SDK's stored context, not the one passed in
            appVer = CyPhy.mContext == null ? "-1" : String.valueOf(CyPhy.mContext.getPackageManager().getPackageInfo(CyPhy.mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw e;
        }
        // appId comes from the context argument, while appVer above comes from the stored SDK
        // context.
        String appId = mContext.getPackageName();
        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> parmMap = new HashMap<>();
            parmMap.put("email", mEmail);
            parmMap.put("password", mPassword);
            parmMap.put("locale", locale);
            parmMap.put("deviceType", deviceType);
            parmMap.put("deviceOS", deviceOS);
            parmMap.put("appId", appId);
            parmMap.put("appVer", appVer);
            parmMap.put("sdk_version", "android_" + getVersion());
            // Logs on at the cloud host's "cms/logonapi" with the given email and password plus
            // device details.
            conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/logonapi", "POST");
            conn.addParams(parmMap);
            conn.establish();
            int responseCode = conn.getResponseCode();
            // Every non-200 status, including 404 and 502, is reported with its number.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server Error Code = " + responseCode);
            }
            String response = conn.getResponse();
            JSONObject mJSONObject = new JSONObject(response);
            // True only when the reply has "enableShare" equal to the string "1"; a missing key
            // gives false, not an error.
            return mJSONObject.has("enableShare") && mJSONObject.getString("enableShare").equals("1");
        } catch (JSONException | IOException e) {
            if (conn != null) {
                conn.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Check Share Permission Task - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        }
    }

    /**
     * Scans the running processes for one named after this package with foreground importance. A
     * null process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void OnDragAction(){
        /*
         * Called on a drag motion. Only handled while the app is in the foreground;
         * reports the current Wi-Fi multicast media, or the current beacon / eddystone in beacon mode.
         */
        if(!isAppOnForeground(mContext)){
            //App in background
            return;
        }

        // In Wi-Fi mode a shake builds a DraggedMedia from the JSON file of the last multicast, if
        // one is still held. In beacon mode it hands over the held beacon and Eddystone instead.
        if(!isBeaconMode){
            if (mMulticastFilePath != null && mMulticastFilePath.length() > 0) {
                try {
                    // A JSON syntax error while reading the file drops this shake without any
                    // callback.
                    LogMedia logMedia = LogMedia.initWithFileName(mMulticastFilePath);
                    if (logMedia != null) {
                        DraggedMedia draggedMedia = new DraggedMedia();
                        draggedMedia.setFilePath(mMulticastFilePath);
                        draggedMedia.mediaType = "Wifi";
                        draggedMedia.mediaDel = logMedia.getDel();
                        draggedMedia.mediaDesc = logMedia.getDesc();
                        draggedMedia.mediaEvent = logMedia.getEvent();
                        draggedMedia.mediaEventId = logMedia.getEventId();
                        draggedMedia.mediaEventType = logMedia.getEventType();
                        draggedMedia.mediaGPSLat = logMedia.getGPSLat();
                        draggedMedia.mediaGPSLong = logMedia.getGPSLong();
                        draggedMedia.setHash(logMedia.getHash());
                        draggedMedia.mediaInfoEmail = logMedia.getInfoEmail();
                        draggedMedia.mediaInfoLink = logMedia.getInfoLink();
                        draggedMedia.mediaInfoSMS = logMedia.getInfoSMS();
                        draggedMedia.mediaLoc = logMedia.getLoc();
                        draggedMedia.mediaPreviewLargeImagePath = logMedia.getPreviewImagePath();
                        // The small preview path is the JSON file path with ".json" removed; e.g.
                        // "/x/a.json" becomes "/x/a".
                        draggedMedia.mediaPreviewImagePath = mMulticastFilePath.replace(".json","");
                        draggedMedia.mediaShMode = logMedia.getShMode();
                        draggedMedia.mediaTag = logMedia.getTag();
                        draggedMedia.mediaTelNo = logMedia.getTelNo();
                        // The media URL goes through Tools.parseUrl with the stored context, like
                        // other URLs handed to the app.
                        draggedMedia.mediaURL = Tools.parseUrl(mContext,logMedia.getURL());
                        draggedMedia.mMediaId = logMedia.getMediaId();
                        draggedMedia.mDevice = logMedia.getDevice();
                        draggedMedia.mImageId = logMedia.getImageId();
                        draggedMedia.action = logMedia.getDragAction();
                        draggedMedia.actionTime = logMedia.getDragActionAfterSec();

                        // Date, time, hash, device ID, event ID, user ID
                        String[] data = new String[6];

                        // The date is written as yyyyMMdd and the time as HH:mmZ, both in GMT+8;
                        // e.g. 06:30 UTC gives "14:30+0800".
                        Calendar calender = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        data[0] = sdf.format(calender.getTime());
                        sdf = new SimpleDateFormat("HH:mmZ");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        data[1] = sdf.format(calender.getTime());
                        data[2] = draggedMedia.mediaHash;
                        data[3] = draggedMedia.mDevice;
                        data[4] = draggedMedia.mediaEventId;

                        // A missing user or failed lookup leaves data[5] null; the exception is
                        // ignored so the drag is still reported.
                        try {
                            Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
                            UserRecord mUser = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678",mContext,mUserId);
                            data[5] = mUser.getUserId();
                        } catch (Exception e) {

                        }

                        // Wi-Fi drags are reported regardless of isDragEnabled; only the beacon
                        // branch below checks it.
                        if (mCallback != null) {
                            mCallback.CyPhyWifiDrag(draggedMedia);
                        }
                    }
                } catch (JsonSyntaxException jException) {
                    //cannot parse response
                }
            }
        }else{
            // The beacon and Eddystone are checked separately, so one shake can report both.
            if(mCallback != null && mBeacon!=null && isDragEnabled){
                mCallback.CyPhyBeaconDrag(mBeacon);
            }
            if(mCallback != null && mEddystone!=null && isDragEnabled){
                mCallback.CyPhyEddystoneDrag(mEddystone);
            }
        }
    }

    @Override
    public void onStateChanged(int state) {
        // RECEIVING (100) is reported for every multicast datagram that arrives
        if (state == CPMulticastDetector.RECEIVING) {

            if(mHandler == null){
                mHandler = new Handler();
            }
            // Each datagram cancels the pending clean-up and reposts it, so the multicast path
            // expires 30 seconds after the last datagram.
            mHandler.removeCallbacks(cleanCPMulticast);
            // Reads the detector's current file path; without a detector the path becomes null.
            mMulticastFilePath = CPMulticastDetector.getInstance("CyPhySDK") == null ? null : CPMulticastDetector.getInstance("CyPhySDK").getShowingFilePath();

            // Signals readiness with id 0 and false only in Wi-Fi mode with drag enabled.
            if (mCallback != null && !isBeaconMode && isDragEnabled) {
                mCallback.CyPhyReadyToDrag(0, false);
            }

            // No timer is posted when there is no file on show, since there is nothing to expire.
            if (mMulticastFilePath != null) {
                mHandler.postDelayed(cleanCPMulticast, 30000);
            }

        }
    }

    @Override
    public void readyToDragEddystoneId(ScannedEddystone eddystone) {
        if(mHandler == null){
            mHandler = new Handler();
        }
        // Each report cancels the pending clean-up and replaces the held Eddystone, so it expires
        // 30 seconds after the latest report.
        mHandler.removeCallbacks(cleanCPEddystone);
        mEddystone = eddystone;
        // Readiness is signalled with id 1 and false only in beacon mode with drag enabled.
        if(mCallback != null && isBeaconMode && isDragEnabled){
            mCallback.CyPhyReadyToDrag(1,false);
        }
        if (mEddystone != null) {
            mHandler.postDelayed(cleanCPEddystone, 30000);
        }
    }

    @Override
    public void readyToBeaconDrag() {

    }


    public void pauseDrag() throws IOException{
        if(Constants.DEBUG){
            Log.d(Constants.CYPHY_TAG, "Pause Drag Functions");
        }
        // Unregisters the Bluetooth receiver, stops drag motion, multicast and beacon scanning,
        // then forgets the multicast path. Unlike release, the components stay set up.
        if(mContext!=null && mReceiver!=null){
            mContext.unregisterReceiver(mReceiver);
        }
        if (DragMotionManager.getInstance("CyPhySDK")!=null) {
            DragMotionManager.getInstance("CyPhySDK").stopDragMotionMonitoring();
        }
        if(CPMulticastDetector.getInstance("CyPhySDK") !=null){
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }
        if(CPMultiBeaconDetector.getInstance("CyPhySDK") !=null){
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }
        mMulticastFilePath = null;
    }

    public void pauseScanPushBLE() throws IOException {
        // Stops only beacon scanning, leaving drag motion, Wi-Fi and the receiver running.
        if(CPMultiBeaconDetector.getInstance("CyPhySDK") !=null){
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }
    }

    public void pauseWifiMulticast() {
        if(CPMulticastDetector.getInstance("CyPhySDK") !=null){
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }
    }

    @Override
    public void readyToDragBeaconId(ScannedBeacon beacon) {
        if (CyPhy.mHandler == null)
            CyPhy.mHandler = new Handler();

        // iBeacon counterpart of readyToDragEddystoneId, with the same 30-second clean-up and id 1
        // readiness signal.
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
        // Push events need a listener, a non-empty list and push enabled; otherwise the list is
        // dropped without a callback.
        if ((CyPhy.mCallback != null) && (eddystoneList != null) && (eddystoneList.size() > 0) && (CyPhy.isPushEnabled)) {
            Set<CyPhyDat> result = new HashSet<CyPhyDat>();

            for (ScannedEddystone sb : eddystoneList) {
                try {
                    // Loads the push content for each Eddystone and builds a push record keyed by
                    // its lower-cased id, the event id and the media id, stamped with the current
                    // time.
                    CyPhyDat dat = ScannedEddystone.getPushContent(CyPhy.mContext, sb);

                    MediaPushRecord record = new MediaPushRecord();
                    record.setBeaconId(dat.physicalContent_es.id.toLowerCase());
                    record.setEventId(dat.mediaContent.mediaEventId);
                    record.setImgId(dat.mediaContent.mMediaId);
                    record.setLastPushTime(new Date().getTime());
                    record.setDatDetail(dat.toString());
                    record.setPackageName(CyPhy.mContext.getPackageName());

                    Long repushTime;
                    try {
                        // Repush interval, daily limit and break time come from the push content
                        // as strings; unparsable values become null and reach the database check
                        // as null.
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
                        // Break time is converted from seconds to milliseconds; e.g. "30" becomes
                        // 30000.
                        breakTime = breakTime * 1000;
                    } catch (Exception e) {
                        breakTime = null;
                    }

                    // The database decides whether this push is allowed under those limits.
                    // Allowed pushes are added to the result and recorded at once, so the next
                    // check already sees them.
                    if (CyPhyDatabaseHandler.getInstance().isBeaconPushRecordValid(CyPhy.mContext, record, repushTime, repushCount, breakTime)) {
                        result.add(dat);
                        CyPhyDatabaseHandler.getInstance().insertBeaconPushRecord(CyPhy.mContext, record);
                    }

                } catch (Exception e1) {
                }
            }

            // The listener is called even when every entry was filtered out or failed, receiving
            // an empty set with the current scanning mode.
            CyPhy.mCallback.CyPhyBeaconPush(result, CyPhy.mConfig.mBeaconScanningConfig.getScanningMode());
        }
    }

    @Override
    public void readyToPushBeaconId(Collection<ScannedBeacon> beaconList) {
        // Same filtering and recording as the Eddystone variant, keyed by the lower-cased iBeacon
        // id.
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
            // Results are a HashSet, so entries equal under CyPhyDat's equals are reported once.
            CyPhy.mCallback.CyPhyBeaconPush(result, CyPhy.mConfig.mBeaconScanningConfig.getScanningMode());
        }
    }

    public void refreshAllBeaconMediaContent() {
        // Asks the beacon detector to drop all its stored records; nothing happens when the
        // detector does not exist.
        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            CPMultiBeaconDetector.getInstance("CyPhySDK").removeAllRecords();
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    public boolean refreshProjectBeaconList(final Context context) throws PackageManager.NameNotFoundException, IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Returns false without any request while isSelf is false.
        if (!isSelf) {
            return false;
        }
        String id = "a@12345678";

        ApplicationInfo appInfo;

        appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        if (appInfo == null) throw new IOException("Context Application Info not found");

        // The same manifest key as auth; a missing key is rejected as IOException before any
        // request.
        String key = appInfo.metaData.getString("com.cyphy.sdk.key", "-1");
        if (key.equals("-1")) throw new IOException("CyPhy SDK key not found/invalid");

        // A stored out-push record, if any, supplies the last sync time; otherwise a fresh record
        // for this package is used and later saved.
        Long mOutPushId = CyPhyDatabaseHandler.getInstance().isOutPushRecordExist(id, CyPhy.mContext);
        // Before the first record is stored, a new one for this package keeps the sync time.
        OutPushRecord mOutPushRecord = new OutPushRecord();
        mOutPushRecord.setPackageName(CyPhy.mContext.getPackageName());
        if (mOutPushId != null && mOutPushId != -1) {
            mOutPushRecord = CyPhyDatabaseHandler.getInstance().getOutPushRecordById(id, CyPhy.mContext, mOutPushId);
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Refresh Project Beacon List process - "
                    + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        CustomHttpURLConnection conn = null;
        String lastUpdateDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {

            HashMap<String, String> param = new HashMap<String, String>();
            if (key != null && !key.equals("-1")) param.put("key", key);
            boolean hasStoredList = false, hasUpdateTime = false;
            // Stored beacons are indexed by beacon id, so server entries can replace them and
            // removals can drop them by id.
            final List<ProjectBeacon> lastRecord = CyPhyDatabaseHandler.getInstance().getAllProjectBeaconDetail(CyPhy.mContext);
            final HashMap<String, ProjectBeacon> id2RecordMap = new HashMap<String, ProjectBeacon>();
            for (ProjectBeacon tmpLastRecord : lastRecord) {
                id2RecordMap.put(tmpLastRecord.getBeaconId(), tmpLastRecord);
            }
            if (lastRecord != null && lastRecord.size() > 0) {
                hasStoredList = true;
            }
            if (mOutPushRecord != null && mOutPushRecord.getLastUpdateTime() != null && mOutPushRecord.getLastUpdateTime() > 0) {
                hasUpdateTime = true;
            }
            param.put("sdk_version", "android_" + getVersion());
            // An incremental request sends the last update day as yyyy-MM-dd only when both a
            // stored list and a sync time exist; otherwise "datetime" is sent empty.
            if (hasUpdateTime && hasStoredList) {
                lastUpdateDate = sdf.format(new Date(mOutPushRecord.getLastUpdateTime()));
                param.put("datetime", lastUpdateDate);
            } else {
                param.put("datetime", "");
            }


            // A GET to the cloud host's beacon list script with the parameters handed to the
            // constructor.
            conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/api/getIbeaconBySdkKey.php", "GET",
                    param);
            conn.establish();
            final int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case 200:
                    final Gson mGson = new Gson();
                    final String response = conn.getResponse();
                    final ProjectBeaconData projectBeaconData = (new Gson()).fromJson(response, ProjectBeaconData.class);
                    // Body code "0" is success. Code "404" in the body means the project has no
                    // beacons, and any other code returns false.
                    if (projectBeaconData.code.equals("0")) {
                        conn.release();
                        boolean isRealTimeUpdate = false;
                        // The new sync time is parsed from the first device's dataTime. If there
                        // is none or it cannot be parsed, the first stored beacon's update time is
                        // used instead.
                        if (projectBeaconData.device != null && projectBeaconData.device.size() > 0) {
                            try {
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
                                    // One stored record per beacon id, holding the whole item as
                                    // JSON. An id already stored keeps its existing database row
                                    // id.
                                    for (String bid : item.getBeaconId()) {

                                        ProjectBeacon newRecord = new ProjectBeacon();
                                        newRecord.setBeaconId(bid);
                                        newRecord.setDetail(mGson.toJson(item));
                                        newRecord.setPackageName(CyPhy.mContext.getPackageName());
                                        newRecord.setLastUpdateTime((new Date()).getTime());


                                        if (id2RecordMap.containsKey(bid)) {
                                            newRecord.setId(id2RecordMap.get(bid).getId());
                                        }
                                        id2RecordMap.put(bid, newRecord);
                                    }
                                }
                            }
                        }
                        // Removals are applied only for an incremental sync, when both a stored
                        // list and a sync time existed.
                        if (hasStoredList && hasUpdateTime && (projectBeaconData.removedDevice != null && projectBeaconData.removedDevice.size() > 0)) {
                            for (ProjectBeaconData.RemovedBeacon removedItem : projectBeaconData.removedDevice) {
                                id2RecordMap.remove(removedItem.ibeaconId);
                            }
                        }
                        // Rebuilds the in-memory list by decoding each merged record's stored
                        // JSON, so it holds the stored beacons updated by the server's answer.
                        projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();
                        for (ProjectBeacon pb : id2RecordMap.values()) {
                            projectBeaconList.add(mGson.fromJson(pb.getDetail(), ProjectBeaconData.ProjectBeacon.class));
                        }
                        // Saves the sync time and the merged records, then hands the list to the
                        // beacon detector, which must exist at this point.
                        CyPhyDatabaseHandler.getInstance().insertOutPushRecord(id, CyPhy.mContext, mOutPushRecord);
                        CyPhyDatabaseHandler.getInstance().saveSpecificProjectBeaconDetail(id, CyPhy.mContext, id2RecordMap.values());
                        CPMultiBeaconDetector.getInstance("CyPhySDK").setProjectBeaconList(projectBeaconList);
                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Refresh Project Beacon List process - "
                                    + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                        }
                        return true;
                    } else {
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
                    // Any status other than 200, 404 or 502 is reported as an invalid SDK key.
                    throw new IOException("SDK Key Invalid Error");
            }

        } catch (IOException e) {
            // The success and body-code paths released the connection already; here it is released
            // for failures thrown after establish.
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
        // Asks the beacon detector to drop the records for one uuid; nothing happens when the
        // detector does not exist.
        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            CPMultiBeaconDetector.getInstance("CyPhySDK").removeDedicatedRecords(uuid);
        }
    }

    public void release() throws IOException {
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Release CyPhySDK resources & functions");
        }

        // Tears down in order: the Bluetooth receiver, then drag motion, multicast and beacon
        // detection, each stopped and then released.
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

        // After this getInstance returns null until initSDK runs again.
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
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", CyPhy.mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", CyPhy.mContext, mUserId);
        if ((mUserId == null) || (mUserId == -1)) {
            throw new IOException("Please initialize before setting profile avatar");
        }
        try {
            // Multipart upload: the file goes under "filedata", and the user id, locale, token and
            // version go as form fields.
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
                    // The body must hold string "code" and "errMsg" values; a code other than "0"
                    // is thrown with the server's message.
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
            // finally releases the connection on every path, including success.
            if (conn != null) {
                conn.release();
            }
        }
    }

    /**
     * Updates the profile information of the current user
     * such as name, mobile no, organization name and other information
     *
     * @param username            Username
     * @param mobileNo            Mobile No
     * @param mobileCountryPrefix Mobile Country Prefix
     * @param organization        Organization
     * @param title               Title
     * @param website             Website url
     * @param email               email address
     * @param tags                tags
     * @return true if success
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public boolean setProfileInfo(String username, String mobileNo, String mobileCountryPrefix, String organization,
                                  String title,
                                  String website, String email, String tags) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please initialize before setting profile info");
        }

        if (Constants.DEBUG)
            Log.d(Constants.CYPHY_TAG, "Start Set Profile Info process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));


        int responseCode;
        CustomHttpURLConnection customHttpClient = null;

        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("userId", mUserRecord.getUserId());
            // The locale value is sent under both "location" and "locale".
            data.put("location", locale);
            data.put("token", mUserRecord.getToken());
            data.put("username", username);
            data.put("mobileNo", mobileNo);
            data.put("mobileNoCtry", mobileCountryPrefix);
            data.put("organization", organization);
            data.put("title", title);
            data.put("website", website);
            data.put("email", email);
            data.put("tags", tags);
            data.put("locale", locale);
            data.put("sdk_version", "android_" + getVersion());

            customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "profile/modify", "POST");
            customHttpClient.addParams(data);
            customHttpClient.establish();
            responseCode = customHttpClient.getResponseCode();

            if (responseCode == 200) {
                String response = customHttpClient.getResponse();
                JsonObject jObj = new JsonParser().parse(response).getAsJsonObject();
                String code = jObj.get("code").getAsString();
                String errMsg = jObj.get("errMsg").getAsString();

                // Body code "0" is success; any other code is thrown with the server's errMsg.
                if (code.equals("0")) {
                    if (Constants.DEBUG)
                        Log.d(Constants.CYPHY_TAG, "Complete Set Profile Info process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    customHttpClient.release();
                    return true;
                } else
                    throw new IOException(errMsg);
            } else if (responseCode == 502 || responseCode == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("Server Error Code = " + responseCode);
            }

        } catch (IOException ex) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Set Profile Info process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        }
    }

    /**
     * Shares a media
     *
     * @param dat     data contain media content
     * @param comment Comment on the media
     * @return true if the server accepted the share, false otherwise
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public boolean shareMedia(CyPhyDat dat, String comment) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        // Rejects null data or missing media content before checking for a stored user.
        if (dat == null || dat.mediaContent == null) {
            throw new IOException("Input data invalid");
        }

        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please initialize before sharing media");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        int responseCode;
        CustomHttpURLConnection customHttpClient = null;

        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("userId", mUserRecord.getUserId());
            data.put("token", mUserRecord.getToken());
            // Every text field is sent, empty when null or empty, so the server always receives
            // the same key set; step and domain are both "1".
            data.put("step", "1");
            data.put("hash", (dat.mediaContent.mediaHash != null && dat.mediaContent.mediaHash.length() > 0) ? dat.mediaContent.mediaHash : "");
            data.put("event", (dat.mediaContent.mediaEvent != null && dat.mediaContent.mediaEvent.length() > 0) ? dat.mediaContent.mediaEvent : "");
            data.put("tags", (dat.mediaContent.mediaTag != null && dat.mediaContent.mediaTag.length() > 0) ? dat.mediaContent.mediaTag : "");
            data.put("tagsUser", "");

            data.put("loc", (dat.mediaContent.mediaLoc != null && dat.mediaContent.mediaLoc.length() > 0) ? dat.mediaContent.mediaLoc : "");
            data.put("tel", (dat.mediaContent.mediaTelNo != null && dat.mediaContent.mediaTelNo.length() > 0) ? dat.mediaContent.mediaTelNo : "");
            data.put("sms", (dat.mediaContent.mediaInfoSMS != null && dat.mediaContent.mediaInfoSMS.length() > 0) ? dat.mediaContent.mediaInfoSMS : "");

            // info uses the same precedence as the share links: email as "mailto:", then the link,
            // then SMS as "sms:".
            String info = "";
            if (dat.mediaContent.mediaInfoEmail != null && dat.mediaContent.mediaInfoEmail.length() > 0) {
                info = "mailto:" + dat.mediaContent.mediaInfoEmail;
            } else if (dat.mediaContent.mediaInfoLink != null && dat.mediaContent.mediaInfoLink.length() > 0) {
                info = dat.mediaContent.mediaInfoLink;
            } else if (dat.mediaContent.mediaInfoSMS != null && dat.mediaContent.mediaInfoSMS.length() > 0) {
                info = "sms:" + dat.mediaContent.mediaInfoSMS;
            }

            data.put("info", info);
            // A non-empty URL is sent with a quoted zero prefix; e.g. URL x is sent as the text
            // "0":x with the quotes included.
            data.put("relLink", (dat.mediaContent.mediaURL != null && dat.mediaContent.mediaURL.length() > 0) ? "\"0\":" + dat.mediaContent.mediaURL : "");
            data.put("restrictLocation", "");

            data.put("desc", (dat.mediaContent.mediaDesc != null && dat.mediaContent.mediaDesc.length() > 0) ? dat.mediaContent.mediaDesc : "");
            data.put("eventId", (dat.mediaContent.mediaEventId != null && dat.mediaContent.mediaEventId.length() > 0) ? dat.mediaContent.mediaEventId : "");
            data.put("eventType", (dat.mediaContent.mediaEventType != null && dat.mediaContent.mediaEventType.length() > 0) ? dat.mediaContent.mediaEventType : "");
            data.put("shMode", (dat.mediaContent.mediaShMode != null && dat.mediaContent.mediaShMode.length() > 0) ? dat.mediaContent.mediaShMode : "");

            data.put("gpsLat", (dat.mediaContent.mediaGPSLat != null && dat.mediaContent.mediaGPSLat.length() > 0) ? dat.mediaContent.mediaGPSLat : "");
            data.put("gpsLong", (dat.mediaContent.mediaGPSLong != null && dat.mediaContent.mediaGPSLong.length() > 0) ? dat.mediaContent.mediaGPSLong : "");

            data.put("domain", "1");
            data.put("comment", comment == null ? "" : comment);
            data.put("shOther", "");
            data.put("locale", locale);
            // The destination goes under "dist" here but under "destination" in the DraggedMedia
            // overload.
            data.put("dist", (dat.mediaContent.mDestination != null) ? dat.mediaContent.mDestination : "");
            data.put("deviceId", dat.mediaContent.mDevice);
            data.put("sdk_version", "android_" + getVersion());

            customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "image/upload", "POST");
            customHttpClient.addParams(data);
            customHttpClient.establish();
            responseCode = customHttpClient.getResponseCode();

            if (responseCode == 200) {
                String retData = customHttpClient.getResponse();
                customHttpClient.release();
                // Success is a text match on the string code "0"; any other 200 body returns false
                // instead of throwing.
                if (retData.contains("\"code\":\"0\"")) {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    return true;
                } else {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    return false;
                }
            } else if (responseCode == 502 || responseCode == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("Server Error Code = " + responseCode);
            }

        } catch (IOException ex) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        }
    }

    /**
     * Shares a dragged media
     *
     * @param dat     dragged media
     * @param comment Comment on the media
     * @return true if the server accepted the share, false otherwise
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public boolean shareMedia(DraggedMedia dat, String comment) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        // Same form as the CyPhyDat overload, reading the fields straight from the DraggedMedia.
        if (dat == null) {
            throw new IOException("Input data invalid");
        }

        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please initialize before sharing media");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        int responseCode;
        CustomHttpURLConnection customHttpClient = null;

        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("userId", mUserRecord.getUserId());
            data.put("token", mUserRecord.getToken());
            data.put("step", "1");
            data.put("hash", (dat.mediaHash != null && dat.mediaHash.length() > 0) ? dat.mediaHash : "");
            data.put("event", (dat.mediaEvent != null && dat.mediaEvent.length() > 0) ? dat.mediaEvent : "");
            data.put("tags", (dat.mediaTag != null && dat.mediaTag.length() > 0) ? dat.mediaTag : "");
            data.put("tagsUser", "");

            data.put("loc", (dat.mediaLoc != null && dat.mediaLoc.length() > 0) ? dat.mediaLoc : "");
            data.put("tel", (dat.mediaTelNo != null && dat.mediaTelNo.length() > 0) ? dat.mediaTelNo : "");
            data.put("sms", (dat.mediaInfoSMS != null && dat.mediaInfoSMS.length() > 0) ? dat.mediaInfoSMS : "");

            String info = "";
            if (dat.mediaInfoEmail != null && dat.mediaInfoEmail.length() > 0) {
                info = "mailto:" + dat.mediaInfoEmail;
            } else if (dat.mediaInfoLink != null && dat.mediaInfoLink.length() > 0) {
                info = dat.mediaInfoLink;
            } else if (dat.mediaInfoSMS != null && dat.mediaInfoSMS.length() > 0) {
                info = "sms:" + dat.mediaInfoSMS;
            }

            data.put("info", info);
            data.put("relLink", (dat.mediaURL != null && dat.mediaURL.length() > 0) ? "\"0\":" + dat.mediaURL : "");
            data.put("restrictLocation", "");

            data.put("desc", (dat.mediaDesc != null && dat.mediaDesc.length() > 0) ? dat.mediaDesc : "");
            data.put("eventId", (dat.mediaEventId != null && dat.mediaEventId.length() > 0) ? dat.mediaEventId : "");
            data.put("eventType", (dat.mediaEventType != null && dat.mediaEventType.length() > 0) ? dat.mediaEventType : "");
            data.put("shMode", (dat.mediaShMode != null && dat.mediaShMode.length() > 0) ? dat.mediaShMode : "");

            data.put("gpsLat", (dat.mediaGPSLat != null && dat.mediaGPSLat.length() > 0) ? dat.mediaGPSLat : "");
            data.put("gpsLong", (dat.mediaGPSLong != null && dat.mediaGPSLong.length() > 0) ? dat.mediaGPSLong : "");

            data.put("domain", "1");
            data.put("comment", comment == null ? "" : comment);
            data.put("shOther", "");
            data.put("locale", locale);

            data.put("destination", (dat.mDestination != null) ? dat.mDestination : "");
            data.put("deviceId", dat.mDevice);
            data.put("sdk_version", "android_" + getVersion());

            customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "image/upload", "POST");
            customHttpClient.addParams(data);
            customHttpClient.establish();
            responseCode = customHttpClient.getResponseCode();

            if (responseCode == 200) {
                String retData = customHttpClient.getResponse();
                customHttpClient.release();
                if (retData.contains("\"code\":\"0\"")) {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    return true;
                } else {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    return false;
                }
            } else if (responseCode == 502 || responseCode == 404) {
                throw new IOException("404/502 Error");
            } else {
                // Any status other than 200, 404 or 502 is reported as an invalid SDK key.
                throw new IOException("SDK Key Invalid Error");
            }

        } catch (IOException ex) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        }
    }

    /**
     * Retrieves the Recommend User Search List
     *
     * @param searchText the user text input
     * @param after      value sent as the after parameter
     * @param offset     retrieve data with offset index
     * @param limit      limit of list to be retrieved
     * @return the search result
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendUserObject userSearch(String searchText, Integer after, Integer offset, Integer limit) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);

        if (userId == null || userId == -1) {
            throw new IOException("Please authenticate before retrieving recommend user search data");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        Gson gson = new Gson();
        int responseCode;
        CustomHttpURLConnection customHttpClient = null;
        RecommendUserObject userObject;

        try {
            try {
                HashMap<String, String> data = new HashMap<>();
                data.put("userId", mUserRecord.getUserId());
                data.put("token", mUserRecord.getToken());
                data.put("searchText", (searchText != null) ? searchText : "");
                // Null paging values become empty strings through the concatenation.
                data.put("after", ((after != null) ? after : "") + "");
                data.put("offset", ((offset != null) ? offset : "") + "");
                data.put("limit", ((limit != null) ? limit : "") + "");
                data.put("sdk_version", "android_" + getVersion());

                customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "user/search", "POST");
                customHttpClient.addParams(data);
                customHttpClient.establish();
                responseCode = customHttpClient.getResponseCode();

                if (responseCode == 200) {
                    String retData = customHttpClient.getResponse();

                    userObject = gson.fromJson(retData, RecommendUserObject.class);

                    if (!userObject.isValid()) {
                        throw new IOException("Recommend User Search Object not valid");
                    }
                } else if (responseCode == 502 || responseCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (customHttpClient != null) {
                    customHttpClient.release();
                }
                customHttpClient = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Complete Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw ex;
            }
        } catch (Throwable e) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            throw e;
        }

        // Reached only after a valid 200 reply, so the connection is still open and is released
        // here.
        customHttpClient.release();
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return userObject;
    }

    /**
     * Fills in the large preview image path of the given media from the server
     *
     * @param data Dragged Media Object
     * @return the same object with its large preview path set
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public DraggedMedia wifiDataFillInLargePreviewPath(DraggedMedia data) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);

        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving wifi large preview path");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Retrieve Wifi Large Preview Path Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        int responseCode;
        CustomHttpURLConnection customHttpClient = null;

        try {
            try {
                HashMap<String, String> input = new HashMap<>();
                // Only the part of the hash before the first "_" is sent; e.g. "abc_12" sends
                // "abc". A null hash fails with an unchecked exception, which the outer catch
                // rethrows.
                input.put("hash", data.mediaHash.split("_")[0]);
                input.put("sdk_version", "android_" + getVersion());

                customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "image/getbigimage", "POST");
                customHttpClient.addParams(input);
                customHttpClient.establish();
                responseCode = customHttpClient.getResponseCode();

                if (responseCode == 200) {
                    String retData = customHttpClient.getResponse();
                    JsonObject jObject = new JsonParser().parse(retData).getAsJsonObject();
                    // Success needs body code "0" and a "bigurl" key. The path is written into the
                    // passed object, which is also the return value.
                    if (jObject.get("code").getAsString().equals("0") && jObject.has("bigurl")) {
                        data.mediaPreviewLargeImagePath = jObject.get("bigurl").getAsString();
                    } else {
                        throw new IOException("Retrieve Large Preview Path Fail, please check input");
                    }
                } else if (responseCode == 502 || responseCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (customHttpClient != null) {
                    customHttpClient.release();
                }
                customHttpClient = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Complete Retrieve Wifi Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw ex;
            }
        } catch (Throwable e) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            throw e;
        }

        customHttpClient.release();
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Retrieve Wifi Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return data;
    }
	

	/**
	 * Each constant carries a fixed number readable through getValue: invalid 1, unknown 0, valid
	 * 2.
	 */
	public enum AuthenticateStatus {
		InvalidAuthentication(1),
		UnknownAuthenticationStatus(0),
		ValidAuthentication(2);
		private int value;
		
		private AuthenticateStatus(int value) {
			this.value=value;
		}
		
		public int getValue() {
			return value;
		}
	}


	@Override
	public void detectBeacons(Collection<ScannedBeacon> beaconList) {
		// Scanned iBeacons are forwarded unchanged, with no mode or enable flag checks.
		if (mCallback != null)
			mCallback.onReceivedBeacons(beaconList);
	}

	@Override
	public void receivedSpecialBeacon( CyPhyDat beacon) {
		if (mCallback != null)
			mCallback.onReceivedCyPhySpecialBeacon(beacon);
	}

	@Override
	public void cyPhyNavigationBeacon(Collection<NavBeacon> beaconList) {
		if (mCallback != null)
			mCallback.cyPhyNavigationBeacon(beaconList);
	}

	@Override
	public void detectEddystone(Collection<ScannedEddystone> eddystoneList) {
		if (mCallback != null) mCallback.onReceivedEddystone(eddystoneList);
	}

	/**
	 * Fills in the large preview image path of the given beacon data from the server.
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public CyPhyDat beaconDataFillInLargePreviewPath(CyPhyDat data) throws IOException {
		// The stored user must exist; unlike the Wi-Fi variant, no INTERNET permission check is
		// made first.
		Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
		if (mUserId == null || mUserId == -1)
      		throw new IOException("Please authenticate before retrieving wifi large preview path");
        if (Constants.DEBUG)
        	Log.d(Constants.CYPHY_TAG, "Start Retrieve Beacon Large Preview Path Process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        try {
        	HashMap<String, String> param = new HashMap<String, String>();
            // Only the part of the hash before the first "_" is sent, as in the Wi-Fi variant.
            param.put("hash", data.mediaContent.mediaHash.split("_")[0]);
            param.put("sdk_version", "android_" + getVersion());
            conn = new CustomHttpURLConnection(domainName[mDomain] + "image/getbigimage", "POST");
			conn.addParams(param);
			conn.establish();

			int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
    			String response = conn.getResponse();
    			JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();
    			if (jObject.get("code").getAsString().equals("0") && jObject.has("bigurl")) {
	    			data.mediaContent.mediaPreviewLargeImagePath = jObject.get("bigurl").getAsString();
      			} else {
        			throw new IOException("Retrieve Large Preview Path Fail, please check input");
      			}
            } else if (responseCode == 502 || responseCode == 404) {
            	throw new IOException("404/502 Error");
            } else {
            	throw new IOException("Server Error Code = " + responseCode);
            }
        } catch (IOException ex) {
        	if (conn != null) {
        		conn.release();
        	}
        	conn = null;
        	if (Constants.DEBUG)
         		Log.d(Constants.CYPHY_TAG, "Complete Retrieve Beacon Large Preview Path process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
	      	throw ex;
	    } finally {
	        // On success finally releases the connection; after an IOException it is already null
	        // here.
	        if (conn != null) {
      			conn.release();
      			conn = null;
      		}
      	}
    	if (Constants.DEBUG)
     		Log.d(Constants.CYPHY_TAG, "Complete Retrieve Beacon Large Preview Path process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return data;
	}

	/**
	 * Validates the SDK key and app key, using a cached user record while it has not expired.
	 */
	private class Authentication extends AsyncTask<String, Void, Boolean> {
		/**
		 * Push interval from the server, in minutes, used below for the out-push record.
		 */
		private String pushInterval = null;

		@Override
		protected Boolean doInBackground(String... params) {
			Gson mGson = new Gson();
			// Maps the default locale to a short code: zh with HK gives zh_TW, zh with SG gives
			// zh_CN, other zh locales stay as they are, ja gives ja, and everything else en. E.g.
			// "zh_HK" gives "zh_TW" and "fr_FR" gives "en".
			locale = Locale.getDefault().toString();
			if (locale.contains("zh")) {
				if (locale.contains("HK")) locale = "zh_TW";
				else if (locale.contains("SG")) locale = "zh_CN";
			} else if (locale.contains("ja")) locale = "ja";
			else locale = "en";
			try {
				// A cached user record for this package is used while its expiry is still in the
				// future. Scan intervals, project id, folders and the default beacon are restored
				// without a network call, and any exception falls through to the online check.
				UserRecord localRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mContext.getPackageName());
				if (localRecord != null && localRecord.getExpiry() >= System.currentTimeMillis()) {
					mConfig.mBeaconScanningConfig.setServiceRestingInterval(localRecord.getServiceRestIx());
					mConfig.mBeaconScanningConfig.setServiceScanInterval(localRecord.getServiceScanIx());
					mProjectId = localRecord.getProjectId();
					Constants.PATH_DRAG = Constants.PATH_FILES+"drag/"+mProjectId+"/";
					if (!new File(Constants.PATH_DRAG).exists()) new File(Constants.PATH_DRAG).mkdirs();
					Constants.PATH_BATTERY = Constants.PATH_FILES+"battery/"+mProjectId+"/";
					if (!new File(Constants.PATH_BATTERY).exists()) new File(Constants.PATH_BATTERY).mkdirs();
					Type listType = new TypeToken<List<DeviceDetailsObject.Device>>(){}.getType();
					List<DeviceDetailsObject.Device> data = mGson.fromJson(localRecord.getDefaultBeacon(), listType);
					// The cached default beacon is stored as a JSON list of devices; only the
					// first entry is kept.
					defaultBeacon = data != null && data.size() > 0 ? data.get(0) : null;
				   	return true;
				}
			} catch (Exception e) {/* No local data */}

			CustomHttpURLConnection conn = null;
			try {
				HashMap<String, String> param = new HashMap<String, String>();
				if (mContext == null) throw new NullPointerException("Application Context = null");
				// The device UUID is upper-cased with Locale.US, so the result does not depend on
				// the device language.
				String mUniqueId = new DeviceUuidFactory(mContext).getDeviceUuid().toString().toUpperCase(Locale.US);
				param.put("uuid", mUniqueId);
				// Each helper reports failure as "-1", which is thrown as a null context and ends
				// as an invalid authentication.
				String dType = mContext == null ? "-1" : Tools.getDeviceType(mContext);
				if (dType != null && dType.equals("-1")) throw new NullPointerException("Application Context = null");
				String dOs = Build.VERSION.RELEASE;
				String aVer = mContext == null ? "-1" : String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
				if (aVer != null && aVer.equals("-1")) throw new NullPointerException("Application Context = null");
				String dId = mContext == null ? "-1" : Tools.getMacAddress(mContext);
				if (dId != null && dId.equals("-1")) throw new NullPointerException("Application Context = null");
				param.put("locale", locale);
				param.put("location", "hk");
				param.put("deviceType", dType);
				param.put("deviceOS", dOs);
				param.put("appVer", aVer);
				// GPS is added only when Tools returns a position, with index 0 sent as latitude
				// and 1 as longitude.
				String[] gps = mContext == null ? null : Tools.getUserGPS(mContext); 
				if (gps != null) {
					param.put("lat", gps[0]);
					param.put("long", gps[1]);
				}
				String ipAddr = mContext == null ? "-1" : Tools.getUserIPAddress(mContext);
				if (ipAddr != null && ipAddr.equals("-1")) throw new NullPointerException("Application Context = null");
				param.put("ipAddr", ipAddr);
				param.put("deviceId", dId);
				param.put("devToken", "");
				param.put("devTokenOs", "2");
				// params[0] is the SDK key and params[1] the package name, which is sent as both
				// app_key and appID.
				param.put("sdk_key", params[0]);
				param.put("app_key", params[1]);
				param.put("appID", params[1]);
				
				param.put("action", "validate");
				param.put("sdk_version", "android_" + getVersion());
             	conn = new CustomHttpURLConnection(domainName[mDomain] + "my/sdk", "POST");
				conn.addParams(param);
				conn.establish();

				int responseCode = conn.getResponseCode();
				if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Authentication Response code = "+responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response = conn.getResponse();
					AuthenticationData data = new Gson().fromJson(response, AuthenticationData.class);
					// A missing or invalid reply is an error. The user id and token are then
					// checked separately so the message names what is missing.
					if (data == null || !data.isValid()) {
						if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Authentication Response Invalid");
						throw new Exception("SDK Key/Package Name Invalid Error");
					}
					if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Authentication Response Valid");
					if (data != null) {
						if (data.getUser() == null && data.getToken() == null) 
							throw new IOException("Empty User Id & Token");
						else if (data.getUser() == null) 
							throw new IOException("Empty User Id");
						else if (data.getToken() == null) 
							throw new IOException("Empty Token");
						else {
							pushInterval = data.getPushInterval();
							mProjectId = data.getProjectId();
							defaultBeacon = data.devices != null && data.devices.size() > 0 ? data.devices.get(0) : null;
							// The drag and battery paths are static and are rebuilt per project on
							// every successful authentication, online or cached.
							Constants.PATH_DRAG = Constants.PATH_FILES+"drag/"+data.getProjectId()+"/";
							if (!new File(Constants.PATH_DRAG).exists()) new File(Constants.PATH_DRAG).mkdirs();
							Constants.PATH_BATTERY = Constants.PATH_FILES+"battery/"+data.getProjectId()+"/";
							if (!new File(Constants.PATH_BATTERY).exists()) new File(Constants.PATH_BATTERY).mkdirs();
							UserRecord record = new UserRecord();
							record.setPackageName(mContext.getPackageName());
							// Server scan intervals win; when absent the current config values are
							// kept. Either way both are written to the user record and the shared
							// config.
							Long restIx = data.getServiceRestIx() != null ? data.getServiceRestIx() : mConfig.mBeaconScanningConfig.getServiceRestingInterval();
							Long scanIx = data.getServiceScanIx() != null ? data.getServiceScanIx() : mConfig.mBeaconScanningConfig.getServiceScanInterval();
							record.setServiceRestIx(restIx);
							record.setServiceScanIx(scanIx);
							mConfig.mBeaconScanningConfig.setServiceRestingInterval(restIx);
							mConfig.mBeaconScanningConfig.setServiceScanInterval(scanIx);
							record.setToken(data.getToken());
							record.setUserId(data.getUser());
							record.setProjectId(data.getProjectId());
							record.setAutoNotify(mConfig.mExtraConfig.getAutoNotification());
							record.setDefaultBeacon(data.devices != null && data.devices.size() > 0 ? mGson.toJson(data.devices) : "");
							// The cache lifetime defaults to one hour. The server's authCache is
							// in minutes, e.g. "30" gives 1800000 ms, and an unparsable value
							// keeps the default.
							long cache = 60*60*1000;
							try {
								cache = Long.valueOf(data.getAuthCache()) * 60 * 1000;
							} catch (Exception e) {}
							Long currentTime = System.currentTimeMillis();
							record.setExpiry(currentTime+cache);
							record.setScanningMode(mConfig.mBeaconScanningConfig.getScanningMode().getMode());
							record.setAuthDate(currentTime);
							CyPhyDatabaseHandler.getInstance().insertUserRecord("a@12345678", mContext, record);
							// The out-push record is updated when it exists, else created with
							// count 0 and no last push time. In both cases the interval is the
							// server value in minutes, defaulting to 3 minutes, and the limit is
							// the server value or -1.
							Long outRecordId = CyPhyDatabaseHandler.getInstance().isOutPushRecordExist("a@12345678", mContext);
							if (outRecordId != -1) {
								OutPushRecord tmp = CyPhyDatabaseHandler.getInstance().getOutPushRecordById("a@12345678", mContext, outRecordId);
								tmp.setPackageName(mContext.getPackageName());
								try {
									tmp.setInterval(Long.parseLong(pushInterval) * 60 * 1000);
								} catch (Exception e) {
									tmp.setInterval(3 * 60 * 1000L);
								}
								try {
									tmp.setLimit(Long.parseLong(data.getPushLimit()));
								} catch (Exception e) {
									tmp.setLimit(-1L);
								}
								CyPhyDatabaseHandler.getInstance().insertOutPushRecord("a@12345678", mContext, tmp);
							} else {
								OutPushRecord tmp = new OutPushRecord();
								tmp.setBeaconList("");
								tmp.setLastPushTime(null);
								tmp.setPackageName(mContext.getPackageName());
								try {
									tmp.setInterval(Long.parseLong(pushInterval) * 60 * 1000);
								} catch (Exception e) {
									tmp.setInterval(3 * 60 * 1000L);
								}
								try {
									tmp.setLimit(Long.parseLong(data.getPushLimit()));
								} catch (Exception e) {
									tmp.setLimit(-1L);
								}
								tmp.setCount(0L);
								CyPhyDatabaseHandler.getInstance().insertOutPushRecord("a@12345678", mContext, tmp);
							}
							conn.release();
							return true;
						}
					}
				} else if (responseCode == 502 || responseCode == 404) {
					throw new Exception("404/502 Error");
				} else {
					throw new Exception("SDK Key/Package Name Invalid Error");
				}
			} catch (Exception e) {
				// Every failure reports InvalidAuthentication. An unknown host is reported with a
				// network message instead of the raw exception. These calls run on the background
				// thread, unlike the success report in onPostExecute.
				if (e instanceof NullPointerException) {
					if (mCallback != null) mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.InvalidAuthentication,e);
				} else if (e instanceof PackageManager.NameNotFoundException) {
					if (mCallback != null) mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.InvalidAuthentication,e);
				} else if (e instanceof UnknownHostException) {
					if (mCallback != null) mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.InvalidAuthentication, new Exception("Please ensure network connection success"));
				} else {
					if (mCallback != null) mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.InvalidAuthentication,e);
				}
			} finally {
				if (conn != null) {
					conn.release();
				}
			}
			return false;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			
			// Runs on the main thread with the background result. Only success starts the beacon
			// detector with the shared config and reports ValidAuthentication; failures were
			// already reported from doInBackground.
			isSDKValidated = result;
			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG, "SDK Validated = "+isSDKValidated);
			if (isSDKValidated == true) {
				try {
					if (mContext != null) {
						// Starts the beacon detector with this instance as its callback and the
						// shared config.
						CPMultiBeaconDetector.initWith(mContext, CyPhy.this, mConfig);
					} else {
						if (mCallback != null)
							mCallback.CyPhyFunctionException(new Exception("Initialize Drag Sensor Failure, application context = null"));
					}
				} catch (Exception e) {
					if (mCallback != null)
						mCallback.CyPhyFunctionException(new Exception("Initialize Drag Sensor Failure, motion sensor not supported"));
				}
				if (mCallback != null)
					mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.ValidAuthentication, null);
			}
	        if (Constants.DEBUG)
	        	Log.d(Constants.CYPHY_TAG, "Complete Authentication process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		}
		
		@Override
		public void onPreExecute() {
	        if (Constants.DEBUG)
	        	Log.d(Constants.CYPHY_TAG, "Start Authentication process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		}		

		/**
		 * Uploads up to four CSV files, one per battery band from 1 to 4, as multipart posts. A
		 * band's stored scans are removed only after the server answers code "0".
		 */
		private void reportBatteryStatus(String cmsUser) {
			SimpleDateFormat simpDate;
			SparseArray<File> files = generateBatteryReportFile(cmsUser);
			// Bands are keyed 1 to 4, matching generateBatteryReportFile; a band with no file is
			// skipped.
			for (int i = 1; i < 5; i++) {
				File tmpFile = files.get(i);
				if (tmpFile != null) {
					if (Constants.DEBUG) {
						simpDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US);
						Log.d(Constants.CYPHY_TAG, "Start Battery Report (Level " + i + ") process - " + simpDate.format(new Date()));
					}
					CustomHttpMultipartConnection conn = null;
					try {
						conn = new CustomHttpMultipartConnection(batteryReportName + "cms/api/batteryInfoApi.php");

						HashMap<String, File> fileParams = new HashMap<String, File>();
						fileParams.put("files", tmpFile);
						conn.addFilePart(fileParams);

						HashMap<String, String> formParams = new HashMap<String, String>();
						formParams.put("battery_level", String.valueOf(i));
						conn.addFormField(formParams);

						conn.establish();			
						int code = conn.getResponseCode();
						if (code == HttpURLConnection.HTTP_OK) {
							String resp = conn.getResponse();
							JsonParser parser = new JsonParser();
							JsonObject jObj = parser.parse(resp).getAsJsonObject();
							String strResp = jObj.get("code").getAsString();
							String errMsg = jObj.get("errMsg").getAsString();
							if (strResp.equals("0")) {
								CyPhyDatabaseHandler.getInstance().removeScanBeaconInBatteryLevel(mContext, i);
								if (Constants.DEBUG) {
									simpDate = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm:SS", Locale.US);
									Log.d(Constants.CYPHY_TAG,
											"Complete Battery Report (Level "
													+ i
													+ ") process - "
													+ simpDate
															.format(new Date()));
								}
							} else {
								throw new IOException(errMsg);
							}
						} else if (code == HttpURLConnection.HTTP_BAD_GATEWAY
								|| code == HttpURLConnection.HTTP_NOT_FOUND) {
							throw new IOException("404/502 Error");
						} else {
							throw new IOException("Server Error Code = "
									+ code);
						}
					} catch (IOException | RuntimeException e) {
						if (Constants.DEBUG) {
							simpDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US);
							Log.d(Constants.CYPHY_TAG, "Complete Battery Report (Level " + i + ") process - " + simpDate.format(new Date()));
						}
					} finally {
						// The connection is released on success and on every failure path.
						if(conn != null) {
							conn.release();
						}
					}
				}
			}
		}

		/**
		 * Sorts stored scan records into four bands by battery value and writes each non-empty
		 * band to its own CSV file under the battery folder.
		 */
		private SparseArray<File> generateBatteryReportFile(String cmsUser) {
			/** Generate battery report file */
			List<ScanBeacon> listScanBeacons = CyPhyDatabaseHandler
					.getInstance().getScanBeaconId(mContext);

			SparseArray<File> tmpFiles = new SparseArray<File>();
			if (listScanBeacons != null && listScanBeacons.size() > 0) {
				StringBuilder[] sbs = new StringBuilder[] { new StringBuilder(),
						new StringBuilder(), new StringBuilder(),
						new StringBuilder() };
				for (ScanBeacon scanBeacon : listScanBeacons) {
					if (scanBeacon.getLastUpdateTime() + (1000 * 3600 * 24 * 7) < System
							.currentTimeMillis()) {
						break;
					}
					try {
						int battery = Integer.parseInt(scanBeacon.getBattery());
						// Bands: 75 to 100 go to 1, 50 to 74 to 2, 25 to 49 to 3, 0 to 24 to 4.
						// Values above 100, below 0 or unparsable are rewritten as -1 and go to
						// band 4. E.g. 60 lands in band 2, and 120 in band 4 as -1.
						if (battery > 100) {
							scanBeacon.setBattery("-1");
							sbs[3].append(scanBeacon.toCsv());
						} else if (battery > 74) {
							sbs[0].append(scanBeacon.toCsv());
						} else if (battery > 49) {
							sbs[1].append(scanBeacon.toCsv());
						} else if (battery > 24) {
							sbs[2].append(scanBeacon.toCsv());
						} else if (battery > -1) {
							sbs[3].append(scanBeacon.toCsv());
						} else {
							scanBeacon.setBattery("-1");
							sbs[3].append(scanBeacon.toCsv());
						}
					} catch (Exception ex) {
						scanBeacon.setBattery("-1");
						sbs[3].append(scanBeacon.toCsv());
					}
				}
				for (int i = 0; i < sbs.length; i++) {
					String tmpStr = sbs[i].toString();
					if (tmpStr.length() > 0) {
						if (tmpStr.endsWith("\n")) {
							tmpStr = tmpStr
									.substring(0, tmpStr.length() - 2);
						}
						// The file name joins the user, the current time in milliseconds and the
						// band number; e.g. band 2 for user u gives "u_" plus the time plus
						// "_2.csv".
						File myFile = new File(Constants.PATH_BATTERY + cmsUser
								+ "_" + System.currentTimeMillis() + "_"
								+ (i + 1) + ".csv");
						try {
							myFile.createNewFile();

							FileOutputStream fOut = new FileOutputStream(
									myFile);
							OutputStreamWriter myOutWriter = new OutputStreamWriter(
									fOut);
							myOutWriter.append(tmpStr);

							myOutWriter.close();

							fOut.flush();
							fOut.close();
							// Only files written without an IOException are added; a failed write
							// leaves its band unset.
							tmpFiles.put((i + 1), myFile);
						} catch (IOException e) {
						}
					} else {
						// Empty bands are stored as null, so the uploader skips them.
						tmpFiles.put(i + 1, null);
					}
				}
			}
			return tmpFiles;
		}		
	}

}
