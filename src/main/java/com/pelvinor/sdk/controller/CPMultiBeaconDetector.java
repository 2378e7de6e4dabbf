/*
 * Sorts beacons reported by a background scanner into push and drag sets and keeps each beacon's
 * stored content list in step with a cloud API. setCyPhyScan or setCyPhyService starts a
 * JobScheduler job (API 21 and up) or a plain service, then registers a NewBeaconServiceReceiver
 * that calls either receiveNotification overload with scanned iBeacons or Eddystones. Those
 * overloads file each beacon found in projectBeaconList into the push or drag maps and stamp the
 * time it was last seen. While isScanning holds, two main-thread Runnables keep reposting
 * themselves. assignJobTask expires stale entries, reports scans and picks push and drag
 * candidates. divisionTask asks the server whether stored lists are current, fetches new ones and
 * counts failures. All state is static, so one live instance in mCurrent is assumed, and
 * setProjectBeaconList must be filled before any beacon is sorted.
 */
package com.pelvinor.sdk.controller;

import android.Manifest;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.NewBeaconData;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import org.altbeacon.bluetooth.BluetoothCrashResolver;
import com.pelvinor.sdk.service.CyPhyBeacon;
import com.pelvinor.sdk.service.CyPhyEddystoneUID;
import com.pelvinor.sdk.service.NewBeaconJobService;
import com.pelvinor.sdk.service.NewBeaconService;
import com.pelvinor.sdk.service.NewBeaconServiceReceiver;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects iBeacons and Eddystones, sorts them into push and drag lists
 * and keeps their content lists in sync with the cloud.
 */
public class CPMultiBeaconDetector implements NewBeaconServiceReceiver.BeaconServiceReceiverCallback {

    /* Cloud base URLs, selected by CyPhy.getCurrentDomain() */
    private static String[] cloudName = new String[]{ "https://cloud1.vendor.example/","https://cloud2.vendor.example/","https://cloud3.vendor.example/"};

    /*
     * Callbacks for scan results and for beacons ready to push or drag
     */
    public interface CPMultiBeaconCallback {
        /**
         * Called from onProgressUpdate with a set of the current push and drag iBeacons in each
         * assign cycle, but only while scanning is enabled and at least one iBeacon is in the
         * snapshot.
         */
        public void detectBeacons(Collection<ScannedBeacon> beacon);
        /**
         * Receives the push and drag Eddystones from the same cycle; skipped when the Eddystone
         * snapshot is empty.
         */
        public void detectEddystone(Collection<ScannedEddystone> eddystone);
        /**
         * Gets the single drag iBeacon with the highest RSSI whose stored content list is valid,
         * only while drag is enabled and the app is in the foreground.
         */
        public void readyToDragBeaconId(ScannedBeacon beacon);
        /**
         * Eddystone counterpart of readyToDragBeaconId, chosen the same way from the drag
         * Eddystone snapshot.
         */
        public void readyToDragEddystoneId(ScannedEddystone eddystone);
        /**
         * Gets the push iBeacons that are within their stored range; the collection can be empty,
         * because it is delivered whenever pushing is allowed, whether or not any beacon
         * qualified.
         */
        public void readyToPushBeaconId(Collection<ScannedBeacon> beacon);
        /**
         * Eddystone counterpart of readyToPushBeaconId, delivered in the same call sequence and
         * possibly empty.
         */
        public void readyToPushEddystoneId(Collection<ScannedEddystone> eddystone);
        /**
         * Receives the content built by sendDefaultBeacon when a device-details request answers
         * with a status other than 200.
         */
        public void receivedSpecialBeacon(CyPhyDat data);

        /**
         * Receives the live values of navBeaconList, passed only in the ALL, NAV_4DBM and
         * NAV_N12DBM push modes.
         */
        public void cyPhyNavigationBeacon(Collection<NavBeacon> beacon);
        
        public void readyToBeaconDrag();
    }
    
    /**
     * Read on every cycle of both async tasks for intervals, timeouts and failure limits; it must
     * be set by the constructor or by setConfig before either loop is posted.
     */
    private static CyPhyConfig mConfig;
    
    /* Enabled Mode Control */
    private static boolean enabledForegroundPush = false;
    /**
     * Derived from the scanning mode. Together with enabledForegroundPush it decides in
     * onPostExecute whether the push callbacks fire.
     */
    private static boolean enabledBackgroundPush = false;
    
    /**
     * Set only by setCyPhyDrag; the constructor resets it to false, so drag callbacks stay off
     * until that call.
     */
    private static boolean enabledDrag = false;
    
    /**
     * Gates the detect callbacks in onProgressUpdate; setCyPhyScan assigns it after it has started
     * or stopped the loops.
     */
    private static boolean enabledScan = false;
    
    /* Enabled Service Control */
    private static boolean enabledService = false;
    /**
     * Kept so that disabling can cancel the job it scheduled; it stays null on devices below API
     * 21 and after the service is turned off.
     */
    private static JobScheduler mJobScheduler;
    /**
     * On devices below API 21, the intent used to start NewBeaconService and later to stop it.
     */
    private static Intent mServiceIntent;

    /* Project Beacon List - Kept with all Beacon List under current Project */
    private static ConcurrentHashMap<String, ProjectBeaconData.ProjectBeacon> projectBeaconList = 
                                                        new ConcurrentHashMap<String, ProjectBeaconData.ProjectBeacon>();
    
    /* Beacons seen recently, split by push and drag type */
    private static ConcurrentHashMap<String, ScannedBeacon> pushBeaconList =
                                                        new ConcurrentHashMap<String, ScannedBeacon>();
    /**
     * Eddystones filed as push, keyed by the upper-cased encrypted id. An id is removed from the
     * drag Eddystone map whenever it lands here.
     */
    private static ConcurrentHashMap<String, ScannedEddystone> pushEddystoneList =
            new ConcurrentHashMap<String, ScannedEddystone>();
    /**
     * Last-seen time in milliseconds for every push id, iBeacon and Eddystone alike. When an entry
     * expires, the id is removed from both push maps.
     */
    private static ConcurrentHashMap<String, Long> pushBeaconTimeList =
            new ConcurrentHashMap<String, Long>();
    /**
     * iBeacons filed as drag, keyed by upper-cased id; AssignJobAsyncTask picks the strongest of
     * them as the drag candidate.
     */
    private static ConcurrentHashMap<String, ScannedBeacon> dragBeaconList =
                                                        new ConcurrentHashMap<String, ScannedBeacon>();
    /**
     * Eddystones filed as drag, keyed by upper-cased id; they never share an id with
     * pushEddystoneList, since each put removes the id from the other map.
     */
    private static ConcurrentHashMap<String, ScannedEddystone> dragEddystoneList =
            new ConcurrentHashMap<String, ScannedEddystone>();
    /**
     * Last-seen time for every drag id of either kind; an expired entry removes the id from both
     * drag maps.
     */
    private static ConcurrentHashMap<String, Long> dragBeaconTimeList =
            new ConcurrentHashMap<String, Long>();
    /**
     * Counts, per id, the network fetches that left the id unresolved. With a failure limit of 3,
     * an id is skipped by DivisionAsyncTask once its count reaches 3, until the retry timeout
     * clears the entry.
     */
    private static ConcurrentHashMap<String, Integer> failureBeaconList =
            new ConcurrentHashMap<String, Integer>();
    /**
     * Time of the last failure for each id. When the retry timeout is zero or more,
     * AssignJobAsyncTask drops the id from both failure maps once that time plus the timeout has
     * passed.
     */
    private static ConcurrentHashMap<String, Long> failureBeaconTimeList =
            new ConcurrentHashMap<String, Long>();
    
    /* Navigation beacons */
    private static ConcurrentHashMap<String, NavBeacon> navBeaconList =
            new ConcurrentHashMap<String, NavBeacon>();

    /**
     * Last-seen times for navigation beacons; these expire with the same beacon timeout, but only
     * in the navigation push modes.
     */
    private static  ConcurrentHashMap<String, Long> navBeaconTimeList =
            new ConcurrentHashMap<String, Long>();
    
    /**
     * Cleared by release(); onPostExecute and onProgressUpdate check it for null before calling
     * any callback.
     */
    private static CPMultiBeaconCallback mCallback = null;
    /**
     * Application state for permission checks, database calls, receivers and services; release()
     * sets it to null.
     */
    private static Context mContext = null;
    
    /**
     * The instance handed to NewBeaconServiceReceiver and returned by getInstance; assigned in the
     * constructor and again whenever scanning starts.
     */
    private static CPMultiBeaconDetector mCurrent = null;
    private static String mCurrentBeacon = null;

    private int ffCount = 0;
    /**
     * An instance flag. Both receiveNotification overloads ignore input while it is false, and
     * both onPostExecute methods repost their Runnable only while it is true, so clearing it ends
     * each loop after the task in flight.
     */
    private boolean isScanning = false;

    /**
     * A single receiver registered for both broadcast actions; it is replaced each time the
     * service or the scan is enabled.
     */
    private NewBeaconServiceReceiver mBeaconReceiver = null;

    /**
     * Bound to the main looper, so both Runnables, every AsyncTask.execute call and every callback
     * run on the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Permission checking method
     * @return boolean [true]: Bluetooth related permission are granted
     * @return boolean [false]: Bluetooth related permission are not granted yet
     */
    private static boolean checkBlueToothPermission() {
        // After release() has cleared the context, the check reports the permissions as granted
        // instead of failing.
        if(mContext == null) {
            return true;
        }
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; if either is missing, the result is
        // false.
        if(Tools.checkPermission(mContext, Manifest.permission.BLUETOOTH) &&
                Tools.checkPermission(mContext,Manifest.permission.BLUETOOTH_ADMIN)) {
            return true;
        }
        return false;
    }

    /**
     * Permission checking method
     * @return boolean [true]: Network related permission are granted
     * @return boolean [false]: Network related permission are not granted yet
     */
    private static boolean checkNetworkPermission() {
        // Checks only INTERNET; divisionTask uses the result to decide whether a network cycle
        // runs.
        return Tools.checkPermission(mContext, Manifest.permission.INTERNET);
    }

