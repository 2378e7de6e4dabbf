package hk.com.tellavex.bluepinframework.location;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The type My config.
 */
public class MyConfig {

    /**
     * Every setting is static, so all callers in the process share one copy and any setter changes
     * it for all of them.
     */
    private static String version = "L1.0p";

    /**
     * Holds one percent value per dBm level named in the field. Only the -16 dBm level starts
     * below 100.
     */
    private static int rssiPercentForN16dBm = 90;
    private static int rssiPercentForN12dBm = 100;
    private static int rssiPercentForN8dBm = 100;
    private static int rssiPercentForN4dBm = 100;
    private static int rssiPercentForP4dBm = 100;

    private static double firstBridgeRssi = -85.0;
    private static double secondBridgeRssi = -90.0;

    /**
     * Default UUID string. setUuid replaces it for every caller.
     */
    private static String uuid = "43795068-794D-6564-6961-426561636F6E";

    private static boolean logToDatabase = false;
    private static int maxLogs = 300;

    /**
     * Measured in seconds, since setExpiredTime multiplies it by 1000 to get milliseconds. It is
     * negative, so the expiry lands before now: -4 gives 4000 ms in the past.
     */
    private static double beaconTimeout = -4;
    private static int beaconsToSort = 15;
    /**
     * Independent of Event.oldAPI, and nothing here links the two.
     */
    private static boolean oldApi = false;
    private static double minRssi = -92.0;
    private static int bridgeRssiDiff = 5;
    private static int refreshTime = 2000;

    /**
     * Null until first read. getExpiredTime then fills it once and keeps returning that value. A
     * later change to beaconTimeout has no effect until setExpiredTime runs again.
     */
    private static Timestamp expiredTime;
    private static String updateFilterTime = "0000";

    /**
     * These counters are reached only through get and set. With no increment method, callers must
     * read, add and write back themselves.
     */
    private static int beaconsReceived = 0;
    private static int beaconsProcessed = 0;
    private static int strongBeaconsReceived = 0;

    private static int directionRule = 4;
    private static int towardsBeaconRssi = -60;

    /**
     * Gets towards beacon rssi.
     *
     * @return the towards beacon rssi
     */
    public static int getTowardsBeaconRssi() {
        return towardsBeaconRssi;
    }

    /**
     * Sets towards beacon rssi.
     *
     * @param towardsBeaconRssi the towards beacon rssi
     */
    public static void setTowardsBeaconRssi(int towardsBeaconRssi) {
        MyConfig.towardsBeaconRssi = towardsBeaconRssi;
    }

    /**
     * Gets direction rule.
     *
     * @return the direction rule
     */
    public static int getDirectionRule() {
        return directionRule;
    }

    /**
     * Sets direction rule.
     *
     * @param directionRule the direction rule
     */
    public static void setDirectionRule(int directionRule) {
        MyConfig.directionRule = directionRule;
    }

    /**
     * Gets version.
     *
     * @return the version
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Sets version.
     *
     * @param version the version
     */
    public static void setVersion(String version) {
        MyConfig.version = version;
    }

    /**
     * Gets rssi percent for n 16 d bm.
     *
     * @return rssi percent for n 16 d bm
     */
    public static int getRssiPercentForN16dBm() {
        return rssiPercentForN16dBm;
    }

    /**
     * Sets rssi percent for n 16 d bm.
     *
     * @param rssiPercentForN16dBm the rssi percent for n 16 d bm
     */
    public static void setRssiPercentForN16dBm(int rssiPercentForN16dBm) {
        MyConfig.rssiPercentForN16dBm = rssiPercentForN16dBm;
    }

    /**
     * Gets rssi percent for n 12 d bm.
     *
     * @return rssi percent for n 12 d bm
     */
    public static int getRssiPercentForN12dBm() {
        return rssiPercentForN12dBm;
    }

    /**
     * Sets rssi percent for n 12 d bm.
     *
     * @param rssiPercentForN12dBm the rssi percent for n 12 d bm
     */
    public static void setRssiPercentForN12dBm(int rssiPercentForN12dBm) {
        MyConfig.rssiPercentForN12dBm = rssiPercentForN12dBm;
    }

