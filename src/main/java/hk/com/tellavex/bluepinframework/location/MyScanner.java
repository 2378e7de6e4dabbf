/*
 * Turns BLE advertisements into per-beacon signal readings and loads the profile those readings
 * depend on. Both scan callbacks feed onAdvertisement, which keeps only iBeacon frames with the
 * profile's UUID. It looks the beacon up by its "major_minor" id in EnvironmentInfo, stores RSSI
 * and MAC, updates MyConfig counters and asks Sensor for a direction on strong readings. getEvent
 * reads the profile JSON from the server on a new thread or from an asset on the caller's thread.
 * loadProfile writes the settings into MyConfig and installs fresh event and beacon maps in
 * EnvironmentInfo. Frames are only matched once a profile is loaded.
 */
package hk.com.tellavex.bluepinframework.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import hk.com.tellavex.bluepinframework.core.Bluepin;
import hk.com.tellavex.bluepinframework.utility.Point;
import hk.com.tellavex.bluepinframework.utility.Polygon;

/**
 * Loads the positioning profile (from the positioning server or an asset) into EnvironmentInfo,
 * and feeds iBeacon advertisements from BLE scans into the profile's beacons.
 */
public class MyScanner {

    private static final String TAG = "MyScanner";
    /**
     * Created by the first getMyScanner(Activity, Context) call and null until then.
     */
    private static MyScanner myScanner;

    private final Context context;

