/*
 * Holds the SDK's tunable settings as four setting groups, each created with defaults when the
 * enclosing object is built: network, beacon scanning, drag sensing and extra options.
 * DragMotionManager reads the drag-sensing group through its mDragSensingConfig field while it
 * processes sensor events. Most setters for intervals, counts and levels clamp input or fall back
 * to a default. Domain, flag and mode setters store what they are given. The four groups are
 * non-static inner classes, so each needs an enclosing instance, while ScanningMode is a static,
 * immutable value type that maps an int to a mode and a name.
 */
package com.pelvinor.sdk.controller;

import android.text.format.DateUtils;

public class CyPhyConfig {

    /**
     * These groups are public, mutable fields, so callers can read or replace any group directly.
     */
    public NetworkConfig mNetworkConfig = new NetworkConfig ();
    public BeaconScanningConfig mBeaconScanningConfig = new BeaconScanningConfig ();
    public DragSensingConfig mDragSensingConfig = new DragSensingConfig ();
    public ExtraConfig mExtraConfig = new ExtraConfig ();

    @SuppressWarnings ( "unused" )
    public class NetworkConfig {

        // The default matches the value setFailureLimit stores for any negative count.
        private int mFailureLimit = -1;
        // 5 seconds, which is 5000 ms; the setter accepts any value unchanged, including zero or
        // negative.
        private long mNetworkCycle = 5 * DateUtils.SECOND_IN_MILLIS;
        // 3 hours, which is 10,800,000 ms.
        private long mFailureRetryTimeout = 3L * DateUtils.HOUR_IN_MILLIS;
        private boolean mCustomDomain = false;

        // None of the shown domain getters consult mCustomDomain; they return these strings
        // whether or not it is set.
        private String mCloudDomain = "https://cloud.beacon-vendor.example/";
        private String mApiDomain = "https://api.beacon-vendor.example/";
        private String mShareDomain = "https://share.beacon-vendor.example/";
        private String mBatteryReportDomain = "https://cloud.beacon-vendor.example/";

        public void setFailureLimit(int count) {
            // Collapses every negative count to -1, so -5 and -1 both store -1, while 0 and
            // positive counts are stored as given.
            mFailureLimit = (count < 0 ? -1 : count);
        }

        public int getFailureLimit() {
            return mFailureLimit;
        }

        public void setFailureRetryTimeout(long mTimeout) {
            mFailureRetryTimeout = mTimeout;
        }

        public long getFailureRetryTimeout() {
            return mFailureRetryTimeout;
        }

        public void setNetworkCycle(long cycle) {
            mNetworkCycle = cycle;
        }

        public long getNetworkCycle() {
            return mNetworkCycle;
        }

        public void enableCustomDomain(boolean enable) {
            mCustomDomain = enable;
        }

        public boolean getCustomDomainEnabled() {
            return mCustomDomain;
        }

        public void setCloudDomain(String cloudDomain) {
            mCloudDomain = cloudDomain;
        }

        public String getCloudDomain() {
            return mCloudDomain;
        }

        public String getBatteryReportDomain() {
            return mBatteryReportDomain;
        }

        public String getApiDomain() {
            return mApiDomain;
        }

        public String getShareDomain() {
            return mShareDomain;
        }

        public void setApiDomain(String apiDomain) {
            mApiDomain = apiDomain;
        }

        public void setShareDomain(String shareDomain) {
            mShareDomain = shareDomain;
        }

        public void setBatteryReportDomain(String batteryReportDomain) {
            mBatteryReportDomain = batteryReportDomain;
        }
    }

    public class DragSensingConfig {

        /**
         * Default 1000 ms, which is also the lowest value setDragDelay will store.
         */
        private long mDragDelay = 1000L;
        /**
         * When this value is 1, DragMotionManager fires a drag without the gyroscope check.
         */
        private int mSensitivity = 0;
        /**
         * DragMotionManager treats this as a gyroscope Z threshold in both directions: below its
         * negative arms a drag, and above it completes one.
         */
        private double mCalibrationLevel = 0.3;

        public long getDragDelay() {
            return mDragDelay;
        }


        public int getDragSensitivity() {
            return mSensitivity;
        }

        public void setCalibrationLevel (double calibrationlv){
            // Only values strictly inside (0, 1) are kept, so 0.5 is stored, while 0, 1.0 or -0.2
            // reset the level to 0.3.
            if (calibrationlv > 0 && calibrationlv < 1) {
                mCalibrationLevel = calibrationlv;
            }else {
                mCalibrationLevel = 0.3;
            }
        }