    /**
     * Gets rssi percent for n 8 d bm.
     *
     * @return rssi percent for n 8 d bm
     */
    public static int getRssiPercentForN8dBm() {
        return rssiPercentForN8dBm;
    }

    /**
     * Sets rssi percent for n 8 d bm.
     *
     * @param rssiPercentForN8dBm the rssi percent for n 8 d bm
     */
    public static void setRssiPercentForN8dBm(int rssiPercentForN8dBm) {
        MyConfig.rssiPercentForN8dBm = rssiPercentForN8dBm;
    }

    /**
     * Gets rssi percent for n 4 d bm.
     *
     * @return rssi percent for n 4 d bm
     */
    public static int getRssiPercentForN4dBm() {
        return rssiPercentForN4dBm;
    }

    /**
     * Sets rssi percent for n 4 d bm.
     *
     * @param rssiPercentForN4dBm the rssi percent for n 4 d bm
     */
    public static void setRssiPercentForN4dBm(int rssiPercentForN4dBm) {
        MyConfig.rssiPercentForN4dBm = rssiPercentForN4dBm;
    }

    /**
     * Gets rssi percent for p 4 d bm.
     *
     * @return rssi percent for p 4 d bm
     */
    public static int getRssiPercentForP4dBm() {
        return rssiPercentForP4dBm;
    }

    /**
     * Sets rssi percent for p 4 d bm.
     *
     * @param rssiPercentForP4dBm the rssi percent for p 4 d bm
     */
    public static void setRssiPercentForP4dBm(int rssiPercentForP4dBm) {
        MyConfig.rssiPercentForP4dBm = rssiPercentForP4dBm;
    }

    /**
     * Gets first bridge rssi.
     *
     * @return the first bridge rssi
     */
    public static double getFirstBridgeRssi() {
        return firstBridgeRssi;
    }

    /**
     * Sets first bridge rssi.
     *
     * @param firstBridgeRssi the first bridge rssi
     */
    public static void setFirstBridgeRssi(double firstBridgeRssi) {
        MyConfig.firstBridgeRssi = firstBridgeRssi;
    }

    /**
     * Gets second bridge rssi.
     *
     * @return the second bridge rssi
     */
    public static double getSecondBridgeRssi() {
        return secondBridgeRssi;
    }

    /**
     * Sets second bridge rssi.
     *
     * @param secondBridgeRssi the second bridge rssi
     */
    public static void setSecondBridgeRssi(double secondBridgeRssi) {
        MyConfig.secondBridgeRssi = secondBridgeRssi;
    }

    /**
     * Gets uuid.
     *
     * @return the uuid
     */
    public static String getUuid() {
        return uuid;
    }

    /**
     * Sets uuid.
     *
     * @param uuid the uuid
     */
    public static void setUuid(String uuid) {
        MyConfig.uuid = uuid;
    }

    /**
     * Is log to database boolean.
     *
     * @return the boolean
     */
    public static boolean isLogToDatabase() {
        return logToDatabase;
    }

    /**
     * Sets log to database.
     *
     * @param logToDatabase the log to database
     */
    public static void setLogToDatabase(boolean logToDatabase) {
        MyConfig.logToDatabase = logToDatabase;
    }

    /**
     * Gets max logs.
     *
     * @return the max logs
     */
    public static int getMaxLogs() {
        return maxLogs;
    }

    /**
     * Sets max logs.
     *
     * @param maxLogs the max logs
     */
    public static void setMaxLogs(int maxLogs) {
        MyConfig.maxLogs = maxLogs;
    }

    /**
     * Gets beacon timeout.
     *
     * @return the beacon timeout
     */
    public static double getBeaconTimeout() {
        return beaconTimeout;
    }

    /**
     * Sets beacon timeout.
     *
     * @param beaconTimeout the beacon timeout
     */
    public static void setBeaconTimeout(double beaconTimeout) {
        MyConfig.beaconTimeout = beaconTimeout;
    }

    /**
     * Gets beacons to sort.
     *
     * @return the beacons to sort
     */
    public static int getBeaconsToSort() {
        return beaconsToSort;
    }

    /**
     * Sets beacons to sort.
     *
     * @param beaconsToSort the beacons to sort
     */
    public static void setBeaconsToSort(int beaconsToSort) {
        MyConfig.beaconsToSort = beaconsToSort;
    }

