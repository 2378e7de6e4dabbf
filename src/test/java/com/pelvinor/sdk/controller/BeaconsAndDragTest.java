/*
 * Drives the SDK end to end under Robolectric. Each flow test signs in against the stubbed cloud,
 * starts beacon, drag or Wi-Fi scanning through CyPhy, and feeds in hand-built BLE advertisement
 * records, sensor events or multicast datagrams. It then polls the Listener's log of callback
 * strings until the expected one appears. The helpers run the scan job or the older service as the
 * system would, and they advance the main looper's clock in 200 ms steps with short real sleeps so
 * the SDK's own threads can progress. The cloud stub lives for the whole class, while
 * SdkTestState.reset after each test clears the SDK's static state; narrower tests check parsing,
 * distance, checksum and URL building alone.
 */
package com.pelvinor.sdk.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvinor.sdk.SdkTestState;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DragDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.LogMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ResponseDragDat;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.service.CyPhyEddystoneUID;
import com.pelvinor.sdk.service.CyPhyServiceReceiver;
import com.pelvinor.sdk.service.NewBeaconJobService;
import com.pelvinor.sdk.service.NewBeaconService;
import com.pelvinor.sdk.service.NewBeaconServiceReceiver;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.Tools;

import java.lang.reflect.Constructor;
import com.pelvinor.sdk.service.Utility;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubserver.CloudStub;
import stubserver.MulticastSender;
import stubserver.StubServer;