    /**
     * Shared instance used to serialize device records before they are stored; the parsing sites
     * create a new Gson each time.
     */
    private static Gson mGson = new Gson();

    /**
     * Replaces the first cloud base URL, and only when appKey equals one fixed key string; any
     * other key, or null, leaves cloudName untouched. Since cloudName is static, the change
     * affects every later request made while the current domain index is 0.
     */
    public static void setDomainDynamic(String appKey, String url){
        if(appKey!=null) {
            if (appKey.equals("a@12345678")) {
                cloudName[0] = url;
            }
        }
    }

    /**
     * Constructor
     * @param context must not be [null]
     */
    private CPMultiBeaconDetector(Context context, CPMultiBeaconCallback callback, CyPhyConfig config) throws IOException {
        // The debug log brackets the initialization with a start and a finish timestamp.
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_BEACON,
                    "Start initialize Beacon Detector - " +
                            new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        // Every assignment below writes static state, so constructing a second detector replaces
        // the callback, context and config seen by all instances.
        mCurrent = this;
        mContext = context;
        mCallback = callback;
        mConfig = config;

        int scanningMode = mConfig.mBeaconScanningConfig.
                getScanningMode().getMode();
        // Flags come from the numeric mode. Mode 2 gives foreground push (2 < 4) and background
        // push (2 is even). Mode 3 gives foreground push only. Mode 5 gives neither (5 is not
        // below 4 and is odd).
        enabledForegroundPush = (scanningMode<4);
        enabledBackgroundPush = (scanningMode%2==0);
        // Drag and scan start off; they are switched on only through setCyPhyDrag and
        // setCyPhyScan.
        enabledDrag = false;
        enabledScan = false;
        // The service flag is true for exactly four named mode constants and false for every other
        // mode value.
        enabledService = (scanningMode==CyPhyConfig.BeaconScanningConfig.MODE_ALL||
                scanningMode==CyPhyConfig.BeaconScanningConfig.MODE_BACKGROUND_SERVICES||
                scanningMode==CyPhyConfig.BeaconScanningConfig.MODE_FOREGROUND_SERVICES||
                scanningMode==CyPhyConfig.BeaconScanningConfig.MODE_SERVICES_ONLY);

        // The crash resolver is created and started only when the Bluetooth permissions pass.
        // Otherwise the constructor throws IOException, after the static fields above have already
        // been assigned.
        if(checkBlueToothPermission()) {
            resolver = new BluetoothCrashResolver(context);
            resolver.start();
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_BEACON,
                        "Finish initialize Beacon Detector - " +
                                new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
        } else {
            throw new IOException("Permission not granted");
        }
    }

    /**
     * One resolver shared by every instance. It is stopped by release() and by
     * setCyPhyScan(false), and setCyPhyScan(true) creates a new one when it is null.
     */
    private static BluetoothCrashResolver resolver = null;

    /**
     * Returns mCurrent only for the exact key "CyPhySDK"; any other key gives null, and a null key
     * throws NullPointerException because equals is called on it.
     */
    public static CPMultiBeaconDetector getInstance(String key) {
        if(key.equals("CyPhySDK"))
            return mCurrent;
        return null;
    }

    /**
     * Start function of the Beacon Detector
     * @param context must not be [null]
     */
    public static CPMultiBeaconDetector initWith(Context context, CPMultiBeaconCallback callback, CyPhyConfig config) throws IOException {
        // The context is stored before the check because checkBlueToothPermission reads mContext;
        // otherwise a null left by release() would pass as granted.
        mContext = context;
        if(checkBlueToothPermission()) {
            return new CPMultiBeaconDetector(context, callback, config);
        } else {
            throw new IOException("Permission not granted");
        }
    }