    /**
     * Is old api boolean.
     *
     * @return the boolean
     */
    public static boolean isOldApi() {
        return oldApi;
    }

    /**
     * Sets old api.
     *
     * @param oldApi the old api
     */
    public static void setOldApi(boolean oldApi) {
        MyConfig.oldApi = oldApi;
    }

    /**
     * Gets min rssi.
     *
     * @return the min rssi
     */
    public static double getMinRssi() {
        return minRssi;
    }

    /**
     * Sets min rssi.
     *
     * @param minRssi the min rssi
     */
    public static void setMinRssi(double minRssi) {
        MyConfig.minRssi = minRssi;
    }

    /**
     * Gets expired time.
     *
     * @return the expired time
     */
    public static Timestamp getExpiredTime() {
        // The first call fixes the expiry relative to that moment, not relative to startup.
        if (expiredTime == null) setExpiredTime();
        return expiredTime;
    }

    /**
     * Sets expired time.
     */
    public static void setExpiredTime() {
        // The int cast drops fractions of a millisecond: -4.0005 s gives -4000 ms, not -4000.5.
        // Magnitudes past about 2.1 million seconds saturate at Integer.MAX_VALUE or
        // Integer.MIN_VALUE milliseconds.
        int msec = (int) (getBeaconTimeout() * 1000);
        Calendar cal = Calendar.getInstance();
        // This equals setting the current time in milliseconds; the Timestamp wrapper does not
        // change the value.
        cal.setTimeInMillis(new Timestamp(System.currentTimeMillis()).getTime());
        // A negative amount moves the calendar back in time.
        cal.add(Calendar.MILLISECOND, msec);
        MyConfig.expiredTime = new Timestamp(cal.getTime().getTime());
    }

    /**
     * Gets update filter time.
     *
     * @return the update filter time
     */
    public static String getUpdateFilterTime() {
        return updateFilterTime;
    }

    /**
     * Sets update filter time.
     *
     * @param updateFilterTime the update filter time
     */
    public static void setUpdateFilterTime(String updateFilterTime) {
        MyConfig.updateFilterTime = updateFilterTime;
    }

    /**
     * Gets bridge rssi diff.
     *
     * @return the bridge rssi diff
     */
    public static int getBridgeRssiDiff() {
        return bridgeRssiDiff;
    }

    /**
     * Sets bridge rssi diff.
     *
     * @param bridgeRssiDiff the bridge rssi diff
     */
    public static void setBridgeRssiDiff(int bridgeRssiDiff) {
        MyConfig.bridgeRssiDiff = bridgeRssiDiff;
    }

    /**
     * Gets beacons received.
     *
     * @return the beacons received
     */
    public static int getBeaconsReceived() {
        return beaconsReceived;
    }

    /**
     * Sets beacons received.
     *
     * @param beaconsReceived the beacons received
     */
    public static void setBeaconsReceived(int beaconsReceived) {
        MyConfig.beaconsReceived = beaconsReceived;
    }

    /**
     * Gets beacons processed.
     *
     * @return the beacons processed
     */
    public static int getBeaconsProcessed() {
        return beaconsProcessed;
    }

    /**
     * Sets beacons processed.
     *
     * @param beaconsProcessed the beacons processed
     */
    public static void setBeaconsProcessed(int beaconsProcessed) {
        MyConfig.beaconsProcessed = beaconsProcessed;
    }

    /**
     * Gets strong beacons received.
     *
     * @return the strong beacons received
     */
    public static int getStrongBeaconsReceived() {
        return strongBeaconsReceived;
    }

    /**
     * Sets strong beacons received.
     *
     * @param strongBeaconsReceived the strong beacons received
     */
    public static void setStrongBeaconsReceived(int strongBeaconsReceived) {
        MyConfig.strongBeaconsReceived = strongBeaconsReceived;
    }

    /**
     * Gets refresh time.
     *
     * @return the refresh time
     */
    public static int getRefreshTime() {
        return refreshTime;
    }

    /**
     * Sets refresh time.
     *
     * @param refreshTime the refresh time
     */
    public static void setRefreshTime(int refreshTime) {
        MyConfig.refreshTime = refreshTime;
    }


}