/**
 * Eddystone and navigation beacons, drag by motion and by Wi-Fi multicast, and the scanning modes'
 * pause and resume, from advertisement bytes (through the scan job, its broadcasts and
 * CPMultiBeaconDetector), accelerometer events and multicast datagrams to the SDK's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsAndDragTest {
    /**
     * The iBeacon id form is the record's UUID with dashes, then major and minor as five-digit
     * decimals; iBeacon(1) is heard as this id.
     */
    private static final String PUSH_ID = "43795068-794D-6564-6961-426561636F6E_00010_00001";
    /**
     * Same UUID and major, with minor 3: the id that iBeacon(3) yields and that the drag tests
     * expect as the dragged beacon.
     */
    private static final String DRAG_ID = "43795068-794D-6564-6961-426561636F6E_00010_00003";
    /**
     * The Eddystone-UID id is the namespace hex followed by the instance split into two six-digit
     * halves, so eddystone("00000A000001") is heard as this id.
     */
    private static final String EDDYSTONE_ID = "43795068794D65646961_00000A_000001";

    /**
     * Every SDK call, receiver registration and system service lookup in these tests goes through
     * this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new Listener is made for each test instance, so callbacks from one test never reach
     * another test's assertions.
     */
    private final Listener listener = new Listener();
    /**
     * Set by signIn, or directly by the test that builds its own drag manager; shake uses these to
     * choose which sensor each event comes from.
     */
    private Sensor accelerometer;
    private Sensor gyroscope;
    /**
     * Sensor timestamp base in nanoseconds. It starts at zero for each test and only grows, by 3 s
     * per gesture.
     */
    private long sensorTime;

    /**
     * Runs once per class: the cloud's canned responses are installed and the stub HTTP server
     * started before any test signs in.
     */
    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStub.install();
        StubServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        StubServer.stop();
    }

    /**
     * Runs after every test, including one that fails midway, so the SDK's statics, open store and
     * scan state do not carry into the next test.
     */
    @After
    public void release() throws Exception {
        SdkTestState.reset();
    }

    /**
     * Covers the full Eddystone path: scan job, scan callback, detector, listener. The content
     * lookup then reads the stub cloud's media for that Eddystone.
     */
    @Test
    public void eddystoneAdvertisementEndsInOnReceivedEddystone() throws Exception {
        signIn();
        startBeaconScan();
        advertise("00:11:22:33:44:0A", eddystone("00000A000001"), -60);
        // The log is matched by prefix, so the whole id after "eddystone " must appear.
        await(() -> listener.has("eddystone " + EDDYSTONE_ID));
        assertEquals("https://cloud.cyphy.com/media/booth-b.png",
                ScannedEddystone.getPushContent(app, listener.eddystone).mediaContent.mediaPreviewImagePath);
    }

    @Test
    public void navigationModeReportsNavigationBeacons() throws Exception {
        signIn();
        // signIn sets PUSH, so the mode is switched after it and before startBeaconScan. The same
        // iBeacon(1) then arrives through cyPhyNavigationBeacon instead of onReceivedBeacons.
        CyPhy.getInstance().setCyPhyPushMode(Constants.PushMode.NAV_4DBM);
        startBeaconScan();
        advertise("00:11:22:33:44:01", iBeacon(1), -60);
        await(() -> listener.has("nav " + PUSH_ID));
        assertEquals("https://cloud.cyphy.com/media/booth-a.png",
                NavBeacon.getPushContent(app, listener.nav).mediaContent.mediaPreviewImagePath);
    }

    @Test
    public void dragGestureNearDragBeaconsEndsInBeaconAndEddystoneDrag() throws Exception {
        signIn();
        startBeaconScan();
        // Drag is turned on before the advertisements, so the SDK can signal a drag-ready beacon
        // as soon as it hears one.
        CyPhy.getInstance().resumeCyPhyDrag();
        advertise("00:11:22:33:44:03", iBeacon(3), -55);
        advertise("00:11:22:33:44:0A", eddystone("00000A000001"), -60);
        // "ready 1 false" is CyPhyReadyToDrag(1, false). Waiting for it means the gestures come
        // only after the SDK has a drag candidate.
        await(() -> listener.has("ready 1 false"));
        // Gestures repeat because one may land before the drag state is ready. Both the beacon
        // drag and the Eddystone drag must arrive.
        shakeUntil(() -> listener.dragged != null && listener.has("drag " + EDDYSTONE_ID));

        assertEquals(DRAG_ID, listener.dragged.bid);
        CyPhyDat content = ScannedBeacon.getDragContent(app, listener.dragged);
        assertEquals("Seminar slides: solar roofs", content.mediaContent.mediaDesc);
        assertEquals("Green Energy Seminar", content.mediaContent.mediaEvent);
    }

    @Test
    public void pausedScanAndDragDeliverNothingUntilResumed() throws Exception {
        signIn();
        startBeaconScan();
        CyPhy.getInstance().resumeCyPhyDrag();
        advertise("00:11:22:33:44:03", iBeacon(3), -55);
        await(() -> listener.has("ready 1 false"));

        CyPhy.getInstance().pauseBeaconScan();
        CyPhy.getInstance().pauseCyPhyDrag();
        // Ten idle steps (2 s of looper time) let work already in flight finish before the log is
        // cleared, so only events after the pause count.
        idle(10);
        listener.events.clear();
        advertise("00:11:22:33:44:03", iBeacon(3), -55);
        shake();
        // Thirty steps give 6 s of looper time for anything the paused scan or drag might still
        // deliver.
        idle(30);
        assertEquals(Collections.emptyList(), listener.events);

        CyPhy.getInstance().resumeBeaconScan();
        CyPhy.getInstance().resumeCyPhyDrag();
        // No new advertisement is sent after resuming, so the beacon report and the ready signal
        // must come back from resuming alone.
        await(() -> listener.has("beacon " + DRAG_ID) && listener.has("ready 1 false"));
    }

    /** Runs only where loopback is the only interface (tools/test.sh): the SDK joins the group itself. */
    @Test
    public void multicastMediaEndsInWifiDragAndPausedWifiScanStopsReceiving() throws Exception {
        // assumeTrue marks the test as skipped, not failed, when any interface other than loopback
        // is up.
        assumeTrue("run in a network namespace with loopback alone (tools/test.sh)", loopbackOnly());
        signIn();
        CyPhy.getInstance().initWifi(app);
        CyPhy.getInstance().resumeWifiScan();
        CyPhy.getInstance().resumeCyPhyDrag();
        try (MulticastSender screen = MulticastSender.start("lobby-screen", 7001, 90)) {
            // Waiting for a showing file first means the gestures come once the detector has a
            // file to drag.
            await(() -> CPMulticastDetector.getInstance("CyPhySDK").getShowingFilePath() != null);
            shakeUntil(() -> listener.wifiMedia != null);
            assertEquals("Lobby screen: welcome to the expo", listener.wifiMedia.mediaDesc);
            assertEquals("https://cloud.cyphy.com/media/booth-a.png", listener.wifiMedia.mediaURL);
            // The preview image the SDK wrote must match, byte for byte, the file the stub sender
            // serves from its data directory.
            assertArrayEquals(Files.readAllBytes(StubServer.DATA.resolve("multicast/lobby-screen.png")),
                    Files.readAllBytes(Paths.get(listener.wifiMedia.mediaPreviewImagePath)));

            CyPhy.getInstance().pauseWifiScan();
            // The first sleep lets datagrams already received finish their callbacks before the
            // log is cleared. The second sleep is the window in which nothing may arrive.
            Thread.sleep(1000);
            listener.events.clear();
            Thread.sleep(1000);
            assertEquals(Collections.emptyList(), listener.events);
            CyPhy.getInstance().resumeWifiScan();
            await(() -> listener.has("ready 0 false"));
        } finally {
            // Pauses Wi-Fi scanning even when an assertion fails. Try-with-resources closes the
            // sender before this finally block runs.
            CyPhy.getInstance().pauseWifiScan();
        }
    }

    /** Before Lollipop CPMultiBeaconDetector starts NewBeaconService; its broadcasts reach CyPhyServiceReceiver. */
    @Test
    public void preLollipopServiceHandsEddystonesToServiceReceivers() throws Exception {
        // No signIn here, so no CyPhy instance or listener takes part; only the adapter is
        // switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // The anonymous receiver keeps the encrypted id of each Eddystone the service broadcasts
        // and ignores the other callbacks.
        app.registerReceiver(new CyPhyServiceReceiver() {
            protected void onReceivedBeacons(Collection<ScannedBeacon> beacons) {}
            protected void onReceivedEddystone(Collection<CyPhyEddystoneUID> beacons) {
                for (CyPhyEddystoneUID b : beacons) received.add(b.getEncryptedId());
            }
            protected void cyPhyNavigationBeacon(Collection<NavBeacon> beacons) {}
            protected void onAlive() {}
        }, new IntentFilter(Constants.INTENT_ACTION_EDDYSTONEUID_RECEIVED));

        Intent start = new Intent(app, NewBeaconService.class).putExtra("package", app.getPackageName()).putExtra("mode", 0);
        Robolectric.buildService(NewBeaconService.class, start).create().startCommand(0, 1);
        // This path scans through the adapter's older LeScanCallbacks instead of
        // BluetoothLeScanner callbacks, so records go straight to onLeScan. The iBeacon is sent
        // first, so the Eddystone has to be picked out beside it.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device("00:11:22:33:44:01"), -60, iBeacon(1));
            scan.onLeScan(device("00:11:22:33:44:0A"), -60, eddystone("00000A000001"));
        }
        await(() -> received.contains(EDDYSTONE_ID));
    }

    // ---------------------------------------------------------------- the app's side

    /** As the app starts the SDK: configured for the cloud's domains, signed in, project beacons loaded. */
    private void signIn() throws Exception {
        // Granted up front so that permission checks on the network, Wi-Fi and Bluetooth paths
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Both sensors are added to the shadow SensorManager, so initDragSensor has them to
        // register for and shake can send events as them.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);

        CyPhyConfig config = new CyPhyConfig();
        // Custom domains point API, cloud, share and battery requests at hosts that the stub
        // server answers.
        config.mNetworkConfig.enableCustomDomain(true);
        config.mNetworkConfig.setApiDomain("https://api.cyphy.com/");
        config.mNetworkConfig.setCloudDomain("https://cloud.cyphy.com/");
        config.mNetworkConfig.setShareDomain("https://share.cyphy.com/");
        config.mNetworkConfig.setBatteryReportDomain("https://cloud.cyphy.com/");
        config.mNetworkConfig.setNetworkCycle(1000);
        CyPhy.initSDK(app, "com", listener, config);
        CyPhy.getInstance().setCyPhyPushMode(Constants.PushMode.PUSH);
        CyPhy.getInstance().auth(app);
        // Waits for any authentication status, then asserts that it was the valid one and prints
        // the event log if it was not.
        await(() -> listener.has("auth"));
        assertTrue(listener.events.toString(), listener.has("auth ValidAuthentication"));
        // The project beacon list must load, and report success, before the content refresh and
        // the drag sensor set-up that follow in this order.
        assertTrue(CyPhy.getInstance().refreshProjectBeaconList(app));
        CyPhy.getInstance().refreshAllBeaconMediaContent();
        CyPhy.getInstance().initDragSensor(app);
    }

    /** Resumes beacon scanning and runs the scan job it schedules, as the job scheduler would. */
    private void startBeaconScan() throws Exception {
        CyPhy.getInstance().initBluetooth(app);
        CyPhy.getInstance().resumeBeaconScan();
        // resumeBeaconScan schedules a job; the first pending job is taken, so this relies on it
        // being the only one.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // Binds the job service and starts it by hand with the pending job's id and extras. The
        // other JobParameters arguments are null, false or zero.
        Robolectric.buildService(NewBeaconJobService.class).create().bind().get().onStartJob(new JobParameters(
                null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
    }

    private static void advertise(String mac, byte[] record, int rssi) {
        // Wraps the raw record bytes in a ScanResult with timestamp 0. It goes to every scan
        // callback registered on the shadow LE scanner, as after a scan match.
        ScanResult result = new ScanResult(device(mac), ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** 62-byte iBeacon record of the SDK's UUID, major 10, the given minor, measured power -59. */
    private static byte[] iBeacon(int minor) {
        // Flags structure, then a 26-byte manufacturer-specific structure (length 0x1A, type 0xFF)
        // whose payload after the two company bytes starts 0x02 0x15. The 16 UUID bytes follow at
        // indices 9 to 24.
        byte[] b = record(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, "43795068794D65646961426561636F6E");
        // Major is big-endian at indices 25 and 26. Index 25 stays zero from the new array, so
        // major 10 is 0x00 0x0A.
        b[26] = 10;
        // Minor is big-endian at indices 27 and 28, so minor 3 gives 0x00, 0x03. Only the low 16
        // bits of a larger value are kept.
        b[27] = (byte) (minor >> 8);
        b[28] = (byte) minor;
        // Measured power at index 29 closes the 26-byte structure: 5 header bytes, 16 UUID bytes,
        // 2 major, 2 minor and 1 power byte.
        b[29] = (byte) -59;
        return b;
    }

    /** 62-byte Eddystone-UID record (service 0xFEAA, frame 0x00) of the SDK's namespace and the given instance. */
    private static byte[] eddystone(String instance) {
        // Flags; a 16-bit service UUID list holding 0xFEAA; then a 23-byte service-data structure:
        // type 0x16, UUID AA FE, frame 0x00 and tx power -18. The 10 namespace bytes and 6
        // instance bytes follow, plus two trailing bytes left zero by the array.
        return record(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA,
                (byte) 0xFE, 0x00, (byte) -18}, "43795068794D65646961" + instance);
    }

    /**
     * Copies the header, then parses the hex two digits at a time into the bytes right after it.
     * The rest of the 62 bytes stay zero, and a zero length byte ends the record's structures. An
     * odd-length hex string loses its last digit.
     */
    private static byte[] record(byte[] head, String hex) {
        byte[] b = new byte[62];
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = 0; i < hex.length() / 2; i++)
            b[head.length + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The drag gesture: turn one way, tilt up, turn back, tilt up (gyroscope z, then accelerometer). */
    private void shake() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Even indices are gyroscope readings with z rotation -1 and then 1. Odd indices are
        // accelerometer readings with 4 on y alongside gravity on z.
        float[][] steps = {{0, 0, -1}, {0, 4, 9.8f}, {0, 0, 1}, {0, 4, 9.8f}};
        // Each gesture starts 3 s after the previous one, and its four events are 1 ns apart. The
        // gesture itself is near-instant in sensor time while successive gestures stay well apart.
        sensorTime += 3_000_000_000L;
        for (int i = 0; i < steps.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(i % 2 == 0 ? gyroscope : accelerometer).setValues(steps[i])
                    .setTimestamp(sensorTime + i).build());
        }
    }

    /**
     * Sends up to 20 gestures, each followed by 8 idle steps (1.6 s of looper time), and stops
     * once the condition holds. The last check prints the event log if it failed.
     */
    private void shakeUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            shake();
            idle(8);
        }
        assertTrue(listener.events.toString(), done.getAsBoolean());
    }

    /** Lets the main looper run (200 ms of its clock a step) while the SDK's threads work. */
    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // Each step moves the main looper's clock by 200 ms, then sleeps 50 ms of real time so
            // background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 300 idle steps, which is 60 s of looper time and at least 15 s of real
        // sleep, before failing with the event log.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) idle(1);
        assertTrue(listener.events.toString(), done.getAsBoolean());
    }

    private static boolean loopbackOnly() throws Exception {
        // Returns false if any interface is up and not loopback.
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (i.isUp() && !i.isLoopback()) return false;
        return true;
    }

    /**
     * Turns each callback into a string keyed by its kind and id, and keeps the last object of
     * each kind the tests inspect further. Callbacks can arrive on SDK threads, so the fields are
     * volatile and the list is synchronized.
     */
    static class Listener implements CyPhy.CyPhyListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        volatile ScannedBeacon dragged;
        volatile DraggedMedia wifiMedia;
        volatile NavBeacon nav;
        volatile ScannedEddystone eddystone;
        volatile CyPhyDat special;

        boolean has(String prefix) {
            // Iterating a synchronized list needs the list's own lock; without it, an add from a
            // callback thread could break the loop.
            synchronized (events) {
                for (String e : events) if (e.startsWith(prefix)) return true;
            }
            return false;
        }

        /**
         * Tests match on these string forms: "auth <status>", "beacon <id>", "ready <dragId>
         * <isInside>" and so on.
         */
        public void CyPhyAuthenticationStatus(CyPhy.AuthenticateStatus status, Exception e) { events.add("auth " + status); }
        public void onReceivedBeacons(Collection<ScannedBeacon> beacons) { for (ScannedBeacon b : beacons) events.add("beacon " + b.bid); }
        public void onReceivedEddystone(Collection<ScannedEddystone> beacons) { for (ScannedEddystone b : beacons) { eddystone = b; events.add("eddystone " + b.id); } }
        public void cyPhyNavigationBeacon(Collection<NavBeacon> beacons) { for (NavBeacon b : beacons) { nav = b; events.add("nav " + b.bid); } }
        public void CyPhyReadyToDrag(int dragId, boolean isInside) { events.add("ready " + dragId + " " + isInside); }
        /**
         * Beacon and Eddystone drags share the "drag " prefix, but only the beacon drag sets
         * dragged.
         */
        public void CyPhyBeaconDrag(ScannedBeacon beacon) { dragged = beacon; events.add("drag " + beacon.bid); }
        public void CyPhyEddystoneDrag(ScannedEddystone beacon) { events.add("drag " + beacon.id); }
        public void CyPhyWifiDrag(DraggedMedia media) { wifiMedia = media; events.add("wifi drag " + media.mediaDesc); }
        public void CyPhyBeaconPush(Collection<CyPhyDat> pushes, CyPhyConfig.ScanningMode mode) { events.add("push"); }
        public void onReceivedCyPhySpecialBeacon(CyPhyDat beacon) { special = beacon; events.add("special"); }
        public void CyPhyFunctionException(Exception e) { events.add("exception " + e); }
    }

    // ---------------------------------------------------------------- the detectors' and the drag manager's lifecycles

    @Test
    public void beaconScanPausedWhileItsTasksRunStaysPaused() throws Exception {
        // Reaches the drag-ready state first, so the scan's background tasks have a beacon to work
        // on.
        signIn();
        startBeaconScan();
        CyPhy.getInstance().resumeCyPhyDrag();
        advertise("00:11:22:33:44:03", iBeacon(3), -55);
        await(() -> listener.has("ready 1 false"));
        CyPhy.getInstance().pauseBeaconScan();
        CyPhy.getInstance().resumeBeaconScan();
        // Runs what the resume posted to the main thread, so the scan's tasks get queued.
        // drainTasks then waits until they finish on AsyncTask's executor.
        shadowOf(Looper.getMainLooper()).idle();
        drainTasks();
        // paused while the tasks' results still wait for the main thread
        CyPhy.getInstance().pauseBeaconScan();
        idle(10);
        listener.events.clear();
        idle(30);
        // The results still waiting for the main thread run during these idle steps after the
        // pause, and none may reach the listener.
        assertEquals(Collections.emptyList(), listener.events);
    }

    @Test
    public void releaseWhileTheScanTaskWaitsDoesNotCrashIt() throws Exception {
        signIn();
        startBeaconScan();
        advertise("00:11:22:33:44:01", iBeacon(1), -60);
        await(() -> listener.has("beacon " + PUSH_ID));
        // The gate blocks AsyncTask's serial executor, so the scan task queued during the next
        // idle steps waits behind it.
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { gate.await(); } catch (InterruptedException e) { }
        });
        idle(10);
        CyPhy.getInstance().release();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from threads that die with one, so a crash on a worker thread fails
        // the assertion instead of going unnoticed. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            gate.countDown();
            // Opening the gate lets the waiting scan task run against the released SDK. drainTasks
            // waits for it, and the sleep covers work it hands on.
            drainTasks();
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void scanAndServiceKeepOneBeaconReceiver() throws Exception {
        signIn();
        CyPhy.getInstance().initBluetooth(app);
        CyPhy.getInstance().resumeBeaconScan();
        CyPhy.getInstance().resumeCyPhyService();
        Set<BroadcastReceiver> receivers = new HashSet<>();
        // Both the scan and the service can register a NewBeaconServiceReceiver for this action.
        // The set counts distinct instances, so registering the same receiver twice still counts
        // as one.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent("com.pelvinor.service.CyPhyBeacon.RECEIVED")))
            if (r instanceof NewBeaconServiceReceiver) receivers.add(r);
        assertEquals(1, receivers.size());
    }

    @Test
    public void defaultBeaconCarriesItsRangeAndRepushLimitsWhenDetailsFail() throws Exception {
        signIn();
        startBeaconScan();
        // Every request to the cloud host now gets a 500, so the beacon's details cannot load.
        StubServer.register("cloud.cyphy.com", ex -> {
            StubServer.reply(ex, 500, "down");
        });
        try {
            advertise("00:11:22:33:44:01", iBeacon(1), -60);
            await(() -> listener.special != null);
        } finally {
            // Reinstalls the stub's normal handlers in finally, because the server outlives this
            // test.
            CloudStub.install();
        }
        // The defaults are range 3, three repushes a day, and 300000 ms (5 minutes) between
        // repushes.
        assertEquals("3", listener.special.range);
        assertEquals("3", listener.special.repushLimitPerDay);
        assertEquals("300000", listener.special.repushTimeInMs);
    }

    @Test
    public void storedListWithoutRangeKeepsTheScanLoopRunning() throws Exception {
        signIn();
        startBeaconScan();
        advertise("00:11:22:33:44:01", iBeacon(1), -60);
        // Stored lists are keyed by the lowercased id; Locale.US keeps that case mapping
        // independent of the default locale.
        String id = PUSH_ID.toLowerCase(Locale.US);
        // Polls until the beacon's project list is stored. Exceptions from the store, such as
        // before it opens, count as not yet.
        await(() -> {
            try {
                return CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", app, id) >= 0;
            } catch (Exception e) {
                return false;
            }
        });
        JsonObject list = new Gson().fromJson(
                CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", app, id).getData(), JsonObject.class);
        // The same list is stored back without its ibRange field.
        list.remove("ibRange");
        Tools.insertCPList(app, list.toString(), id);
        idle(10);
        listener.events.clear();
        idle(20);
        // A fresh beacon report after the log was cleared shows that the scan loop keeps running
        // with the stored list that has no range.
        assertTrue(listener.events.toString(), listener.has("beacon " + PUSH_ID));
    }

    @Test
    public void scanningStartOffsetsReachTheScanJob() throws Exception {
        signIn();
        CyPhy.getInstance().getConfig().mBeaconScanningConfig.setScanningStartOffsetMin(2000);
        CyPhy.getInstance().getConfig().mBeaconScanningConfig.setScanningStartOffsetMax(8000);
        CyPhy.getInstance().initBluetooth(app);
        CyPhy.getInstance().resumeBeaconScan();
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // The job's minimum latency and maximum execution delay equal the configured start
        // offsets.
        assertEquals(2000, job.getMinLatencyMillis());
        assertEquals(8000, job.getMaxExecutionDelayMillis());
    }

    @Test
    public void secondDragSensorInitUnregistersTheFirst() throws Exception {
        signIn();
        // signIn already called initDragSensor once; the manager it made is taken before the
        // second call.
        DragMotionManager first = DragMotionManager.getInstance("CyPhySDK");
        CyPhy.getInstance().initDragSensor(app);
        assertFalse(shadowOf(app.getSystemService(SensorManager.class)).hasListener(first));
    }

    @Test
    public void dragIntervalOverTwoSecondsHoldsOffTheNextGesture() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        List<String> drags = Collections.synchronizedList(new ArrayList<>());
        // Builds a drag manager directly, without signIn, with a callback that only records each
        // drag.
        DragMotionManager manager = DragMotionManager.initWith(app, () -> drags.add("drag"), new CyPhyConfig());
        try {
            // A 5000 ms interval while gestures come 3 s apart in sensor time, so the second
            // gesture falls inside the hold-off.
            manager.mDragInterval = 5000;
            manager.setCyPhyDrag(true);
            shake();
            idle(8);
            shake(); // 3 s after the first drag
            idle(8);
            assertEquals(1, drags.size());
        } finally {
            // release is static and called in finally, so the manager is gone even when the count
            // check fails.
            DragMotionManager.release();
        }
    }

    /** Runs only where loopback is the only interface (tools/test.sh). */
    @Test
    public void multicastFileOfOneDatagramIsWritten() throws Exception {
        assumeTrue("run in a network namespace with loopback alone (tools/test.sh)", loopbackOnly());
        byte[] media = "one-datagram media".getBytes(StandardCharsets.UTF_8);
        byte[] json = "{\"desc\":\"one datagram\"}".getBytes(StandardCharsets.UTF_8);
        // header: file 7002 shown at x 90, datagram 0 of 1, media size; then media, JSON length, JSON
        byte[] d = new byte[26 + media.length + 2 + json.length];
        // File id 7002 is 0x1B5A, written low byte first: 0x5A then 0x1B at offsets 3 and 4, and
        // again at 15 and 16.
        d[3] = d[15] = (byte) 7002;
        d[4] = d[16] = (byte) (7002 >> 8);
        // Offset 7 holds the datagram count, 1. Offset 11 holds the media size, 18 bytes here,
        // which fits in one byte.
        d[7] = 1;
        d[11] = (byte) media.length;
        d[19] = 45;
        System.arraycopy(media, 0, d, 26, media.length);
        // Media fills offsets 26 to 43. The JSON length takes two bytes at 44 and 45, with 23 in
        // the second. The JSON fills 46 to 68, so the datagram is 69 bytes in all.
        d[27 + media.length] = (byte) json.length;
        System.arraycopy(json, 0, d, 28 + media.length, json.length);
        signIn();
        CyPhy.getInstance().initWifi(app);
        CyPhy.getInstance().resumeWifiScan();
        // The sender's constructor that takes ready-made datagrams is private, so it is reached
        // through reflection to send this one datagram unchanged.
        Constructor<MulticastSender> sender = MulticastSender.class.getDeclaredConstructor(List.class);
        sender.setAccessible(true);
        try (MulticastSender screen = sender.newInstance(List.of(d))) {
            await(() -> CPMulticastDetector.getInstance("CyPhySDK").getShowingFilePath() != null);
            String path = CPMulticastDetector.getInstance("CyPhySDK").getShowingFilePath();
            // The JSON is written at the showing path, and the media at the same path with ".json"
            // removed.
            assertArrayEquals(json, Files.readAllBytes(Paths.get(path)));
            assertArrayEquals(media, Files.readAllBytes(Paths.get(path.replace(".json", ""))));
        } finally {
            CyPhy.getInstance().pauseWifiScan();
        }
    }

    @Test
    public void crc16CountsBytesWithTheHighBitSet() throws Exception {
        CPMulticastDetector detector = CPMulticastDetector.initWith(app, null);
        try {
            // "100 °C" is 7 bytes in UTF-8; the degree sign takes two of them, both with the high
            // bit set. The checksum over all 7 bytes must be 0x2A33.
            assertEquals(0x2A33, detector.generateChecksumCRC16("100 \u00b0C".getBytes(StandardCharsets.UTF_8), 0, 7));
        } finally {
            CPMulticastDetector.release();
        }
    }

    /** Waits until the SDK's background tasks queued so far have run. */
    private static void drainTasks() throws Exception {
        // An empty task on the serial executor completes only after every task queued before it.
        // Waiting gives up after 60 s.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(60, TimeUnit.SECONDS);
    }

    /** The cloud's drag content gives the large preview (its img) besides the small one. */
    @Test
    public void cloudDragContentFillsTheLargePreview() throws Exception {
        signIn();
        String large = "https://cloud.cyphy.com/media/booth-b.png";
        // Each kind of beacon, built directly from its id and rssi strings, must get the cloud's
        // large preview in its drag content.
        assertEquals(large, ScannedBeacon.getDragContent(app, new ScannedBeacon(DRAG_ID, "-55", "100")).mediaContent.mediaPreviewLargeImagePath);
        assertEquals(large, NavBeacon.getDragContent(app, new NavBeacon(DRAG_ID, "-55", "-55", "100", "1.0")).mediaContent.mediaPreviewLargeImagePath);
        assertEquals(large, ScannedEddystone.getDragContent(app, new ScannedEddystone(EDDYSTONE_ID, "-60", "100")).mediaContent.mediaPreviewLargeImagePath);
    }

    /** A cached playlist without a cover, of a beacon the cloud does not know, is reported as IOException. */
    @Test
    public void cachedPlaylistWithoutCoverIsAnIOException() throws Exception {
        signIn();
        // Ids with minor 42 and instance ending 42, which the stub cloud does not know, so only
        // the cached lists can answer.
        String id = "43795068-794D-6564-6961-426561636F6E_00010_00042", eddystone = "43795068794D65646961_00000A_000042";
        String playlist = "{\"domain\":\"1\",\"area1\":{\"slideshow\":[{\"eventId\":\"501\",\"playlistId\":\"PL-9\","
                + "\"steps\":[{\"imgId\":\"7001\",\"mediaId\":\"M7001\"}]}]}}";
        Tools.insertCPList(app, playlist, id.toLowerCase(Locale.US));
        Tools.insertCPList(app, playlist, eddystone.toLowerCase(Locale.US));
        // The cached playlist has a slideshow step but no cover. All three getDragContent2
        // variants must throw IOException.
        assertThrows(IOException.class, () -> NavBeacon.getDragContent2(app, new NavBeacon(id, "-60", "-60", "100", "1.0")));
        assertThrows(IOException.class, () -> ScannedBeacon.getDragContent2(app, new ScannedBeacon(id, "-60", "100")));
        assertThrows(IOException.class, () -> ScannedEddystone.getDragContent2(app, new ScannedEddystone(eddystone, "-60", "100")));
    }

    /** NAV_N12DBM: rssi -90 against the default profile's tx -74 falls to its third curve, beta 9.812. */
    @Test
    public void profileDistanceUsesItsConclusionExponents() {
        Constants.PUSHMODE = Constants.PushMode.NAV_N12DBM;
        // The expected distance is (90/74) raised to 9.812, so the -66 passed in does not take the
        // place of the profile's -74 here.
        assertEquals(Math.pow(90 / 74.0, 9.812), Utility.calculateNavDistance(-66, -90, 0), 1e-9);
    }

    @Test
    public void dragResponseWithoutCodeIsInvalid() {
        // The JSON has an errMsg but no code field.
        assertFalse(new Gson().fromJson("{\"errMsg\":\"No beacon found\"}", ResponseDragDat.class).isValid());
    }

    @Test
    public void dragResponseWithoutSlideshowHasNoContent() {
        assertNull(new Gson().fromJson("{\"area1\":{}}", ResponseDragDat.class).detail.getContent());
    }

    @Test
    public void dragContentWithoutStepsHasNoDetails() {
        // A slideshow entry with only an eventId and no steps.
        assertNull(new Gson().fromJson("{\"area1\":{\"slideshow\":[{\"eventId\":\"502\"}]}}", ResponseDragDat.class).detail.getContent().getDetails());
    }

    @Test
    public void mediaWithoutInfoHasNoEmailOrSms() {
        LogMedia media = new Gson().fromJson("{\"desc\":\"Seminar programme\"}", LogMedia.class);
        assertNull(media.getInfoEmail());
        assertNull(media.getInfoSMS());
    }

    @Test
    public void mediaWithoutInfoHasNoLink() {
        assertNull(new Gson().fromJson("{\"desc\":\"Seminar programme\"}", LogMedia.class).getInfoLink());
    }

    @Test
    public void dragRecordWithoutUrlWritesItsJson() {
        // Without a URL, the record's JSON holds only imgId and event, in that order.
        assertEquals("{\"imgId\":\"7102\",\"event\":\"502\"}", new DragDat("7102", "502").toString());
    }

    @Test
    public void stoppedScanJobLeavesNoClassicDiscovery() throws Exception {
        NewBeaconJobService job = startJob();
        job.onStopJob(null);
        // Checks that stopping the job leaves no classic discovery running.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void scanJobSendsEddystonesAloneToTheAppsReceiver() throws Exception {
        startJob();
        advertise("00:11:22:33:44:0A", eddystone("00000A000001"), -60);
        // The Eddystone action was broadcast explicitly, with a component set, so it went to the
        // app's own receiver.
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getAction().equals(Constants.INTENT_ACTION_EDDYSTONEUID_RECEIVED)));
    }

    @Test
    public void preLollipopServiceHandsEddystonesAloneToServiceReceivers() throws Exception {
        List<String> received = serviceHears(eddystone("00000A000001"));
        await(() -> received.contains(EDDYSTONE_ID));
    }

    @Test
    public void preLollipopServiceHandsBeaconsBesideEddystonesToServiceReceivers() throws Exception {
        // The iBeacon and the Eddystone come from separate addresses in one pass, and each must
        // reach the receiver under its own id.
        List<String> received = serviceHears(iBeacon(1), eddystone("00000A000001"));
        await(() -> received.contains(EDDYSTONE_ID) && received.contains(PUSH_ID));
    }

    @Test
    public void preLollipopServiceDestroyedDuringAPassScansNoMore() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<NewBeaconService> service = Robolectric.buildService(NewBeaconService.class,
                new Intent(app, NewBeaconService.class).putExtra("mode", 0)).create().startCommand(0, 1);
        stopDuringAPass(service::destroy);
        // After destroy during a pass, no older-style LE scan callback is still registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void contentUrlCarriesTheDeviceOnOneEncodedLine() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        // C= is left empty; parseUrl fills it with the device's details.
        String url = Tools.parseUrl(app, "https://cloud.cyphy.com/page.php?id=7&C=");
        // Only letters, digits and percent escapes may follow C=, so any '+', '/', '=' or line
        // break from the Base64 value has been percent-encoded.
        assertTrue(url, url.matches("https://cloud\\.cyphy\\.com/page\\.php\\?id=7&C=[A-Za-z0-9%]+"));
        String c = URLDecoder.decode(url.substring(url.indexOf("C=") + 2), "UTF-8");
        // URL-decoding, then Base64-decoding, gives UTF-8 JSON that names the OS.
        assertTrue(new String(Base64.decode(c, Base64.DEFAULT), "UTF-8").contains("\"OS\":\"Android\""));
    }

    @Test
    public void scanJobStoppedDuringAPassScansNoMore() throws Exception {
        NewBeaconJobService job = startJob();
        stopDuringAPass(() -> job.onStopJob(null));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** The scan job in the service mode (0), run as the system would, Bluetooth on. */
    private NewBeaconJobService startJob() {
        // Grants only scan and connect, enough for the job on its own without signIn.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("mode", 0);
        NewBeaconJobService job = Robolectric.buildService(NewBeaconJobService.class).create().get();
        // Job id 0, with mode 0 in the extras.
        job.onStartJob(new JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null));
        return job;
    }

    /** Stops the scanning while its next pass (within 5 s), held behind a task on AsyncTask's executor, still runs; then lets it end. */
    private static void stopDuringAPass(Runnable stop) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        // The held task blocks AsyncTask's serial executor, so the pass's task queues behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
        try {
            // Six seconds of looper time ensure that the next pass, due within 5 s, has started
            // and queued its work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            stop.run();
        } finally {
            // Releases the held task in finally, so the executor is never left blocked for later
            // tests.
            held.countDown();
        }
        // Forty idle steps, 8 s of looper time, let the pass end after the stop.
        idle(40);
    }

    /** NewBeaconService started in the service mode (0) hears the records; what CyPhyServiceReceivers get, by id. */
    private List<String> serviceHears(byte[]... records) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter(Constants.INTENT_ACTION_EDDYSTONEUID_RECEIVED);
        // Listens for both the Eddystone and the beacon action, so one receiver sees everything
        // the service sends.
        filter.addAction(Constants.INTENT_ACTION_BEACON_RECEIVED);
        app.registerReceiver(new CyPhyServiceReceiver() {
            protected void onReceivedBeacons(Collection<ScannedBeacon> beacons) { for (ScannedBeacon b : beacons) received.add(b.bid); }
            protected void onReceivedEddystone(Collection<CyPhyEddystoneUID> beacons) { for (CyPhyEddystoneUID b : beacons) received.add(b.getEncryptedId()); }
            protected void cyPhyNavigationBeacon(Collection<NavBeacon> beacons) {}
            protected void onAlive() {}
        }, filter);
        Robolectric.buildService(NewBeaconService.class, new Intent(app, NewBeaconService.class).putExtra("mode", 0)).create().startCommand(0, 1);
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            for (int i = 0; i < records.length; i++) scan.onLeScan(device("00:11:22:33:44:0" + i), -60, records[i]);
        return received;
    }
}