    /**
     * For the BluetoothLeScanner API; the same object must be passed to stopScan(ScanCallback) to
     * end the scan.
     */
    public ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() != null)
                onAdvertisement(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result goes through onScanResult, so the same null-record check
            // applies.
            for (ScanResult result : results)
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    };

    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onAdvertisement(scanRecord, rssi, device);
        }
    };

    private MyScanner(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first call creates the instance; later calls ignore both arguments. The context is
     * used over the activity when both are given.
     */
    public static synchronized MyScanner getMyScanner(Activity activity, Context context) {
        if (myScanner == null)
            myScanner = new MyScanner(context != null ? context : activity);
        return myScanner;
    }

    public static MyScanner getMyScanner() {
        return myScanner;
    }

    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @SuppressLint("MissingPermission")
    public void startScan(ScanCallback callback) {
        getAdapter().getBluetoothLeScanner().startScan(callback);
    }

    @SuppressLint("MissingPermission")
    public void stopScan(ScanCallback callback) {
        getAdapter().getBluetoothLeScanner().stopScan(callback);
    }

    @SuppressLint("MissingPermission")
    public void startScan(BluetoothAdapter.LeScanCallback callback) {
        getAdapter().startLeScan(callback);
    }

    @SuppressLint("MissingPermission")
    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        getAdapter().stopLeScan(callback);
    }

    /**
     * One advertisement: an iBeacon frame with the profile's UUID gives a reading to the beacon
     * with id "major_minor".
     */
    private void onAdvertisement(byte[] scanRecord, int rssi, BluetoothDevice device) {
        // Counts every advertisement before any filtering, so beaconsReceived minus
        // beaconsProcessed is the number dropped.
        MyConfig.setBeaconsReceived(MyConfig.getBeaconsReceived() + 1);
        String id = parseIBeacon(scanRecord);
        // Frames that are not iBeacon, carry another UUID or are weaker than the configured
        // minimum RSSI stop here.
        if (id == null || rssi < MyConfig.getMinRssi()) return;
        Beacon beacon = EnvironmentInfo.getInstance().getAllBeacons().get(id);
        if (beacon == null) return;
        if (device != null) beacon.setMacAddress(device.getAddress());
        beacon.setRssi(rssi);
        MyConfig.setBeaconsProcessed(MyConfig.getBeaconsProcessed() + 1);
        // Strictly greater counts as strong: with a threshold of -60, a reading of -55 passes and
        // -60 does not.
        if (rssi > MyConfig.getTowardsBeaconRssi()) {
            MyConfig.setStrongBeaconsReceived(MyConfig.getStrongBeaconsReceived() + 1);
            Sensor sensor = Sensor.getInstance();
            // Direction is only taken from beacons of the current event, and only once a Sensor
            // instance exists.
            if (sensor != null && beacon.getEventId() == EnvironmentInfo.getInstance().getCurrentEventId())
                sensor.getDirectionByBeacon(beacon, sensor.getDirection());
        }
    }

    /**
     * The "major_minor" id of an iBeacon advertisement (manufacturer data 4C 00 02 15, UUID,
     * major, minor, tx power) whose UUID is MyConfig.getUuid(), else null.
     */
    static String parseIBeacon(byte[] record) {
        if (record == null) return null;
        int i = 0;
        // Walks the advertising structures: a length byte counting the type byte plus data, then
        // the type and data; a zero length ends the walk.
        while (i + 1 < record.length && record[i] != 0) {
            int len = record[i] & 0xFF;
            int type = record[i + 1] & 0xFF;
            // The structure must be at least 26 bytes: type, 4-byte prefix, 16-byte UUID, 2-byte
            // major, 2-byte minor and tx power. i + 26 < length keeps every read, up to the tx
            // power byte, inside the array.
            if (type == 0xFF && len >= 26 && i + 26 < record.length
                    && record[i + 2] == 0x4C && record[i + 3] == 0x00 && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int b = 0; b < 16; b++) {
                    uuid.append(String.format("%02X", record[i + 6 + b]));
                    // Dashes after bytes 3, 5, 7 and 9 give the 8-4-4-4-12 UUID text in upper-case
                    // hex; the comparison below ignores case.
                    if (b == 3 || b == 5 || b == 7 || b == 9) uuid.append('-');
                }
                // The first frame with the iBeacon prefix decides: another UUID returns null
                // without looking at later structures.
                if (!uuid.toString().equalsIgnoreCase(MyConfig.getUuid())) return null;
                // Major and minor are big-endian unsigned 16-bit values: bytes 01 02 and 00 05
                // give major 258, minor 5 and the id "258_5".
                int major = ((record[i + 22] & 0xFF) << 8) | (record[i + 23] & 0xFF);
                int minor = ((record[i + 24] & 0xFF) << 8) | (record[i + 25] & 0xFF);
                return major + "_" + minor;
            }
            // Skips the length byte plus the len bytes it counts, landing on the next structure's
            // length byte.
            i += len + 1;
        }
        return null;
    }

    /**
     * Loads the profile of authKey from the positioning server at Bluepin.getDomain(), off the
     * calling thread.
     */
    public void getEvent(final String authKey) {
        // The request runs on its own thread and nothing joins it; the result arrives only through
        // EnvironmentInfo.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is URL-encoded so characters such as & or = in it cannot break the
                    // query string.
                    URL url = new URL("https://" + Bluepin.getDomain() + "/projectb/profile?key=" + URLEncoder.encode(authKey, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                            throw new IOException("Profile server code " + connection.getResponseCode());
                        loadProfile(read(connection.getInputStream()));
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Profile not loaded: " + e);
                    // Any failure, including a JSON error from loadProfile, clears the loading
                    // flag; profileLoaded keeps its previous value.
                    EnvironmentInfo.getInstance().setProfileLoading(false);
                }
            }
        }).start();
    }

    /**
     * Loads the profile from the asset filename.
     */
    public void getEvent(Context context, String filename) {
        try {
            loadProfile(read(context.getAssets().open(filename)));
        } catch (Exception e) {
            Log.d(TAG, "Profile not loaded: " + e);
            EnvironmentInfo.getInstance().setProfileLoading(false);
        }
    }

    /**
     * Bytes are collected first and decoded once, so a UTF-8 character split across two 4096-byte
     * reads still decodes correctly; the stream is closed either way.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the profile: settings, then each event with its map, polygons, fingerprint and
     * beacons. The environment changes only once the whole profile has been read.
     */
    private static void loadProfile(String json) throws JSONException {
        JSONObject profile = new JSONObject(json);
        JSONObject config = profile.optJSONObject("config");
        if (config != null) {
            // A key absent from config keeps the current setting. These are written before any
            // event is parsed, so they stay even if a later part of the profile fails.
            MyConfig.setVersion(config.optString("version", MyConfig.getVersion()));
            MyConfig.setUuid(config.optString("uuid", MyConfig.getUuid()));
            MyConfig.setMinRssi(config.optDouble("minRssi", MyConfig.getMinRssi()));
            MyConfig.setBeaconTimeout(config.optDouble("beaconTimeout", MyConfig.getBeaconTimeout()));
            MyConfig.setFirstBridgeRssi(config.optDouble("firstBridgeRssi", MyConfig.getFirstBridgeRssi()));
            MyConfig.setSecondBridgeRssi(config.optDouble("secondBridgeRssi", MyConfig.getSecondBridgeRssi()));
            MyConfig.setBridgeRssiDiff(config.optInt("bridgeRssiDiff", MyConfig.getBridgeRssiDiff()));
            MyConfig.setDirectionRule(config.optInt("directionRule", MyConfig.getDirectionRule()));
            MyConfig.setTowardsBeaconRssi(config.optInt("towardsBeaconRssi", MyConfig.getTowardsBeaconRssi()));
        }
        // Handed to EnvironmentInfo only after every event has parsed, so a failure while parsing
        // events leaves the previous events and beacons in use.
        ConcurrentHashMap<Integer, Event> events = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Beacon> allBeacons = new ConcurrentHashMap<>();
        JSONArray eventArray = profile.getJSONArray("events");
        for (int e = 0; e < eventArray.length(); e++) {
            JSONObject eventJson = eventArray.getJSONObject(e);
            Event event = new Event();
            event.setEventId(eventJson.getInt("eventId"));
            event.setMapImage(eventJson.optString("mapImage"));
            event.setMapX1((float) eventJson.getDouble("mapX1"));
            event.setMapY1((float) eventJson.getDouble("mapY1"));
            event.setMapX2((float) eventJson.getDouble("mapX2"));
            event.setMapY2((float) eventJson.getDouble("mapY2"));
            event.setMapW((float) eventJson.getDouble("mapW"));
            event.setMapH((float) eventJson.getDouble("mapH"));
            event.setBeaconsForCalDistance(eventJson.optInt("beaconsForCalDistance", 3));
            event.setSignalsForAverage(eventJson.optInt("signalsForAverage", 5));
            event.setSignalsIgnorePercentage(eventJson.optInt("signalsIgnorePercentage", 0));
            event.setKalmanFilter(eventJson.optBoolean("kalmanFilter"));
            event.setTest(eventJson.optBoolean("test"));
            event.setOldAPI(eventJson.optBoolean("oldAPI"));
            event.setReversedMap(eventJson.optBoolean("reversedMap"));
            event.setDegreeToNorth((float) eventJson.optDouble("degreeToNorth", 0));

            List<Polygon> polygons = new ArrayList<>();
            JSONArray polygonArray = eventJson.optJSONArray("polygons");
            // polygons is optional; the null check in the loop condition turns a missing array
            // into an empty list.
            for (int p = 0; polygonArray != null && p < polygonArray.length(); p++) {
                JSONObject polygon = polygonArray.getJSONObject(p);
                JSONArray pointArray = polygon.getJSONArray("points");
                List<Point> points = new ArrayList<>();
                for (int i = 0; i < pointArray.length(); i++)
                    points.add(new Point(pointArray.getJSONArray(i).getDouble(0), pointArray.getJSONArray(i).getDouble(1)));
                polygons.add(new Polygon(points, polygon.optBoolean("inbound")));
            }
            event.setPolygons(polygons);

            FingerPrint fingerPrint = event.getFingerPrint();
            List<FingerPrint.FingerPrintDetail> details = new ArrayList<>();
            JSONArray fingerPrintArray = eventJson.getJSONArray("fingerPrint");
            for (int i = 0; i < fingerPrintArray.length(); i++) {
                JSONObject detail = fingerPrintArray.getJSONObject(i);
                details.add(fingerPrint.new FingerPrintDetail(detail.getDouble("rssi"), detail.getDouble("distance")));
            }
            fingerPrint.setFingerPrintList(details);

            ConcurrentHashMap<String, Beacon> beacons = new ConcurrentHashMap<>();
            JSONArray beaconArray = eventJson.getJSONArray("beacons");
            for (int i = 0; i < beaconArray.length(); i++) {
                JSONObject beaconJson = beaconArray.getJSONObject(i);
                Beacon beacon = new Beacon();
                // Locale.US keeps ASCII digits, so the id matches the "major_minor" text
                // parseIBeacon builds from advertisements.
                beacon.setId(String.format(Locale.US, "%d_%d", beaconJson.getInt("major"), beaconJson.getInt("minor")));
                beacon.setAlias(beaconJson.getString("alias"));
                beacon.setCoordinateX(beaconJson.getDouble("x"));
                beacon.setCoordinateY(beaconJson.getDouble("y"));
                beacon.setHeight(beaconJson.optDouble("height", 0));
                beacon.setPreDefinedRSSI(beaconJson.optDouble("preDefinedRSSI", 0));
                beacon.setCorridor(beaconJson.optBoolean("corridor"));
                beacon.setBridge(beaconJson.optBoolean("bridge"));
                beacon.setDisablePrediction(beaconJson.optBoolean("disablePrediction"));
                beacon.setDisableDirection(beaconJson.optBoolean("disableDirection"));
                beacon.setEventId(event.getEventId());
                beacons.put(beacon.getId(), beacon);
                // A major and minor pair repeated in a later event replaces the earlier beacon in
                // allBeacons, while each event's own map keeps its copy.
                allBeacons.put(beacon.getId(), beacon);
            }
            event.setBeacons(beacons);
            events.put(event.getEventId(), event);
        }
        EnvironmentInfo environment = EnvironmentInfo.getInstance();
        environment.setEvents(events);
        environment.setAllBeacons(allBeacons);
        // Read after the maps are installed, so a missing key throws with the new events already
        // set and profileLoaded unchanged.
        environment.setCurrentEventId(profile.getInt("currentEventId"));
        environment.setProfileLoaded(true);
        environment.setProfileLoading(false);
    }
}
