/*
 * Holds process-wide SDK settings and identifiers as static fields: beacon UUIDs and an Eddystone
 * namespace, log tags, intent action strings, folder paths, a push mode and an initial estimation
 * profile. The non-final fields (DEBUG, PUSHMODE, mProfile, the tags and the PATH_ values) can be
 * reassigned at runtime by any caller. Because they are static, every reader in the process then
 * sees the latest value rather than a per-instance copy.
 */
package com.pelvinor.sdk.utility;

import com.pelvinor.sdk.model.EstimationProfile;

public class Constants {

	// Custom Bluetooth beacon UUID
	public static final String BEACON_UUID1 = "43795068-794D-6564-6961-426561636F6E";
    public static final String BEACON_UUID2 = "43795068-794D-6564-6961-426561636F6E";
    public static final String BEACON_UUID3 = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";

    public static final String NON_CACHE_PATH = "/com.pelvinor.sdk/";

	public static boolean DEBUG = true;

    public enum PushMode{
        NAV_4DBM,
        NAV_N12DBM,
        PUSH,
        ALL
    }
    /**
     * Starts as PUSH; one assignment changes the mode for every reader in the process.
     */
    public static PushMode PUSHMODE = PushMode.PUSH;

    // Initial profile for the estimation algorithm
    public static EstimationProfile mProfile = EstimationProfile.defaultProfile;

	public static String CYPHY_TAG = "CyPhySDK";
	public static String CYPHY_WIFI = "CyPhyWifi";
	public static String CYPHY_BEACON = "CyPhyBeacon";
	public static String CYPHY_DRAG_SENSOR = "CyPhyDragSensor";


	// ----- FOLDER PATHS -----
	public static String PATH_FILES = "";
	/**
	 * Non-final and initially empty, so these hold no usable folder until something assigns them
	 * at runtime.
	 */
	public static String PATH_DRAG = "";
    public static String PATH_BATTERY = "";

    // Custom Bluetooth beacon namespace
    public static final String EDDYSTONE_NAMESPACE1 = "43795068794D65646961"; // "PelviNor" in Hex

	// =====================
	// ACTIONS / LISTENERS
	// =====================

	public static final String INTENT_ACTION_RECEIVED = "com.pelvinor.service.CyPhyBeacon.RECEIVED";
	public static final String INTENT_ACTION_PARCEL_BEACON = "com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT";

	public static final String INTENT_ACTION_BEACON_RECEIVED = "com.pelvinor.service.CyPhy.BEACON_RECEIVED";


    public static final String INTENT_ACTION_RECEIVED2 = "com.pelvinor.service.CyPhyEddystoneUID.RECEIVED";
    public static final String INTENT_ACTION_PARCEL_EDDYSTONEUID = "com.pelvinor.service.CyPhyEddystoneUID.ADVERTISEMENT";

    public static final String INTENT_ACTION_EDDYSTONEUID_RECEIVED = "com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED";

    public static final String INTENT_ACTION_ACTION2 = "com.pelvinor.service.CyPhy.ACTION2";
    public static final String INTENT_ACTION_ACTION3 = "com.pelvinor.service.CyPhy.ACTION3";
    /**
     * These two begin with a dot, unlike the full action names above, so they form a complete
     * action string only after a prefix is prepended.
     */
    public static final String INTENT_ACTION_NOTIFY = ".CyPhy.NOTIFICATION";
    public static final String INTENT_ACTION_ACTION =  ".CyPhy.ACTION";

}