    /**
     * Stops the resolver and clears the callback, context and current instance. Handler callbacks
     * and the registered receiver stay as they are; stopScanning and setCyPhyScan(false) remove
     * those.
     */
    public static void release() {
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_BEACON, "Release Beacon Detector");
        }
        if(resolver!=null) {
            // A failure while stopping is ignored, so the fields below are cleared in every case.
            try {
                resolver.stop();
            } catch(Exception e) {

            }
        }
        resolver = null;
        mCallback = null;
        mContext = null;
        mCurrent = null;
    }

    /**
     * Recomputes the push and service flags with the same rules as the constructor, but leaves
     * drag and scan alone. The loops read mConfig on every cycle, so new intervals apply to them
     * at once; a job that is already scheduled keeps its old extras until the service or scan is
     * enabled again.
     */
    public void setConfig(CyPhyConfig config) {
        mConfig = config;

        int scanningMode = mConfig.mBeaconScanningConfig.
                getScanningMode().getMode();
        enabledForegroundPush = (scanningMode<4);
        enabledBackgroundPush = (scanningMode%2==0);
        enabledService = (scanningMode==CyPhyConfig.BeaconScanningConfig.MODE_ALL||
                scanningMode==CyPhyConfig.BeaconScanningConfig.MODE_BACKGROUND_SERVICES||
                scanningMode==CyPhyConfig.BeaconScanningConfig.MODE_FOREGROUND_SERVICES||
                scanningMode==CyPhyConfig.BeaconScanningConfig.MODE_SERVICES_ONLY);
    }

    /**
     * Enabling schedules the background scanner and registers the broadcast receiver; disabling
     * unregisters the receiver and cancels the job or stops the service. The flag is stored last.
     */
    public void setCyPhyService(boolean value) {
        if(value) {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    // The job id is the notify id from the stored out-push record, so rescheduling
                    // replaces the same job; it stays 0 when no record exists or the read throws.
                    int notifyId = 0;
                    mJobScheduler = (JobScheduler) mContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    ComponentName jobService = new ComponentName(mContext, NewBeaconJobService.class);
                    JobInfo.Builder builder;
                    try {
                        OutPushRecord opr = CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord("a@12345678", mContext, mContext.getPackageName());
                        notifyId = (opr != null) ? opr.getNotifyId() : 0;
                    } catch (IOException io) {

                    }

                    builder = new JobInfo.Builder(notifyId, jobService);

                    // The extras carry the package, beacon timeout, off-screen interval, mode,
                    // resting interval and scan interval. These keys match the Bundle used on
                    // older devices, so the job service and the plain service get the same
                    // settings.
                    PersistableBundle pBundle = new PersistableBundle();
                    pBundle.putString("package", mContext.getApplicationContext().getPackageName());
                    pBundle.putLong("timeout", mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
                    pBundle.putLong("interval", mConfig.mBeaconScanningConfig.getOffscreenScanInterval());
                    pBundle.putInt("mode", mConfig.mBeaconScanningConfig.getScanningMode().getMode());
                    Long serviceRestScanInterval = mConfig.mBeaconScanningConfig.getServiceRestingInterval();
                    Long serviceScanInterval = mConfig.mBeaconScanningConfig.getServiceScanInterval();
                    pBundle.putLong("rest_interval", serviceRestScanInterval);
                    pBundle.putLong("scan_interval", serviceScanInterval);

                    builder.setExtras(pBundle);
                    // The job becomes eligible no earlier than the configured minimum offset and
                    // no later than the maximum offset.
                    builder.setOverrideDeadline(mConfig.mBeaconScanningConfig.getScanningStartOffsetMax()); // Maximum delay allowed to start job
                    // A failed job is retried with a linear backoff starting at 1000 ms.
                    builder.setBackoffCriteria(1000, JobInfo.BACKOFF_POLICY_LINEAR); // Back off training
                    builder.setMinimumLatency(mConfig.mBeaconScanningConfig.getScanningStartOffsetMin()); //At least Start from this time

                    // Both the record id and 0 are cancelled, since an earlier call may have
                    // scheduled under id 0 before a record existed.
                    mJobScheduler.cancel(notifyId);
                    mJobScheduler.cancel(0);
                    // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0); on failure, both
                    // ids are cancelled again and scheduling is retried once, with its result
                    // ignored.
                    if (mJobScheduler.schedule(builder.build()) <= 0) {
                        mJobScheduler.cancel(notifyId);
                        mJobScheduler.cancel(0);
                        mJobScheduler.schedule(builder.build());
                    }
                } catch (Exception E) {

                }
            } else {
                // Below API 21, the same settings go to NewBeaconService as intent extras, and the
                // service is started directly.
                mServiceIntent = new Intent(mContext.getApplicationContext(), NewBeaconService.class);
                if (mServiceIntent != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("package", mContext.getApplicationContext().getPackageName());
                    bundle.putLong("timeout", mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
                    bundle.putLong("interval", mConfig.mBeaconScanningConfig.getOffscreenScanInterval());
                    bundle.putInt("mode", mConfig.mBeaconScanningConfig.getScanningMode().getMode());
                    bundle.putLong("rest_interval", mConfig.mBeaconScanningConfig.getServiceRestingInterval());
                    bundle.putLong("scan_interval", mConfig.mBeaconScanningConfig.getServiceScanInterval());
                    mServiceIntent.putExtras(bundle);
                    mContext.startService(mServiceIntent);
                }
            }
            // One filter for iBeacon broadcasts and one for Eddystone broadcasts; each routes to
            // the matching receiveNotification overload through the receiver callback.
            IntentFilter mStatusIntentFilter =
                    new IntentFilter("com.pelvinor.service.CyPhyBeacon.RECEIVED");
            IntentFilter mStatusIntentFilter2 =
                    new IntentFilter("com.pelvinor.service.CyPhyEddystoneUID.RECEIVED");

            try {
                // The receiver registered before is replaced. unregisterReceiver throws for a
                // receiver that is not registered; the catch lets the call go on to registration.
                mContext.unregisterReceiver(mBeaconReceiver);
            } catch (Exception e) {}
            // The receiver is bound to mCurrent, not to this, so results reach whichever instance
            // was registered last.
            mBeaconReceiver=new NewBeaconServiceReceiver(mCurrent);
            mContext.registerReceiver(mBeaconReceiver, mStatusIntentFilter);
            mContext.registerReceiver(mBeaconReceiver, mStatusIntentFilter2);
        } else {
            // Unregistering is skipped when no receiver exists, for example when the service was
            // never enabled.
            if(mBeaconReceiver!=null) {
                mContext.unregisterReceiver(mBeaconReceiver);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                // The notify id is looked up again so that the cancel targets the same job id used
                // when scheduling.
                int notifyId = 0;
                try  {
                    OutPushRecord opr = CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord("a@12345678", mContext, mContext.getPackageName());
                    notifyId = (opr!=null)?opr.getNotifyId():0;
                } catch(IOException io) {

                }
                // The scheduler is null when the service was never enabled in this process, and
                // then nothing is cancelled.
                if (mJobScheduler!=null) {
                    mJobScheduler.cancel(notifyId);
                }
            } else {
                // On older devices, the service is stopped with the intent that started it, if
                // any.
                if (mServiceIntent != null) {
                    mContext.stopService(mServiceIntent);
                }
            }
            // All handles are cleared, so the next enable creates a fresh scheduler, intent and
            // receiver.
            mJobScheduler = null;
            mServiceIntent = null;
            mBeaconReceiver = null;
        }
        enabledService = value;
    }

    /**
     * Takes effect at the next onPostExecute, which checks the flag before calling any drag
     * callback.
     */
    public void setCyPhyDrag(boolean value) {
        enabledDrag = value;
    }

    /**
     * Enabling does what setCyPhyService does, but cancels every job of the app before scheduling.
     * It then restarts the crash resolver and posts both loops. Disabling unregisters the
     * receiver, stops the resolver and removes the pending loop posts, while leaving the job or
     * service running.
     */
    public void setCyPhyScan(boolean value) {

        if(value) {
            if (Build.VERSION.SDK_INT >= 21) {
                try{
                    int notifyId = 0;
                    mJobScheduler = (JobScheduler) mContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    ComponentName jobService = new ComponentName(mContext, NewBeaconJobService.class);
                    JobInfo.Builder builder;
                    try {
                        OutPushRecord opr = CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord("a@12345678", mContext, mContext.getPackageName());
                        notifyId = (opr != null) ? opr.getNotifyId() : 0;
                    } catch(IOException io) {

                    }
                    builder = new JobInfo.Builder(notifyId, jobService);

                    PersistableBundle pBundle = new PersistableBundle();
                    pBundle.putString("package", mContext.getApplicationContext().getPackageName());
                    pBundle.putLong("timeout", mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
                    pBundle.putLong("interval", mConfig.mBeaconScanningConfig.getOffscreenScanInterval());
                    pBundle.putInt("mode", mConfig.mBeaconScanningConfig.getScanningMode().getMode());
                    Long serviceRestScanInterval = mConfig.mBeaconScanningConfig.getServiceRestingInterval();
                    Long serviceScanInterval = mConfig.mBeaconScanningConfig.getServiceScanInterval();
                    pBundle.putLong("rest_interval", serviceRestScanInterval);
                    pBundle.putLong("scan_interval", serviceScanInterval);

                    builder.setExtras(pBundle);
                    builder.setOverrideDeadline(mConfig.mBeaconScanningConfig.getScanningStartOffsetMax()); // Maximum delay allowed to start job
                    builder.setBackoffCriteria(1000, JobInfo.BACKOFF_POLICY_LINEAR); // Back off training
                    builder.setMinimumLatency(mConfig.mBeaconScanningConfig.getScanningStartOffsetMin()); //At least Start from this time

                    mJobScheduler.cancel(notifyId);
                    mJobScheduler.cancel(0);
                    // cancelAll removes every job the app has scheduled, not only the beacon job,
                    // before this one is scheduled.
                    mJobScheduler.cancelAll();
                    if (mJobScheduler.schedule(builder.build()) <= 0) {
                        mJobScheduler.cancel(notifyId);
                        mJobScheduler.cancel(0);
                        mJobScheduler.cancelAll();
                        mJobScheduler.schedule(builder.build());
                    }
                } catch (Exception e) {

                }
            } else {
                // The service is started from the application context, so it does not depend on
                // the context's own lifecycle.
                mServiceIntent = new Intent(mContext.getApplicationContext(), NewBeaconService.class);
                if (mServiceIntent != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("package", mContext.getApplicationContext().getPackageName());
                    bundle.putLong("timeout", mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
                    bundle.putLong("interval", mConfig.mBeaconScanningConfig.getOffscreenScanInterval());
                    bundle.putInt("mode", mConfig.mBeaconScanningConfig.getScanningMode().getMode());
                    bundle.putLong("rest_interval", mConfig.mBeaconScanningConfig.getServiceRestingInterval());
                    bundle.putLong("scan_interval", mConfig.mBeaconScanningConfig.getServiceScanInterval());
                    mServiceIntent.putExtras(bundle);
                    mContext.getApplicationContext().startService(mServiceIntent);
                }
            }
            IntentFilter mStatusIntentFilter =
                    new IntentFilter("com.pelvinor.service.CyPhyBeacon.RECEIVED");
            IntentFilter mStatusIntentFilter2 =
                    new IntentFilter("com.pelvinor.service.CyPhyEddystoneUID.RECEIVED");

            // Any receiver from an earlier call is unregistered first, so broadcasts are not
            // delivered twice; if none is registered, the exception is ignored.
            try{
                mContext.unregisterReceiver(mBeaconReceiver);
            } catch (Exception e) {

            }
            mBeaconReceiver=new NewBeaconServiceReceiver(mCurrent);
            mContext.registerReceiver(mBeaconReceiver, mStatusIntentFilter);
            mContext.registerReceiver(mBeaconReceiver, mStatusIntentFilter2);
            if(Constants.DEBUG) {
                Log.d(Constants.CYPHY_BEACON, "Start Beacon Detector");
            }
            // Pending posts are removed before new ones are added, so enabling twice does not run
            // two copies of either loop.
            mHandler.removeCallbacks(divisionTask);
            mHandler.removeCallbacks(assignJobTask);
            isScanning = true;
            mCurrent = this;
            // initBeacon starts the existing resolver again on API levels above 17; the block
            // below creates one only when release or a disable left it null.
            initBeacon(mContext);
            if(resolver==null) {
                resolver = new BluetoothCrashResolver(mContext);
                resolver.start();
            }
            // Both loops start at once; after that, each one reposts itself from its own
            // onPostExecute.
            mHandler.post(divisionTask);
            mHandler.post(assignJobTask);
        } else {
            // The receiver is unregistered only when both it and the context exist, since
            // release() may already have cleared the context.
            if(mBeaconReceiver!=null && mContext!=null) {
                mContext.unregisterReceiver(mBeaconReceiver);
            }
            mBeaconReceiver = null;
            // The resolver is stopped and dropped, so the next enable creates a new one.
            if(resolver!=null) {
                resolver.stop();
                resolver = null;
            }
            isScanning = false;
            // Removing the posts stops queued runs. A task already in flight finishes, but because
            // isScanning is now false it does not repost.
            if (mHandler!=null) {
                mHandler.removeCallbacks(divisionTask);
                mHandler.removeCallbacks(assignJobTask);
            }
        }
        enabledScan = value;
    }


    public String getCurrentBeacon() {
        return mCurrentBeacon;
    }

    /**
     * On API levels above 17, starts the shared crash resolver if one exists; the context argument
     * is not read.
     */
    private void initBeacon(Context context) {
        if (Build.VERSION.SDK_INT > 17) {
            if (resolver != null)
                resolver.start();
        }
    }

    /**
     * Starts one assign cycle if the Bluetooth permissions hold. If they are missing, no task
     * runs, so no onPostExecute reposts it and the loop stops until scanning is started again.
     */
    private final Runnable assignJobTask = new Runnable() {
        public void run() {
            if(checkBlueToothPermission()) {
                new AssignJobAsyncTask().execute();
            }
        }
    };

    /**
     * Files scanned Eddystones. Input is dropped while not scanning, when the array is null or
     * empty, or while the project list is still empty.
     */
    @Override
    public void receiveNotification(CyPhyEddystoneUID[] beacon) {
        if(isScanning) {
            if (beacon == null || (beacon!=null && beacon.length<=0))
                return;

            if (projectBeaconList == null || (projectBeaconList!=null && projectBeaconList.size()<=0))
                return;

            for (CyPhyEddystoneUID cb : beacon) {
                //Update BeaconList
                String currentEsId = cb.getEncryptedId().toUpperCase(Locale.US);
                // RSSI and battery are stored as strings, and the later RSSI and distance
                // comparisons parse them back to numbers.
                ScannedEddystone currentEddystone = new ScannedEddystone(
                        currentEsId,
                        String.valueOf(cb.mRssi),
                        String.valueOf(cb.mBattery));
                // Ids missing from the project list are ignored entirely, so unknown beacons never
                // reach the push or drag maps.
                if (projectBeaconList.keySet() != null && projectBeaconList.keySet().size() > 0 && projectBeaconList.keySet().contains(currentEsId.toUpperCase(Locale.US))) {
                    // Project type "d" maps to drag ("0") and "p" maps to push ("1"). Any other
                    // value becomes "-1", which leaves both maps unchanged.
                    if (projectBeaconList.get(currentEsId.toUpperCase(Locale.US)).ibType.equals("d")) {
                        currentEddystone.type = "0";
                    } else if (projectBeaconList.get(currentEsId.toUpperCase(Locale.US)).ibType.equals("p")) {
                        currentEddystone.type = "1";
                    } else {
                        currentEddystone.type = "-1";
                    }
                    // Each placement first removes the id from the opposite map, so an Eddystone
                    // sits in at most one of the push and drag maps. Its time entry is refreshed
                    // on every sighting.
                    if (currentEddystone.type.equals("1")) {
                        dragEddystoneList.remove(currentEsId);
                        dragBeaconTimeList.remove(currentEsId);
                        pushEddystoneList.put(currentEsId, currentEddystone);
                        pushBeaconTimeList.put(currentEsId, System.currentTimeMillis());
                    } else if (currentEddystone.type.equals("0")) {
                        pushEddystoneList.remove(currentEsId);
                        pushBeaconTimeList.remove(currentEsId);
                        dragEddystoneList.put(currentEsId, currentEddystone);
                        dragBeaconTimeList.put(currentEsId, System.currentTimeMillis());
                    }
                }
            }
        }
    }
    
    /**
     * Files scanned iBeacons the same way as the Eddystone overload and also tracks navigation
     * beacons. The project-list check comes after conversion, so the NavBeacon objects are built
     * even when nothing will match.
     */
    @Override
    public void receiveNotification(CyPhyBeacon[] beacon) {

        if (isScanning) {
            if (beacon == null || (beacon != null && beacon.length <= 0))
                return;

            List<NavBeacon> tmpList = new ArrayList<NavBeacon>();

            for (CyPhyBeacon b : beacon) {
                // When no average RSSI has been computed yet, its value is "0.0", and the raw RSSI
                // is used in its place; an average of "0.0" with RSSI "-70" becomes "-70".
                NavBeacon nb = new NavBeacon(b);
                if(nb.avgRssi.equals("0.0")) {
                    nb.avgRssi = nb.rssi;
                }
                tmpList.add(nb);
            }

            if (tmpList.size()<=0)
                return;

            if (projectBeaconList == null || (projectBeaconList!=null && projectBeaconList.size()<=0))
                return;

            for (NavBeacon nb : tmpList) {
                //Update BeaconList
                ScannedBeacon currentBeacon = nb.toScannedBeacon();
                // The upper-cased bid is the key for every map below, so lookups in
                // projectBeaconList need upper-case project ids.
                String currentBid = currentBeacon.bid.toUpperCase(Locale.US);
                if (projectBeaconList.keySet() != null && projectBeaconList.keySet().size() > 0 && projectBeaconList.keySet().contains(currentBid.toUpperCase(Locale.US))) {
                    
                    if(Constants.PUSHMODE == Constants.PushMode.ALL || 
                            Constants.PUSHMODE == Constants.PushMode.NAV_4DBM || 
                            Constants.PUSHMODE==Constants.PushMode.NAV_N12DBM) {
                        // Navigation beacons are only tracked in the navigation push modes
                        navBeaconList.put(currentBid, nb);
                        // Navigation entries get their own time stamp, so they expire
                        // independently of the push and drag entries.
                        navBeaconTimeList.put(currentBid, System.currentTimeMillis());
                    }
                    
                    // The same type rule as for Eddystones: "d" is drag, "p" is push, anything
                    // else leaves the beacon unfiled.
                    if (projectBeaconList.get(currentBid.toUpperCase(Locale.US)).ibType.equals("d")) {
                        currentBeacon.type = "0";
                    } else if (projectBeaconList.get(currentBid.toUpperCase(Locale.US)).ibType.equals("p")) {
                        currentBeacon.type = "1";
                    } else {
                        currentBeacon.type = "-1";
                    }
                    // Moving an id into one map removes it, and its time entry, from the other
                    // map, so the beacon is counted in only one category.
                    if (currentBeacon.type.equals("1")) {
                        dragBeaconList.remove(currentBid);
                        dragBeaconTimeList.remove(currentBid);
                        pushBeaconList.put(currentBid, currentBeacon);
                        pushBeaconTimeList.put(currentBid, System.currentTimeMillis());
                    } else if (currentBeacon.type.equals("0")) {
                        pushBeaconList.remove(currentBid);
                        pushBeaconTimeList.remove(currentBid);
                        dragBeaconList.put(currentBid, currentBeacon);
                        dragBeaconTimeList.put(currentBid, System.currentTimeMillis());
                    }
                }
            }

        }
    }
    /**
     * One assign cycle. A new task is created on every run, so its result fields start empty each
     * time and carry nothing over between cycles.
     */
    private class AssignJobAsyncTask extends AsyncTask<String, ScannedBeacon, Boolean> {
        // Whether the app was in the foreground when the task ran
        private boolean appOnForeground = false;
        /**
         * Push candidates found within range in doInBackground; onPostExecute reads them on the
         * main thread.
         */
        private Collection<ScannedBeacon> returnPushBeaconList = new HashSet<ScannedBeacon>();
        private Collection<ScannedEddystone> returnPushEddystoneList = new HashSet<ScannedEddystone>();
        /**
         * The strongest valid drag iBeacon of this cycle; it stays null when no drag beacon has a
         * valid stored list.
         */
        private ScannedBeacon returnBeacon = null;
        private ScannedEddystone returnEddystone = null;
        /**
         * A snapshot of push and drag iBeacons for the progress report; a drag entry overwrites a
         * push entry with the same id.
         */
        private Map<String, ScannedBeacon> reportBeaconList = new HashMap<String, ScannedBeacon>();
        private Map<String, ScannedEddystone> reportEddystoneList = new HashMap<String, ScannedEddystone>();

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // Callbacks are skipped when the device has no Bluetooth adapter or the adapter is
            // off, but the task below still reposts so the loop survives.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mCallback != null && mBluetoothAdapter!= null && mBluetoothAdapter.isEnabled()) {
                // Push callbacks fire only in the ALL or PUSH modes, and then only with background
                // push, or with foreground push while the app is in front. With mode 3 (foreground
                // only), pushes stop as soon as the app leaves the foreground.
                if (Constants.PUSHMODE == Constants.PushMode.ALL || Constants.PUSHMODE == Constants.PushMode.PUSH) {
                    if (enabledBackgroundPush || (enabledForegroundPush && appOnForeground)) {
                        mCallback.readyToPushBeaconId(returnPushBeaconList);
                        mCallback.readyToPushEddystoneId(returnPushEddystoneList);
                    }
                }
                // Drag candidates are delivered only while drag is enabled and the app is in the
                // foreground.
                if (returnBeacon != null && enabledDrag && appOnForeground) {
                    mCallback.readyToDragBeaconId(returnBeacon);
                }
                if (returnEddystone != null && enabledDrag && appOnForeground) {
                    mCallback.readyToDragEddystoneId(returnEddystone);
                }
            }
            // Reposting here keeps the loop alive while scanning is on; the delay is read from the
            // config on every cycle.
            if (isScanning)
                mHandler.postDelayed(assignJobTask, mConfig.mBeaconScanningConfig.getForegroundScanInterval());
        }

        /**
         * Runs on the main thread with the iBeacon array published from doInBackground; the
         * Eddystones are read from the task's own report map because only iBeacons are published.
         */
        @Override
        protected void onProgressUpdate(ScannedBeacon... message) {

            if (mCallback!=null && enabledScan) {
                if (message.length>0) {
                    // The array becomes a set, so duplicates are dropped before the callback sees
                    // them.
                    mCallback.detectBeacons(new HashSet<ScannedBeacon>(Arrays.asList(message)));
                    if(Constants.PUSHMODE == Constants.PushMode.ALL || 
                            Constants.PUSHMODE == Constants.PushMode.NAV_4DBM || 
                            Constants.PUSHMODE==Constants.PushMode.NAV_N12DBM) {
                        // Passes the live values view, which the receiver keeps updating after the
                        // call.
                        mCallback.cyPhyNavigationBeacon(navBeaconList.values());
                    }
                }
                
                if (reportEddystoneList.size()>0) {
                    mCallback.detectEddystone(new HashSet<ScannedEddystone>(reportEddystoneList.values()));
                }
            }
        }

        /**
         * Clears expired failures, snapshots and reports the current beacons, expires stale
         * entries, then selects push candidates by range and the strongest valid drag beacon.
         */
        @Override
        protected Boolean doInBackground(final String... args) {
            // The lowest stored-list id accepted for push iBeacons; 0 matches the literal used in
            // the Eddystone and drag checks.
            long listThreshold = 0;

            // A negative retry timeout turns expiry off, so failure counts persist. With a timeout
            // of 60000 and a failure at 1000, the entry is cleared on the first cycle at or after
            // 61000.
            if (mConfig.mNetworkConfig.getFailureRetryTimeout()>=0) {
                for (String id : failureBeaconTimeList.keySet()) {
                    if (failureBeaconTimeList.get(id) + mConfig.mNetworkConfig.getFailureRetryTimeout()
                            <= System.currentTimeMillis()) {
                        failureBeaconTimeList.remove(id);
                        failureBeaconList.remove(id);
                    }
                }
            }

            // Read once per cycle here, so onPostExecute gates its callbacks on a value taken
            // during this run.
            appOnForeground = isAppOnForeground(mContext);

            //Copy the current push beacons into the report list
            for (String s : pushBeaconList.keySet()) {
                // Push entries go in first, so drag entries copied later win when an id appears in
                // both maps.
                reportBeaconList.put(s, pushBeaconList.get(s));
            }

            //Copy the current push Eddystones into the report list
            for (String s : pushEddystoneList.keySet()) {
                reportEddystoneList.put(s, pushEddystoneList.get(s));
            }

            //Copy the current drag beacons into the report list
            for (String s : dragBeaconList.keySet()) {
                reportBeaconList.put(s, dragBeaconList.get(s));
            }

            //Copy the current drag Eddystones into the report list
            for (String s : dragEddystoneList.keySet()) {
                reportEddystoneList.put(s, dragEddystoneList.get(s));
            }

            // Progress is published only when either report map has entries. When only Eddystones
            // exist, an empty iBeacon array is published and the callback then reports just the
            // Eddystones.
            if ((reportBeaconList!=null && reportBeaconList.size()>0) ||
                    (reportEddystoneList!=null && reportEddystoneList.size()>0)) {
                publishProgress(reportBeaconList==null ?
                        new ScannedBeacon[]{} : reportBeaconList.values().toArray(new ScannedBeacon[reportBeaconList.size()]));
            }

            //Clean up the beacon list in memory which is not used for a long time
            if (pushBeaconTimeList!=null && pushBeaconTimeList.entrySet()!=null &&
                    pushBeaconTimeList.entrySet().size()>0) {
                // An entry last seen at 10000 with a 5000 timeout is removed on the first cycle at
                // or after 15000. The shared time map means the id is dropped from both push maps.
                for (String s : pushBeaconTimeList.keySet()) {
                    if (pushBeaconTimeList.get(s)+mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval()<=
                            new Date(System.currentTimeMillis()).getTime()) {
                        pushBeaconTimeList.remove(s);
                        pushEddystoneList.remove(s);
                        pushBeaconList.remove(s);
                    }
                }
            }

            //Clean up the beacon list in memory which is not used for a long time
            if (dragBeaconTimeList!=null && dragBeaconTimeList.entrySet()!=null &&
                    dragBeaconTimeList.entrySet().size()>0) {
                // Same expiry rule for drag entries, removing the id from both drag maps.
                for (String s : dragBeaconTimeList.keySet()) {
                    if (dragBeaconTimeList.get(s)+mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval()<=
                            new Date(System.currentTimeMillis()).getTime()) {
                        dragBeaconTimeList.remove(s);
                        dragEddystoneList.remove(s);
                        dragBeaconList.remove(s);
                    }
                }
            }

            // Navigation entries expire only in the navigation modes, the same modes in which the
            // receiver adds them.
            if(Constants.PUSHMODE == Constants.PushMode.ALL || 
                    Constants.PUSHMODE == Constants.PushMode.NAV_4DBM || 
                    Constants.PUSHMODE==Constants.PushMode.NAV_N12DBM) {
                //Clean up the beacon list in memory which is not used for a long time
                if (navBeaconTimeList!=null && navBeaconTimeList.entrySet()!=null &&
                        navBeaconTimeList.entrySet().size()>0) {
                    for (String s : navBeaconTimeList.keySet()) {
                        if (navBeaconTimeList.get(s)+mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval()<=
                                new Date(System.currentTimeMillis()).getTime()) {
                            navBeaconTimeList.remove(s);
                            navBeaconList.remove(s);
                        }
                    }
                }
            }
            // Copies are taken so that the database lookups below iterate a stable snapshot while
            // the receiver keeps writing the live maps.
            HashMap<String, ScannedBeacon> tmpPushList = new HashMap<String, ScannedBeacon>(pushBeaconList);
            HashMap<String, ScannedEddystone> tmpPushESList = new HashMap<String, ScannedEddystone>(pushEddystoneList);
            //Beacon List
            if (tmpPushList.size()>0 && tmpPushList.keySet()!=null &&
                    tmpPushList.keySet().size()>0) {
                for (String s : tmpPushList.keySet()) {
                    Long listId = -1L;
                    try {
                        // The id stays -1 when the lookup throws, and a negative id skips the
                        // beacon below.
                        listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,
                                s.toLowerCase(Locale.US));
                    } catch(Exception e) {

                    }
                    // Only beacons with a stored list whose id is at least the threshold are
                    // tested against their range.
                    if (listId>=listThreshold) {
                        String data = "";
                        ScannedBeacon sb = tmpPushList.get(s);
                        try {
                            // The stored list is the JSON content saved for the lower-cased id;
                            // any failure to read it skips the beacon.
                            data = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", mContext, sb.bid.toLowerCase(Locale.US)).getData();
                        } catch(Exception e) {
                            continue;
                        }
                        // The stored JSON is parsed into NewBeaconData, which supplies the range
                        // for the check below.
                        NewBeaconData nbd = new Gson().fromJson(data, NewBeaconData.class);

                        if (nbd!=null) {
                            // A beacon is pushed only within range; a distance of 2.5 against an
                            // ibRange of "3" passes. A list without a range is not pushed.
                            if (nbd.ibRange!=null && nbd.ibRange.trim().length()>0 &&
                                    Double.parseDouble(sb.distance)<=Double.parseDouble(nbd.ibRange)) {
                                returnPushBeaconList.add(tmpPushList.get(s));
                            }
                        }
                    }
                }
            }

            //Eddystone List
            if (tmpPushESList.size()>0 && tmpPushESList.keySet()!=null &&
                    tmpPushESList.keySet().size()>0) {
                // Eddystones are checked the same way as iBeacons, with the list lookup keyed by
                // the lower-cased id and a fixed threshold of 0.
                for (String s : tmpPushESList.keySet()) {
                    Long listId = -1L;
                    try {
                        listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,
                                s.toLowerCase(Locale.US));
                    } catch(Exception e) {

                    }
                    if (listId>=0L) {
                        String data = "";
                        ScannedEddystone sb = tmpPushESList.get(s);
                        try {
                            data = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", mContext, sb.id.toLowerCase(Locale.US)).getData();
                        } catch(Exception e) {
                            continue;
                        }
                        NewBeaconData nbd = null;
                        nbd = new Gson().fromJson(data, NewBeaconData.class);

                        if (nbd!=null) {
                            // The distance is compared with the stored range. A distance of 4.0
                            // against a range of "3" is not pushed; a missing or blank range
                            // excludes the Eddystone.
                            if (nbd.ibRange!=null && nbd.ibRange.trim().length()>0 &&
                                    Double.parseDouble(sb.distance)<=Double.parseDouble(nbd.ibRange)) {
                                returnPushEddystoneList.add(tmpPushESList.get(s));
                            }
                        }
                    }
                }
            }

            // A second drag expiry pass, which also removes the same ids from the push maps; it
            // catches entries that expired after the first pass.
            if (dragBeaconTimeList!=null && dragBeaconTimeList.entrySet()!=null &&
                    dragBeaconTimeList.entrySet().size()>0) {
                for (String s : dragBeaconTimeList.keySet()) {
                    if (dragBeaconTimeList.get(s)+mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval()<=new Date(System.currentTimeMillis()).getTime()) {
                        pushBeaconTimeList.remove(s);
                        pushBeaconList.remove(s);
                        dragBeaconTimeList.remove(s);
                        dragBeaconList.remove(s);
                    }
                }
            }

            //Pick the strongest drag beacon that has a valid CP list
            HashMap<String, ScannedBeacon> tmpDragList = new HashMap<String, ScannedBeacon>(dragBeaconList);
            // Snapshots of the drag maps, taken after expiry, are what the strongest-signal
            // selection below runs on.
            HashMap<String, ScannedEddystone> tmpDragEsList = new HashMap<String, ScannedEddystone>(dragEddystoneList);

            if (tmpDragList.size()>0 && tmpDragList.keySet()!=null &&
                    tmpDragList.keySet().size()>0) {
                // Starting at -200 lets any real RSSI win. Given -70, -55 and -80, the beacon at
                // -55 is chosen; a later tie does not replace an earlier pick because the test is
                // strict.
                Double selectedRssi = -200.0;
                for (String s : tmpDragList.keySet()) {
                    Long listId = -1L;
                    try {
                        listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,
                                s.toLowerCase(Locale.US));
                    } catch(Exception e) {

                    }
                    if (listId>=0L) {
                        boolean isCPListValid = false;
                        try {
                            // A stored list must exist and also be valid for its list id; any
                            // exception counts as invalid.
                            isCPListValid = CyPhyDatabaseHandler.getInstance().isCPListValid("a@12345678", mContext,
                                    listId);
                        } catch(Exception e) {

                        }
                        if (isCPListValid) {
                            ScannedBeacon sb = tmpDragList.get(s);
                            if (Double.valueOf(sb.rssi) > selectedRssi) {
                                selectedRssi = Double.valueOf(sb.rssi);
                                returnBeacon = sb;
                            }
                        }
                    }
                }
            }


            if (tmpDragEsList.size()>0 && tmpDragEsList.keySet()!=null &&
                    tmpDragEsList.keySet().size()>0) {
                // Same strongest-signal selection for Eddystones, with its own starting threshold
                // of -200.
                Double selectedRssi = -200.0;
                for (String s : tmpDragEsList.keySet()) {
                    Long listId = -1L;
                    try {
                        listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,
                                s.toLowerCase(Locale.US));
                    } catch(Exception e) {

                    }
                    if (listId>=0L) {
                        boolean isCPListValid = false;
                        try {
                            isCPListValid = CyPhyDatabaseHandler.getInstance().isCPListValid("a@12345678", mContext,
                                    listId);
                        } catch(Exception e) {

                        }
                        if (isCPListValid) {
                            ScannedEddystone sb = tmpDragEsList.get(s);
                            if (Double.valueOf(sb.rssi) > selectedRssi) {
                                selectedRssi = Double.valueOf(sb.rssi);
                                returnEddystone = sb;
                            }
                        }
                    }
                }
            }
            // onPostExecute does not read this result; it works only from the task's fields.
            return null;
        }

        /**
         * Checks whether the app process is in the foreground
         * @return {@link Boolean}
         */
        private boolean isAppOnForeground(Context context) {
            // Only the process named after the package counts. A released detector (no context) or
            // a null process list means the app is not in front.
            if (context == null) {
                // A released detector has no context, so the app is reported as not in front.
                return false;
            }
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            // Only a process whose name equals the package and whose importance is FOREGROUND
            // counts.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Emptying records makes DivisionAsyncTask consider every nearby id again on its next cycle.
     */
    public void removeAllRecords() {
        if(records!=null) {
            records.clear();
        }
    }

    /**
     * The id is upper-cased to match how records stores ids; a null bid throws
     * NullPointerException.
     */
    public void removeDedicatedRecords(String bid) {
        if(records!=null) {
            records.remove(bid.toUpperCase(Locale.US));
        }
    }

    /**
     * Merges the given project beacons into the map, keying one entry under each of its beacon
     * ids. Existing entries are never removed here, a later entry with the same id overwrites an
     * earlier one, and a null list throws.
     */
    public void setProjectBeaconList(List<ProjectBeaconData.ProjectBeacon> list) {
        if (projectBeaconList==null) {
            projectBeaconList = new ConcurrentHashMap<String, ProjectBeaconData.ProjectBeacon>();
        }
        for (ProjectBeaconData.ProjectBeacon pb : list) {
            if (pb.getBeaconId()!=null && pb.getBeaconId().size()>0) {
                for (String s : pb.getBeaconId()) {
                    projectBeaconList.put(s, pb);
                }
            }
        }
    }

    /**
     * Starts one network cycle if INTERNET is granted. Without it, no task runs and so nothing
     * reposts; the loop stays stopped until scanning is started again.
     */
    private final Runnable divisionTask = new Runnable() {
        public void run() {
            if(checkNetworkPermission()) {
                new DivisionAsyncTask().execute();
            }
        }
    };

    /**
     * Upper-case ids whose stored lists are known to be current; DivisionAsyncTask skips them
     * until they are removed by removeAllRecords or removeDedicatedRecords.
     */
    private static Set<String> records = new HashSet<String>();

    /**
     * One network cycle with up to three GET requests. The first checks push ids that already have
     * stored lists. The second fetches push ids that lack lists or need an update. The third
     * fetches every drag id not yet recorded. Each id still unresolved afterwards gets its failure
     * count raised.
     */
    private class DivisionAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            String resultJson = "";
            HashMap<String, String> map = null;

            // Snapshots of the live maps, so the sets built below do not change while the requests
            // run.
            HashMap<String, ScannedBeacon> tDrag = new HashMap<>(dragBeaconList);
            HashMap<String, ScannedBeacon> tPush = new HashMap<>(pushBeaconList);
            HashMap<String, ScannedEddystone> tDragEs = new HashMap<>(dragEddystoneList);
            HashMap<String, ScannedEddystone> tPushEs = new HashMap<>(pushEddystoneList);

            // Push ids with a stored list go to matchedBid, and those without one go to
            // unmatchedBid; the first request can add more ids to unmatchedBid.
            Set<String> matchedBid = new HashSet<String>();
            Set<String> unmatchedBid = new HashSet<String>();
            // Drag beacons, always fetched in full
            Set<String> invalidBid = new HashSet<String>();

            // Include drag and push beacon, skipping those over the failure limit or already recorded
            if (tDrag != null && tDrag.keySet() != null) {
                for (String bid : tDrag.keySet()) {
                    // An id is skipped when the failure limit is zero or more and its count has
                    // reached the limit, or when records already holds it. With a limit of 2 and a
                    // count of 2 it is skipped; with a limit of -1, failure counts never cause a
                    // skip.
                    if ((mConfig.mNetworkConfig.getFailureLimit()>=0 &&
                                    failureBeaconList != null &&
                                    failureBeaconList.size() > 0 &&
                                    failureBeaconList.keySet().contains(bid) &&
                                    failureBeaconList.get(bid) >= mConfig.mNetworkConfig.getFailureLimit())
                            || (records != null && records.size() > 0 && records.contains(bid.toUpperCase(Locale.US)))) {
                        continue;
                    }
                    invalidBid.add(bid);
                }
            }

            if (tDragEs != null && tDragEs.keySet() != null) {
                for (String bid : tDragEs.keySet()) {
                    if ((mConfig.mNetworkConfig.getFailureLimit()>=0 &&
                                    failureBeaconList != null &&
                                    failureBeaconList.size() > 0 &&
                                    failureBeaconList.keySet().contains(bid) &&
                                    failureBeaconList.get(bid) >= mConfig.mNetworkConfig.getFailureLimit())
                            || (records != null && records.size() > 0 && records.contains(bid.toUpperCase(Locale.US)))) {
                        continue;
                    }
                    invalidBid.add(bid);
                }
            }

            if (tPush != null && tPush.keySet() != null) {
                for (String bid : tPush.keySet()) {
                    if ((mConfig.mNetworkConfig.getFailureLimit()>=0 &&
                                    failureBeaconList != null &&
                                    failureBeaconList.size() > 0 &&
                                    failureBeaconList.keySet().contains(bid) &&
                                    failureBeaconList.get(bid) >= mConfig.mNetworkConfig.getFailureLimit())
                            || (records != null && records.size() > 0 && records.contains(bid.toUpperCase(Locale.US)))) {
                        continue;
                    }
                    // A push id not in records is classified by whether a stored list exists; a
                    // lookup that throws leaves -1, so the id counts as unmatched.
                    Long listId = -1L;
                    try {
                        listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,
                                bid.toLowerCase(Locale.US));
                    } catch (Exception e) {

                    }
                    if (listId != -1L) {
                        matchedBid.add(bid);
                    } else {
                        unmatchedBid.add(bid);
                    }
                }
            }

            if (tPushEs != null && tPushEs.keySet() != null) {
                for (String bid : tPushEs.keySet()) {
                    if ((mConfig.mNetworkConfig.getFailureLimit()>=0 &&
                                    failureBeaconList != null &&
                                    failureBeaconList.size() > 0 &&
                                    failureBeaconList.keySet().contains(bid) &&
                                    failureBeaconList.get(bid) >= mConfig.mNetworkConfig.getFailureLimit())
                            || (records != null && records.size() > 0 && records.contains(bid.toUpperCase(Locale.US)))) {
                        continue;
                    }
                    Long listId = -1L;
                    try {
                        listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,
                                bid.toLowerCase(Locale.US));
                    } catch (Exception e) {

                    }
                    if (listId != -1L) {
                        matchedBid.add(bid);
                    } else {
                        unmatchedBid.add(bid);
                    }
                }
            }

            // Check the stored CP lists against the server in one batch
            if (matchedBid.size() > 0) {
                CustomHttpURLConnection con = null;
                String urlparam = "";
                try {
                    map = new HashMap<String, String>();
                    int count = 0;
                    String batteryStr = "";
                    // The ids are joined with commas and no trailing comma, while each battery
                    // value is followed by a comma. Ids A and B with batteries 90 and 80 give
                    // "A,B" and "90,80,"; both strings follow the same set order.
                    Iterator<String> i = matchedBid.iterator();
                    while (i.hasNext()) {
                        String bid = i.next();
                        urlparam += ((count == 0) ? "" : ",") + bid;
                        if (tDrag.containsKey(bid)) {
                            batteryStr += tDrag.get(bid).battery + ",";
                        } else if (tDragEs.containsKey(bid)) {
                            batteryStr += tDragEs.get(bid).battery + ",";
                        } else if (tPush.containsKey(bid)) {
                            batteryStr += tPush.get(bid).battery + ",";
                        } else if (tPushEs.containsKey(bid)) {
                            batteryStr += tPushEs.get(bid).battery + ",";
                        } else {
                            // An id found in no snapshot still adds an empty field, so the battery
                            // positions stay aligned with the ids.
                            batteryStr += ",";
                        }
                        count++;
                    }
                    map.put("ibeaconId", urlparam);
                    map.put("action", "get");
                    map.put("type", "android");
                    map.put("user_mac", Tools.getMacAddress(mContext));
                    map.put("battery", batteryStr);
                    map.put("mode", "0");
                    map.put("sdk_version", "android_" + CyPhy.getVersion());
                    try {
                        // The project id comes from the first stored user record; without one, the
                        // parameter is left out.
                        UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
                        map.put("projectId", user.getProjectId());
                    } catch (Exception e) {

                    }

                    // The base URL is picked by the current domain index, so setDomainDynamic
                    // affects this request only when that index is 0.
                    String cppUrl = cloudName[CyPhy.getCurrentDomain()]+"cms/api/cpp2.php";
                    con = new CustomHttpURLConnection(cppUrl,"GET",map);
                    con.establish();
                    if (con.getResponseCode() == 200) {
                        resultJson = con.getResponse();
                        if (resultJson != null &&
                                (resultJson.length() > 0 && !resultJson.equals(""))) {
                            // A body containing a "404" code string is treated as carrying no
                            // device data.
                            if (!resultJson.contains("\"code\":\"404\"") &&
                                    resultJson.trim().length() > 0) {
                                // Empty url fields are removed, and an empty area1 array becomes
                                // an empty object, so Gson can map area1 onto an object field.
                                DeviceDetailsObject deviceDetails = new Gson().fromJson(resultJson.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"),
                                        DeviceDetailsObject.class);
                                if (deviceDetails != null &&
                                        deviceDetails.devices != null) {
                                    if (deviceDetails.devices.size() > 0) {
                                        for (DeviceDetailsObject.Device device : deviceDetails.devices) {
                                            if (device.area1 != null &&
                                                    device.area1.slideshow != null &&
                                                    device.area1.slideshow.size() > 0) {
                                                // Values from the server's first slide and device
                                                // record; the stored list is compared against these
                                                // below.
                                                String devPlaylistId = device.area1.slideshow.get(0).playlistId;
                                                String devPlaylistUpdatedTime = device.area1.slideshow.get(0).playlistUpdatedTime;
                                                String devBreakTime = device.area1.slideshow.get(0).breakTime;
                                                String devRepushMins = device.repushMins;
                                                String devRepushTimes = device.rePushTimes;
                                                String devDeviceUpdated = device.lastUpdate;
                                                String rangeString = device.ibRange;
                                                String pushString = device.pushStatus;
                                                if (device.ibeaconId != null && device.ibeaconId.length() > 0) {
                                                    // A device can cover several beacons, listed as
                                                    // comma-separated ids.
                                                    String[] bidList = (device.ibeaconId.contains(",")) ?
                                                            device.ibeaconId.split(",") : new String[]{device.ibeaconId};
                                                    if (bidList != null && bidList.length > 0) {
                                                        // Move beacons between push and drag as the server says
                                                        for (String id : bidList) {
                                                            // The server's push status moves a beacon between
                                                            // categories: "0" moves it to drag, "1" to push. Ids
                                                            // are looked up as given, so they match only when
                                                            // the server uses the same case as the map keys.
                                                            if (pushString.equals("0") && pushBeaconList.containsKey(id)) {
                                                                ScannedBeacon sb = pushBeaconList.get(id);
                                                                pushBeaconList.remove(id);
                                                                dragBeaconList.put(id, sb);
                                                            } else if (pushString.equals("1") && dragBeaconList.containsKey(id)) {
                                                                ScannedBeacon sb = dragBeaconList.get(id);
                                                                dragBeaconList.remove(id);
                                                                pushBeaconList.put(id, sb);
                                                            } else if (pushString.equals("0") && pushEddystoneList.containsKey(id)) {
                                                                ScannedEddystone sb = pushEddystoneList.get(id);
                                                                pushEddystoneList.remove(id);
                                                                dragEddystoneList.put(id, sb);
                                                            } else if (pushString.equals("1") && dragEddystoneList.containsKey(id)) {
                                                                ScannedEddystone sb = dragEddystoneList.get(id);
                                                                dragEddystoneList.remove(id);
                                                                pushEddystoneList.put(id, sb);
                                                            }
                                                        }
                                                        // For each id, decides whether its stored list must
                                                        // be fetched again.
                                                        for (String id : bidList) {
                                                            Long listId = -1L;
                                                            try {
                                                                listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext, id.toLowerCase(Locale.US));
                                                            } catch (Exception e) {

                                                            }
                                                            boolean needUpdate = false;
                                                            // A missing stored list always needs an update.
                                                            if (listId < 0L) {
                                                                needUpdate = true;
                                                            } else {
                                                                String data = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", mContext, id.toLowerCase(Locale.US)).getData();
                                                                // Empty data, or data holding an empty area1 array,
                                                                // always needs an update.
                                                                if (data == null || (data != null && data.trim().length() <= 0) || data.contains("\"area1\":[]")) {
                                                                    needUpdate = true;
                                                                } else {
                                                                    NewBeaconData nbd = null;
                                                                    try {
                                                                        nbd = new Gson().fromJson(data, NewBeaconData.class);
                                                                    } catch (Exception e) {
                                                                        needUpdate = true;
                                                                    }
                                                                    if (nbd != null &&
                                                                            nbd.area1 != null &&
                                                                            nbd.area1.slideshow != null &&
                                                                            nbd.area1.slideshow.size() > 0) {
                                                                        try {
                                                                            String domain = nbd.domain;
                                                                            String pushPeriod = nbd.pushPeriod;
                                                                            String counter = nbd.counter;
                                                                            String range = nbd.ibRange;
                                                                            String mode = nbd.mode;
                                                                            String cpListUpdate = nbd.lastUpdate;
                                                                            String playlistUpdate = nbd.area1.slideshow.get(0).playlistUpdatedTime;
                                                                            String playlistId = nbd.area1.slideshow.get(0).playlistId;
                                                                            String breakTime = nbd.area1.slideshow.get(0).breakTime;

                                                                            // Checks in order: domain must be "1", then last
                                                                            // update, playlist time, playlist id, break time,
                                                                            // repush minutes, repush count, range, and mode
                                                                            // against push status; the first mismatch forces an
                                                                            // update. The optional fields are compared only when
                                                                            // both sides are non-null, so a stored range of "3"
                                                                            // against a server range of "5" forces one.
                                                                            if (!domain.equals("1")) {
                                                                                needUpdate = true;
                                                                            } else {
                                                                                if (!devDeviceUpdated.equals(cpListUpdate)) {
                                                                                    needUpdate = true;
                                                                                } else {
                                                                                    if (!playlistUpdate.equals(devPlaylistUpdatedTime)) {
                                                                                        needUpdate = true;
                                                                                    } else {
                                                                                        if (!playlistId.equals(devPlaylistId)) {
                                                                                            needUpdate = true;
                                                                                        } else {
                                                                                            if (breakTime != null && devBreakTime != null &&
                                                                                                    !breakTime.equals(devBreakTime)) {
                                                                                                needUpdate = true;
                                                                                            } else {
                                                                                                if (pushPeriod != null && devRepushMins != null &&
                                                                                                        !pushPeriod.equals(devRepushMins)) {
                                                                                                    needUpdate = true;
                                                                                                } else {
                                                                                                    if (counter != null && devRepushTimes != null &&
                                                                                                            !counter.equals(devRepushTimes)) {
                                                                                                        needUpdate = true;
                                                                                                    } else {
                                                                                                        if (range != null && rangeString != null &&
                                                                                                                !range.equals(rangeString)) {
                                                                                                            needUpdate = true;
                                                                                                        } else {
                                                                                                            if (mode != null && pushString != null &&
                                                                                                                    !mode.equals(pushString)) {
                                                                                                                needUpdate = true;
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // Any exception while comparing, such as a null
                                                                            // domain, is treated as needing an update.
                                                                            needUpdate = true;
                                                                        }
                                                                    } else {
                                                                        needUpdate = true;
                                                                    }
                                                                }
                                                            }

                                                            // Ids that need an update join unmatchedBid for the
                                                            // fetch below; the rest go into records, so later
                                                            // cycles skip them.
                                                            if (needUpdate) {
                                                                unmatchedBid.add(id.toUpperCase(Locale.US));
                                                            } else {
                                                                records.add(id.toUpperCase(Locale.US));
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (device.ibeaconId != null && device.ibeaconId.length() > 0) {
                                                // Devices without a slideshow are fetched again in full
                                                String[] bidList = (device.ibeaconId.contains(",")) ?
                                                        device.ibeaconId.split(",") : new String[]{device.ibeaconId};
                                                // Each id of a device without a slideshow is queued
                                                // for a full fetch.
                                                if (bidList != null && bidList.length > 0) {
                                                    for (String id : bidList) {
                                                        unmatchedBid.add(id.toUpperCase(Locale.US));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                } finally {
                    // The connection is released whether the request succeeded or threw.
                    if (con!=null) {
                        con.release();
                    }
                }
            }

            // Fetches full device details for push ids that lack a current list.
            if (unmatchedBid.size() > 0) {
                CustomHttpURLConnection con = null;
                String urlparam = "";
                DeviceDetailsObject deviceDetails = null;
                try {
                    map = new HashMap<String, String>();
                    int count = 0;
                    Iterator<String> i = unmatchedBid.iterator();
                    while (i.hasNext()) {
                        String bid = i.next();
                        urlparam += ((count == 0) ? "" : ",") + bid;
                        count++;
                    }
                    map.put("ibeaconId", urlparam);
                    map.put("sdk_version", "android_" + CyPhy.getVersion());
                    map.put("action", "get");
                    try {
                        UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
                        map.put("projectId", user.getProjectId());
                    }  catch (Exception e) {

                    }

                    // Full details come from a different endpoint than the batch check; the
                    // projectId parameter is added the same way when a user record exists.
                    String cppUrl = cloudName[CyPhy.getCurrentDomain()]+"cms/api/deviceDetailsApi2.php";
                    con = new CustomHttpURLConnection(cppUrl,"GET",map);
                    con.establish();
                    if (con.getResponseCode() == 200) {
                        resultJson = con.getResponse();
                        deviceDetails = new Gson().fromJson(resultJson.replaceAll(",\"url\":\"\"", "").
                                replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                    } else {
                        // A non-200 status hands the default beacon to the callback; any exception
                        // from that is caught with the request's own.
                        sendDefaultBeacon();
                    }
                } catch (Exception e) {

                } finally {
                    if(con!=null) {
                        con.release();
                    }
                }
                if (deviceDetails != null && deviceDetails.devices != null) {
                    if (deviceDetails.devices.size() > 0) {
                        for (DeviceDetailsObject.Device device : deviceDetails.devices) {
                            if (device.area1 != null) {
                                String idList = device.ibeaconId;
                                // The device is serialized back with the shared Gson, with empty
                                // url fields removed; the same JSON is stored for each of its ids.
                                String jsonStr = mGson.toJson(device).replaceAll(",\"url\":\"\"", "");
                                if (idList != null && idList.length() > 0) {
                                    String[] bidList = idList.split(",");
                                    if (bidList != null && bidList.length > 0) {
                                        List<String> removeableList = new ArrayList<String>();

                                        for (String id : bidList) {
                                            try {
                                                // A device with no slides has each of its stored
                                                // lists deleted, and its ids stay in unmatchedBid.
                                                if (device.area1 == null ||
                                                        (device.area1 != null &&
                                                                device.area1.slideshow == null) ||
                                                        (device.area1 != null &&
                                                                device.area1.slideshow != null &&
                                                                device.area1.slideshow.size() <= 0)) {
                                                    removeableList.add(id);
                                                    CyPhyDatabaseHandler.getInstance().deleteCPListRecord("a@12345678", mContext, id);
                                                } else {
                                                    // Removing the id here keeps it from being counted
                                                    // as a failure below; this works only when the
                                                    // server returns the id in the same case as the set.
                                                    if (unmatchedBid.contains(id)) {
                                                        unmatchedBid.remove(id);
                                                    }
                                                    // The list is stored under the lower-cased id, the
                                                    // first slide's steps and events are parsed, and the
                                                    // upper-cased id is recorded as current.
                                                    Tools.insertCPList(mContext, jsonStr, id.toLowerCase(Locale.US));
                                                    Tools.parseDat(mContext, device.area1.slideshow.get(0).steps,
                                                            device.dragX, (device.cpp != null),
                                                            device.device,
                                                            device.area1.slideshow.get(0).eventId,
                                                            device.area1.slideshow.get(0).event,
                                                            device.area1.slideshow.get(0).eventTime,
                                                            device.area1.slideshow.get(0).eventType,
                                                            device.area1.slideshow.get(0).eventGps,
                                                            device.domain,
                                                            device.area1.slideshow.get(0).deviceGps,
                                                            device.area1.slideshow.get(0).breakTime);
                                                    records.add(id.toUpperCase(Locale.US));
                                                }
                                            } catch (Exception ce) {

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Every id still unmatched gets its count raised and its failure time reset: an id
                // with no entry gets 1, and one at 2 goes to 3.
                for (String id : unmatchedBid) {
                    failureBeaconList.put(id, (failureBeaconList != null &&
                            failureBeaconList.size() > 0 &&
                            failureBeaconList.keySet().contains(id)) ? (failureBeaconList.get(id) + 1) : 1);

                    failureBeaconTimeList.put(id, System.currentTimeMillis());
                }
            }

            // Fetches full details for drag ids not yet recorded, with the same storing and
            // failure counting as the unmatched request.
            if (invalidBid.size() > 0) {
                CustomHttpURLConnection con = null;
                String urlparam = "";
                DeviceDetailsObject deviceDetails = null;
                try {
                    map = new HashMap<String, String>();
                    int count = 0;
                    Iterator<String> i = invalidBid.iterator();
                    while (i.hasNext()) {
                        String bid = i.next();
                        urlparam += ((count == 0) ? "" : ",") + bid;
                        count++;
                    }
                    map.put("ibeaconId", urlparam);
                    map.put("sdk_version", "android_" + CyPhy.getVersion());
                    map.put("action", "get");
                    try {
                        UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
                        map.put("projectId", user.getProjectId());
                    }  catch (Exception e) { }

                    String cppUrl = cloudName[CyPhy.getCurrentDomain()]+"cms/api/deviceDetailsApi2.php";
                    con = new CustomHttpURLConnection(cppUrl,"GET",map);
                    con.establish();
                    if (con.getResponseCode() == 200) {
                        resultJson = con.getResponse();
                        deviceDetails = new Gson().fromJson(resultJson.replaceAll(",\"url\":\"\"", "").
                                replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                    } else {
                        sendDefaultBeacon();
                    }
                } catch (Exception e) {

                } finally {
                    if(con!=null) {
                        con.release();
                    }
                }
                if (deviceDetails != null && deviceDetails.devices != null) {
                    if (deviceDetails.devices.size() > 0) {
                        for (DeviceDetailsObject.Device device : deviceDetails.devices) {
                            if (device.area1 != null) {
                                String idList = device.ibeaconId;
                                String jsonStr = mGson.toJson(device).replaceAll(",\"url\":\"\"", "");
                                if (idList != null && idList.length() > 0) {
                                    String[] bidList = idList.split(",");
                                    if (bidList != null && bidList.length > 0) {
                                        List<String> removeableList = new ArrayList<String>();

                                        for (String id : bidList) {
                                            try {
                                                if (device.area1 == null ||
                                                        device.area1.slideshow == null ||
                                                        device.area1.slideshow.size() <= 0) {
                                                    removeableList.add(id);
                                                    CyPhyDatabaseHandler.getInstance().deleteCPListRecord("a@12345678", mContext, id);
                                                } else {
                                                    if (invalidBid.contains(id)) {
                                                        invalidBid.remove(id);
                                                    }
                                                    Tools.insertCPList(mContext, jsonStr, id.toLowerCase(Locale.US));
                                                    Tools.parseDat(mContext, device.area1.slideshow.get(0).steps,
                                                            device.dragX, (device.cpp != null),
                                                            device.device,
                                                            device.area1.slideshow.get(0).eventId,
                                                            device.area1.slideshow.get(0).event,
                                                            device.area1.slideshow.get(0).eventTime,
                                                            device.area1.slideshow.get(0).eventType,
                                                            device.area1.slideshow.get(0).eventGps,
                                                            device.domain,
                                                            device.area1.slideshow.get(0).deviceGps,
                                                            device.area1.slideshow.get(0).breakTime);
                                                    records.add(id.toUpperCase(Locale.US));
                                                }
                                            } catch (Exception ce) {

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Drag ids still unresolved are counted as failures the same way, so they are
                // skipped once they reach the limit.
                for (String id : invalidBid) {
                    failureBeaconList.put(id, (failureBeaconList != null &&
                            failureBeaconList.size() > 0 &&
                            failureBeaconList.keySet().contains(id)) ? (failureBeaconList.get(id) + 1) : 1);

                    failureBeaconTimeList.put(id, System.currentTimeMillis());
                }
            }
            return null;
        }

        /**
         * Hands the project's default beacon to the callback as a special beacon
         * when the device details request does not succeed.
         */
        private void sendDefaultBeacon() throws Exception {
            // Does nothing unless an SDK instance exists and it holds a default beacon.
            if (CyPhy.getInstance() != null && CyPhy.getInstance().getDefaultBeacon() != null) {
                DeviceDetailsObject.Device defaultBeacon = CyPhy.getInstance().getDefaultBeacon();
                // The scanned beacon is built from the default device id and fixed string values;
                // its upper-cased bid also names the playlist file below.
                ScannedBeacon sb = new ScannedBeacon(defaultBeacon.ibeaconId, "-60", "100", "1");
                CyPhyDat dat = new CyPhyDat();
                dat.physicalContent = sb;
                dat.range = defaultBeacon.ibRange;
                // The repush limit is the parsed count, or 99999 when empty. The repush time
                // converts minutes to milliseconds, so "5" gives 300000, and an empty value gives
                // 120000.
                dat.repushLimitPerDay = String.valueOf((defaultBeacon.rePushTimes != null && defaultBeacon.rePushTimes.length() > 0) ?
                        Integer.parseInt(defaultBeacon.rePushTimes) : 99999);
                dat.repushTimeInMs = String.valueOf((defaultBeacon.repushMins != null && defaultBeacon.repushMins.length() > 0) ?
                        Long.parseLong(defaultBeacon.repushMins) * 60L * 1000L : 120000L);

                // Only the first slide and its first step are used; when either is missing, the
                // exception propagates to the caller's catch.
                DeviceDetailsObject.Slideshow slide = defaultBeacon.area1.slideshow.get(0);
                DeviceDetailsObject.Step step = slide.steps.get(0);

                DraggedMedia media = new DraggedMedia();
                media.setFilePath(Constants.PATH_DRAG + sb.bid.toUpperCase(Locale.US) + ".playlist");
                media.mediaType = "Beacon";
                media.mediaDel = step.del;
                media.mediaDesc = step.desc;
                media.mediaEvent = slide.event;
                media.mediaEventId = slide.eventId;
                media.mediaEventType = slide.eventType;
                media.mediaEventGps = slide.eventGps;
                media.mediaDeviceGps = slide.deviceGps;
                String mediaGps = step.gps;
                // GPS is expected as "lat:long", so "1.3:103.8" gives "1.3" and "103.8"; without a
                // colon, both are null.
                if (mediaGps != null && mediaGps.contains(":")) {
                    media.mediaGPSLat = mediaGps.split(":")[0];
                    media.mediaGPSLong = mediaGps.split(":")[1];
                } else {
                    media.mediaGPSLat = null;
                    media.mediaGPSLong = null;
                }
                media.setHash(step.hash);
                String mediaInfo = step.info;
                // The info prefix picks the field: "mailto::" sets the email, "sms::" the SMS, and
                // anything else the link. For example, "sms::123" sets the SMS to "123" and leaves
                // the email and link null.
                media.mediaInfoEmail = (mediaInfo != null && mediaInfo.contains("mailto::")) ?
                        mediaInfo.replace("mailto::", "") : null;
                media.mediaInfoLink = (mediaInfo != null && !mediaInfo.contains("mailto::") && !mediaInfo.contains("sms::")) ?
                        mediaInfo.replace("mailto::", "") : null;
                media.mediaInfoSMS = (mediaInfo != null && mediaInfo.contains("sms::")) ?
                        mediaInfo.replace("sms::", "") : null;
                media.mediaLoc = step.loc;
                media.mediaPreviewImagePath = step.prefix + step.img;
                media.mediaPreviewLargeImagePath = step.prefix + step.img;
                media.mediaShMode = step.sh;
                media.mediaTag = step.tag;
                media.mediaTelNo = step.tel;
                String url;
                // The URL at key _1 is preferred, with _0 used when _1 is null.
                if (step.url._1 != null) {
                    url = step.url._1;
                } else {
                    url = step.url._0;
                }
                media.mediaURL = Tools.parseUrl(mContext, url);
                media.mMediaId = step.mediaId;
                media.mDevice = defaultBeacon.device;
                media.mDatPath = step.imgId;
                media.mDestination = step.destination;
                media.mShareId = step.shareid;
                media.mImageId = step.imageid;
                media.mediaEventBreakTime = slide.breakTime;
                media.mediaPopupArray = new ArrayList<>();
                // Each server message becomes a popup with its period, type and URL; with no
                // messages, the popup list stays empty.
                if (defaultBeacon.message != null && defaultBeacon.message.size() > 0) {
                    for (DeviceDetailsObject.Message ms : defaultBeacon.message) {
                        DraggedMedia.Popup item = media.new Popup();
                        item.period = ms.period;
                        item.type = ms.type;
                        item.url = ms.url;
                        media.mediaPopupArray.add(item);
                    }
                }
                media.action = step.dragAction;
                media.actionTime = step.dragActionAfterSec;
                dat.mediaContent = media;
                mCallback.receivedSpecialBeacon(dat);
            }
        }

        public void onPostExecute(Void result) {
            // Reposting after each run keeps the network loop going at the configured cycle while
            // scanning is on.
            if (isScanning)
                mHandler.postDelayed(divisionTask, mConfig.mNetworkConfig.getNetworkCycle());
        }

        /**
         * Removes any queued divisionTask, so only the repost from this run's onPostExecute
         * schedules the next cycle.
         */
        public void onPreExecute() {
            mHandler.removeCallbacks(divisionTask);
        }
    }

    /**
     * Restarts both loops without touching the receiver, the job or the resolver; throws
     * IOException when the Bluetooth permissions are missing.
     */
    public void startScanning() throws IOException {
        if(checkBlueToothPermission()) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_BEACON, "Start Beacon Detector");
            }
            mHandler.removeCallbacks(divisionTask);
            mHandler.removeCallbacks(assignJobTask);
            isScanning = true;
            mCurrent = this;
            mHandler.post(divisionTask);
            mHandler.post(assignJobTask);
        } else {
            throw new IOException("Permission not granted");
        }
    }

    /**
     * Stops both loops after the task in flight; the receiver, job and resolver keep running, so
     * the maps keep filling until setCyPhyScan(false) or setCyPhyService(false) is called.
     */
    public void stopScanning() throws NullPointerException {
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_BEACON, "Stop Beacon Detector");
        }
        isScanning = false;
        mHandler.removeCallbacks(divisionTask);
        mHandler.removeCallbacks(assignJobTask);
    }
}