        public double getCalibrationLevel (){
            return mCalibrationLevel;
        }

        public void setDragDelay(long dragDelay) {
            // Floors the delay at 1000 ms, so 500 stores 1000 and 1500 stores 1500.
            mDragDelay = (dragDelay > 1000L ?
                    dragDelay : 1000L);
        }

        public void setDragSensitivity(int sensitive) {
           mSensitivity = sensitive;
        }
    }

    /**
     * The eight MODE_ constants are the ints ScanningMode accepts, and the canRun methods decode
     * the current mode into foreground, background and service permissions.
     */
    public class BeaconScanningConfig {
        public static final int MODE_ALL = 0;
        public static final int MODE_FOREGROUND_ONLY = 1;
        public static final int MODE_FOREGROUND_BACKGROUND = 2;
        public static final int MODE_FOREGROUND_SERVICES = 3;
        public static final int MODE_BACKGROUND_ONLY = 4;
        public static final int MODE_SERVICES_ONLY = 5;
        public static final int MODE_BACKGROUND_SERVICES = 6;
        public static final int MODE_OFF = 7;

        private long mForegroundScanInterval = 1 * DateUtils.SECOND_IN_MILLIS;
        private long mForegroundBetweenScanInterval = 0L;
        private long mBackgroundScanInterval = 1 * DateUtils.SECOND_IN_MILLIS;
        private long mBackgroundBetweenScanInterval = 0L;
        private long mOffscreenScanInterval = 5 * DateUtils.SECOND_IN_MILLIS;
        private long mBeaconTimeoutInterval = 2L * DateUtils.MINUTE_IN_MILLIS;

        private int mBleRepairCount = 12;
        /**
         * Defaults to MODE_ALL, which allows foreground and background scanning but not service
         * scanning.
         */
        private ScanningMode mScanningMode = new ScanningMode(MODE_ALL);
        /**
         * The offset bounds are set independently, and neither setter checks that the minimum
         * stays below the maximum.
         */
        private long scanningStartOffsetMax = 5000;
        private long scanningStartOffsetMin = 1000;


        private long mServiceRestInterval = 300000;
        private long mServiceScanInterval = 10000;




        public boolean canRunInForeground(){
            // True for modes 0 through 3, which are ALL, FOREGROUND_ONLY, FOREGROUND_BACKGROUND
            // and FOREGROUND_SERVICES.
            return (mScanningMode.getMode() >= MODE_ALL &&
                    mScanningMode.getMode() <= MODE_FOREGROUND_SERVICES);
        }

        public boolean canRunInBackground(){
            // True for the even modes 0, 2, 4 and 6, so 4 (BACKGROUND_ONLY) passes and 7 (OFF)
            // does not.
            return ((mScanningMode.getMode() % 2) == 0);
        }

        public boolean canRunInService(){
            // True only for modes 3, 5 and 6, so MODE_ALL returns false here.
            return (mScanningMode.getMode() == MODE_FOREGROUND_SERVICES
            || mScanningMode.getMode() == MODE_SERVICES_ONLY
            || mScanningMode.getMode() == MODE_BACKGROUND_SERVICES);
        }

        public long getForegroundScanInterval() { return mForegroundScanInterval; }

        public void setForegroundScanInterval(long scanInterval) {
            // Floors the interval at 1000 ms, so 200 stores 1000.
            mForegroundScanInterval = scanInterval > 1000L ?
                    scanInterval : 1000L ;
        }

        public long getForegroundBetweenScanInterval() {  return mForegroundBetweenScanInterval; }

        public void setForegroundBetweenScanInterval(long scanInterval) {
            // Negative gaps become 0.
            mForegroundBetweenScanInterval = scanInterval > 0L ?
                    scanInterval : 0L ;
        }

        public long getBackgroundScanInterval() { return mBackgroundScanInterval; }
        public void setBackgroundScanInterval(long scanInterval) {
            mBackgroundScanInterval = scanInterval > 1000L ?
                    scanInterval : 1000L ;
        }

        public long getBackgroundBetweenScanInterval() { return mBackgroundBetweenScanInterval; }
        public void setBackgroundBetweenScanInterval(long scanInterval) {
            mBackgroundBetweenScanInterval = scanInterval > 0L ?
                    scanInterval : 0L ;
        }

        public long getOffscreenScanInterval() { return mOffscreenScanInterval; }

