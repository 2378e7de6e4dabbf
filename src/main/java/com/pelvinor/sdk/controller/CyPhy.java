package com.pelvinor.sdk.controller;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.ProjectBeacon;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.EstimationProfile;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All SDK state lives in static fields shared by every instance. getInstance returns null until
 * initSDK has run.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback {
    
    //Server path
    private static String[] cloudName = {"https://cloud.sdk-one.example/",
            "https://cloud.sdk-two.example/",
            "https://cloud.sdk-three.example/"};

    private static String[] domainName = {"https://api.sdk-one.example/",
            "https://api.sdk-two.example/",
            "https://api.sdk-three.example/"};

    private static String[] shareName = {"https://share.sdk-one.example/",
            "https://share.sdk-two.example/",
            "https://share.sdk-three.example/"};

    private static String batteryReportName = "https://cloud.sdk-one.example/";

    //beacon mode
    private static boolean isBeaconMode = false;
    //check cyphy sdk validation
    private static boolean isSDKValidated = false;

    private static boolean isSelf = true;
    //models
    private static ScannedBeacon mBeacon = null;
    private static ScannedEddystone mEddystone = null;
    private static IntentFilter mBLEFilter = new IntentFilter(
            BluetoothAdapter.ACTION_STATE_CHANGED);
    private static CyPhyListener mCallback = null;
    private static CyPhy mCurrent = null;
    /**
     * new Handler() binds to the looper of the thread that loads this class, and throws if that
     * thread has none.
     */
    private static Handler mHandler = new Handler();
    private static String mKey = null;
    private static String mMulticastFilePath = null;
    private static DeviceDetailsObject.Device defaultBeacon = null;

    public static String mProjectId = "";

    //BLE listener
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only Bluetooth state changes are handled. EXTRA_STATE falls back to ERROR, which,
            // like the turning-on and turning-off states, reaches the empty default.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    // Bluetooth off: leave beacon mode, restore Wi-Fi scanning to its setting,
                    // stop beacon scanning, and post cleanCPBeacon so drag readiness is reported
                    // with flag 0.
                    case BluetoothAdapter.STATE_OFF:
                        if (Constants.DEBUG)
                            Log.d(Constants.CYPHY_TAG, "Receive broadcast Bluetooth off");
                        isBeaconMode = false;
                        if (mHandler == null)
                            mHandler = new Handler();
                        // Removing pending callbacks before posting keeps at most one queued run
                        // of each cleanup.
                        mHandler.removeCallbacks(cleanCPMulticast);
                        CPMulticastDetector onCPMulticastDetector = CPMulticastDetector.getInstance("CyPhySDK");
                        if (onCPMulticastDetector != null)
                            onCPMulticastDetector.setWifiScan(isScanWifiEnabled);
                        mHandler.removeCallbacks(cleanCPBeacon);
                        CPMultiBeaconDetector bcOff = CPMultiBeaconDetector.getInstance("CyPhySDK");
                        if (bcOff != null)
                            bcOff.setCyPhyScan(false);
                        mHandler.post(cleanCPBeacon);
                        break;
                    // Bluetooth on: enter beacon mode, stop Wi-Fi scanning and clear the multicast
                    // path, then restore beacon scanning to its setting.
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
    private static List<ProjectBeaconData.ProjectBeacon> projectBeaconList = new ArrayList<>();

    private static Context mContext;


    private static int mDomain = 0;

    private static boolean isPushEnabled = false;
    private static boolean isDragEnabled = false;
    private static boolean isScanBeaconEnabled = false;
    private static boolean isScanWifiEnabled = false;
    public static String deviceManufacturer;

    private static String locale;

    public static String getVersion() {
        return "3.32";
    }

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
        Constants.PUSHMODE = mode;
    }

    /**
     * The setCyPhyNavigationCoeff function allows user to set the cyphy sdk
     * navigation coefficiency mode.
     *
     * @param model The navigation model to set
     */
    public void setCyPhyNavigationCoeff(EstimationProfile model) {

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
        // The config and domain overrides are stored before the detector check, so they stay in
        // effect even when this throws IOException.
        this.mConfig = config;

        if (config.mNetworkConfig.getCustomDomainEnabled()) {
            mDomain = 0;

            cloudName[0] = config.mNetworkConfig.getCloudDomain();
            domainName[0] = config.mNetworkConfig.getApiDomain();
            shareName[0] = config.mNetworkConfig.getShareDomain();
            batteryReportName = config.mNetworkConfig.getBatteryReportDomain();
            CyPhyDatabaseHandler.setDomainDynamic("a@12345678", config.mNetworkConfig.getApiDomain());
            CPMultiBeaconDetector.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
            ScannedBeacon.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());

        }

        // The database handler is updated only if its instance exists, whereas the beacon detector
        // is required.
        if (CyPhyDatabaseHandler.getInstance() != null)
            CyPhyDatabaseHandler.getInstance().updateConfig("a@12345678", mContext, config);

        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if (mDetector == null)
            throw new IOException("Please call initBluetooth() before resume CyPhy Push");

        mDetector.setConfig(config);
    }

    public void setSensorCalibrationLevel(double calibrationLv) throws IOException {

        // The calibration level is written into mConfig before the drag manager check, so it stays
        // changed when this throws.
        this.mConfig.mDragSensingConfig.setCalibrationLevel(calibrationLv);

        DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
        if (mManager == null) {
            throw new IOException("Please call initDragSensor() before resume CyPhy Drag");
        }
        mManager.setCyPhyConfig(this.mConfig);
    }

    public void setSensorSensitivity(int level) throws IOException {

        // Only 0 and 1 are accepted; any other level, such as 5 or -1, becomes 0.
        level = level != 0 && level != 1 ? 0 : level;
        this.mConfig.mDragSensingConfig.setDragSensitivity(level);
        DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
        if (mManager == null) {
            throw new IOException("Please call initDragSensor() before resume CyPhy Drag");
        }
        mManager.setCyPhyConfig(this.mConfig);
    }

    public DeviceDetailsObject.Device getDefaultBeacon() {
        return defaultBeacon;
    }

    private boolean checkNetworkPermission() {
        return Tools.checkPermission(mContext, Manifest.permission.INTERNET);
    }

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

        // Closing first makes a repeated initSDK reopen the database connection with the new
        // context.
        CyPhyDatabaseHandler.close();
        CyPhyDatabaseHandler.initDbConnection(mContext);
        // The key selects the server slot: null or "com" gives 0, "rabbitxcyphy" gives 1,
        // "nextxcyphy" gives 2, and anything else gives 0. Only the "nextxcyphy" and "domain::"
        // keys push a domain into the database handler, beacon detector and beacon classes here.
        if (key == null || key.equals("com")) {
            mDomain = 0;
        } else if (key.equals("rabbitxcyphy")) {
            mDomain = 1;
        } else if (key.equals("nextxcyphy")) {
            mDomain = 2;

            CyPhyDatabaseHandler.setDomainDynamic("a@12345678", domainName[2]);
            CPMultiBeaconDetector.setDomainDynamic("a@12345678", cloudName[2]);
            ScannedBeacon.setDomainDynamic("a@12345678", cloudName[2]);
        } else if (key.contains("domain::")) {
            // Only the presence of "cloud" decides here. Without it the key selects slot 0 with
            // whatever addresses it already holds. Every "cloud" in the remaining text is
            // replaced, so "domain::cloud.x/" gives cloud "cloud.x/", api "api.x/" and share
            // "share.x/".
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
        // The constructor sets the static state, including mCurrent. The feature flags are reset
        // after it, so every init starts with push, drag and scanning off.
        new CyPhy(mContext, callback, null);
        isPushEnabled = false;
        isDragEnabled = false;
        isScanBeaconEnabled = false;
        isScanWifiEnabled = false;
        if (Constants.DEBUG)
            Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance with default param");
        // getNoBackupFilesDir exists only from API 21 (Lollipop); earlier versions use the regular
        // files directory.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            Constants.PATH_FILES = mContext.getFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
        }else{
            Constants.PATH_FILES = mContext.getNoBackupFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
        }

        if (!new File(Constants.PATH_FILES).exists()) {
            new File(Constants.PATH_FILES).mkdirs();
        }

        // Must follow the PATH_FILES assignment, since the drag folder lives inside it.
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
        CyPhyDatabaseHandler.close();
        CyPhyDatabaseHandler.initDbConnection(mContext);

        // A config with custom domains enabled takes precedence, and the key is then ignored. In
        // this overload "domain::" keys are not parsed and "nextxcyphy" sets only the index. If
        // aConfig is null despite the annotation, the key path runs and the constructor creates a
        // default config.
        if (aConfig != null && aConfig.mNetworkConfig.getCustomDomainEnabled() == true) {
            mDomain = 0;
            cloudName[0] = aConfig.mNetworkConfig.getCloudDomain();
            domainName[0] = aConfig.mNetworkConfig.getApiDomain();
            shareName[0] = aConfig.mNetworkConfig.getShareDomain();
            batteryReportName = aConfig.mNetworkConfig.getBatteryReportDomain();
            CyPhyDatabaseHandler.setDomainDynamic("a@12345678", aConfig.mNetworkConfig.getApiDomain());
            CPMultiBeaconDetector.setDomainDynamic("a@12345678", aConfig.mNetworkConfig.getCloudDomain());
            ScannedBeacon.setDomainDynamic("a@12345678", aConfig.mNetworkConfig.getCloudDomain());
        } else {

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
     * Every field written here is static, so each construction replaces the state of any earlier
     * instance and getInstance returns the newest one.
     */
    private CyPhy(Context mContext, CyPhyListener callback, CyPhyConfig aConfig)
            throws PackageManager.NameNotFoundException, NullPointerException {
        if (Constants.DEBUG)
            Log.d(Constants.CYPHY_TAG, "Initialize CyPhy Instance");

        mCurrent = this;
        deviceManufacturer = android.os.Build.MANUFACTURER;
        mCallback = callback;
        this.mContext = mContext;

        // A null config falls back to a default CyPhyConfig, so mConfig is never null once an
        // instance exists.
        if (aConfig == null) {
            this.mConfig = new CyPhyConfig();
        } else {
            this.mConfig = aConfig;
        }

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

        // All three flags true always yields mode 0, whatever the current mode is.
        mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(true, true, true));

        // setConfig throws first if the detector is missing, so isPushEnabled is only set after a
        // successful update.
        this.setConfig(mConfig);
        isPushEnabled = true;
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if (mDetector == null)
            throw new IOException("Please call initBluetooth() befire resume CyPhy Service");

        mDetector.setCyPhyService(true);
    }

    public void pauseCyPhyService() throws IOException, PackageManager.NameNotFoundException {

        // Modes below 4 count as foreground and even modes count as always-on foreground, while
        // always-background is forced off. So modes 0 and 2 become 2, modes 1 and 3 become 1, and
        // any mode from 4 up becomes 7.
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

        mDetector.setCyPhyService(false);
    }

    public void resumeCyPhyForegroundPush() throws IOException, PackageManager.NameNotFoundException {

        boolean isForeground = true;
        boolean isAlwayOnForeground = mConfig.mBeaconScanningConfig.getScanningMode().getMode() % 2 == 0 ? true : false;
        // Modes 0, 3, 5 and 6 count as always-background. With foreground forced true, modes 0 and
        // 6 become 0, odd modes become 1, and modes 2 and 4 become 2.
        boolean isAlwaysBackground = mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 0 ||
                mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 3 ||
                mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 5 ||
                mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 6 ? true : false;

        mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForeground, isAlwayOnForeground, isAlwaysBackground));

        this.setConfig(mConfig);
        isPushEnabled = true;

    }

    /**
     * Maps three flags to a scanning mode by the first false flag: not foreground gives 7,
     * foreground without always-on gives 1, always-on without always-background gives 2, and all
     * three true give 0.
     */
    private CyPhyConfig.ScanningMode switchCorrectMode(boolean isForeground, boolean isAlwayOnForeground, boolean isAlwaysBackground) {

        if (!isForeground) {
            return new CyPhyConfig.ScanningMode(7);
        } else if (!isAlwayOnForeground) {
            return new CyPhyConfig.ScanningMode(1);
        } else if (!isAlwaysBackground) {
            return new CyPhyConfig.ScanningMode(2);
        }
        return new CyPhyConfig.ScanningMode(0);

    }

    public void pauseCyPhyForegroundPush() throws IOException, PackageManager.NameNotFoundException {
        boolean isForeground = false;
        boolean isAlwayOnForeground = false;
        boolean isAlwaysBackground = false;

        // All flags false always yields mode 7.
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
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if (mDetector == null)
            throw new IOException("Please call initBluetooth() before resume CyPhy Drag");

        // The detector is switched before the drag manager is checked. If the manager is missing,
        // the detector stays switched and isDragEnabled is left unchanged.
        mDetector.setCyPhyDrag(true);

        DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
        if (mManager == null)
            throw new IOException("Please call initDragSensor() before resume CyPhy Drag");

        mManager.setCyPhyDrag(true);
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
        public void CyPhyBeaconPush(Collection<CyPhyDat> list,
                                    CyPhyConfig.ScanningMode mode);        //Beacon push event

        public void CyPhyBeaconDrag(ScannedBeacon beacon);        //Beacon Drag event

        public void CyPhyEddystoneDrag(ScannedEddystone eddystone);        //Eddystone Drag event

        public void CyPhyWifiDrag(DraggedMedia dragmedia);    //Wifi Drag event

        public void CyPhyReadyToDrag(int flag, boolean readyDrag);    //Flag for Ready Drag

        public void CyPhyFunctionException(Exception e);

        public void CyPhyAuthenticationStatus(AuthenticateStatus status,
                                              Exception error);

        void cyPhyNavigationBeacon(Collection<NavBeacon> beacons);

        void onReceivedEddystone(Collection<ScannedEddystone> tlmEddystone);

        void onReceivedBeacons(Collection<ScannedBeacon> tlmBeacons);

        void onReceivedCyPhySpecialBeacon(CyPhyDat mCyPhyBeaconDat);
    }

    private static final Runnable cleanCPBeacon = new Runnable() {
        @Override
        public void run() {
            mBeacon = null;
            // Readiness is reported only when drag is enabled and both the beacon and Eddystone
            // slots are empty. The flag is 1 in beacon mode and 0 otherwise.
            if (mCallback != null && isDragEnabled && mEddystone == null) {
                mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
            }
        }
    };

    private static final Runnable cleanCPEddystone = new Runnable() {
        @Override
        public void run() {
            mEddystone = null;
            // Mirrors cleanCPBeacon: this fires only when no beacon is held either.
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
        @Override
        public void run() {

            mMulticastFilePath = null;
            // Unlike the beacon and Eddystone cleanups, this does not wait for mBeacon or
            // mEddystone to be cleared.
            if (mCallback != null && isDragEnabled) {
                mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
            }
        }
    };
    private static boolean isInitBluetooth = false;

}