        public void setOffscreenScanInterval(long scanInterval) {
            // Uses the same 1000 ms floor as the foreground and background scan intervals.
            mOffscreenScanInterval = scanInterval > 1000L ?
                    scanInterval : 1000L ;
        }

        public long getBeaconTimeoutInterval() { return mBeaconTimeoutInterval; }

        public void setBeaconTimeoutInterval(long scanInterval) {
            // Negative input falls back to 120000 ms, which equals the 2-minute default, while 0
            // is stored as given.
            mBeaconTimeoutInterval = scanInterval < 0 ?
                    120000L :
                    scanInterval;
        }

        public int getBleRepairCount() { return mBleRepairCount; }
        public void setScanningMode(ScanningMode mode) { mScanningMode = mode; }
        public ScanningMode getScanningMode() { return mScanningMode; }

        public void setBleRepairCount(int scanCount) {
            // Floors the count at 5, so 3 stores 5 and 12 stays 12.
            mBleRepairCount = scanCount > 5 ?
                    scanCount : 5;
        }

        public void setScanningStartOffsetMax(long scanOffset) {
            // Negative offsets are ignored and the previous value is kept.
            if( scanOffset >= 0 )
                scanningStartOffsetMax = scanOffset;
        }

        /**
         * Returns the long field boxed as a Long.
         */
        public Long getScanningStartOffsetMax() { return scanningStartOffsetMax; }

        public void setScanningStartOffsetMin(long scanOffset) {
            if( scanOffset >= 0 )
                scanningStartOffsetMin = scanOffset;
        }

        public Long getScanningStartOffsetMin() { return scanningStartOffsetMin; }

        public void setServiceRestingInterval(long serviceResting){
            // Zero or negative input resets the interval to 300000 ms, which is 5 minutes and the
            // same as the default.
            if( serviceResting > 0 )
                mServiceRestInterval = serviceResting;
            else
                mServiceRestInterval = 5*60*1000;
        }

        public Long getServiceRestingInterval() { return mServiceRestInterval; }

        public void setServiceScanInterval(long serviceScanning){
            // Zero or negative input resets the interval to its 10000 ms default.
            if( serviceScanning > 0 )
                mServiceScanInterval = serviceScanning;
            else
                mServiceScanInterval = 10000;
        }

        public Long getServiceScanInterval() { return mServiceScanInterval; }

    }

    /**
     * Immutable pairing of a mode int with its printable name, built from the BeaconScanningConfig
     * constants.
     */
    public static class ScanningMode{

        private final int mode;
        private final String name;

        public ScanningMode( int mode ){
            // Any value outside 0 to 7 falls through to the default branch, so new ScanningMode(9)
            // yields mode 0 with the name "MODE_ALL".
            switch (mode){
                case BeaconScanningConfig.MODE_FOREGROUND_ONLY:
                    this.name = "MODE_FOREGROUND_ONLY";
                    this.mode = mode;
                    break;
                case BeaconScanningConfig.MODE_FOREGROUND_BACKGROUND:
                    this.name = "MODE_FOREGROUND_BACKGROUND";
                    this.mode = mode;
                    break;
                case BeaconScanningConfig.MODE_FOREGROUND_SERVICES:
                    this.name = "MODE_FOREGROUND_SERVICES";
                    this.mode = mode;
                    break;
                case BeaconScanningConfig.MODE_BACKGROUND_ONLY:
                    this.name = "MODE_BACKGROUND_ONLY";
                    this.mode = mode;
                    break;
                case BeaconScanningConfig.MODE_SERVICES_ONLY:
                    this.name = "MODE_SERVICES_ONLY";
                    this.mode = mode;
                    break;
                case BeaconScanningConfig.MODE_BACKGROUND_SERVICES:
                    this.name = "MODE_BACKGROUND_SERVICES";
                    this.mode = mode;
                    break;
                case BeaconScanningConfig.MODE_OFF:
                    this.name = "MODE_OFF";
                    this.mode = mode;
                    break;
                case BeaconScanningConfig.MODE_ALL:
                default:
                    this.name = "MODE_ALL";
                    this.mode = BeaconScanningConfig.MODE_ALL;
                    break;
            }
        }

        public int getMode() { return mode; }

        public String getName() { return name; }
    }

    public class ExtraConfig {

        /**
         * Defaults to off until setAutoNotification(true) is called.
         */
        private boolean mAutoNotification = false;


        public boolean getAutoNotification() {
            return mAutoNotification;
        }

        public void setAutoNotification (boolean enableNotify){
            mAutoNotification = enableNotify;
        }
    }
}
