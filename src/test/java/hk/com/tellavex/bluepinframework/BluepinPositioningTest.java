/*
 * Drives the Bluepin positioning loop end to end under Robolectric against PositioningStub. It
 * covers profile loading (from the server or from a local asset), scan handling, floor switching,
 * retries after a failed load, and the start and stop life cycle of the loop thread and the
 * sensors. Scans go straight into the MyScanner singleton's callback, and results come back
 * through a queue that the Bluepin callback fills. EnvironmentInfo and the stub are shared static
 * state, so setUp clears the first, and tests that add keys to the stub remove them again.
 * waitingCycles counts live threads that run Bluepin's nested classes; that count is how the loop
 * tests see how many cycles are alive.
 */
package hk.com.tellavex.bluepinframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import hk.com.tellavex.bluepinframework.core.Bluepin;
import hk.com.tellavex.bluepinframework.core.BluepinResult;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.MyScanner;
import hk.com.tellavex.bluepinframework.location.Sensor;
import stubserver.PositioningStub;
import stubserver.StubServer;

/** Live positioning as MainActivity2 starts it, with the profile from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BluepinPositioningTest {
    static final String UUID_OF_PROFILE = "43795068-794D-6564-6961-426561636F6E";

    /**
     * Bluepin's callback fills this on its own thread and the tests read it with timed polls,
     * hence a blocking queue.
     */
    private final LinkedBlockingQueue<BluepinResult> results = new LinkedBlockingQueue<>();
    private Activity activity;
    private Bluepin bluepin;

    @BeforeClass
    public static void startServer() throws Exception {
        // One stub server serves the whole class and is stopped after the last test.
        PositioningStub.install();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        // EnvironmentInfo is a singleton, so profiles and beacons left by an earlier test are
        // dropped first.
        EnvironmentInfo.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        bluepin = new Bluepin(results::add, activity, activity.getApplicationContext());
        // A cycle every 100 ms keeps waits short; tearDown and the stop tests sleep for three
        // cycles.
        bluepin.refreshTime = 100;
        // Profile requests go to the stub's host.
        Bluepin.bluepinDomain = PositioningStub.HOST;
    }

    @After
    public void tearDown() throws InterruptedException {
        bluepin.stop();
        // the cycle already scheduled wakes and ends
        Thread.sleep(3 * bluepin.refreshTime);
    }

    /** A real iBeacon advertisement as a scan delivers it: flags, Apple's manufacturer data, zero padded to 62 bytes. */
    public static ScanResult advertisement(String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        // ByteBuffer is big-endian by default, so the UUID's two longs, the major and the minor
        // land in iBeacon byte order, after the nine header bytes of flags and Apple manufacturer
        // data.
        ByteBuffer bytes = ByteBuffer.allocate(62).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // The device address ends in the minor as two hex digits (minor 4 gives
        // 00:11:22:33:44:04), so beacons with different minors are different devices.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:" + String.format("%02X", minor)),
                ScanRecord.parseFromBytes(bytes.array()), rssi, System.nanoTime());
    }

    private void scan(int major, int minor, int rssi) {
        // Bypasses the Bluetooth stack: the scanner singleton's callback gets the result directly,
        // with callback type 1.
        MyScanner.getMyScanner().mScanCallback.onScanResult(1, advertisement(UUID_OF_PROFILE, major, minor, rssi));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart, so for about 10 s at most, and then fails instead
        // of hanging.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Keeps the beacons heard until a result of the event arrives. */
    private BluepinResult resultWhileHearing(int eventId, int[][] heard) throws InterruptedException {
        // Runs up to 60 rounds of about 100 ms each; the same beacons are heard again every round,
        // and results with an error code or of another event are dropped.
        for (int cycle = 0; cycle < 60; cycle++) {
            for (int[] b : heard) scan(b[0], b[1], b[2]);
            BluepinResult result = results.poll(100, TimeUnit.MILLISECONDS);
            if (result != null && result.getErrCode() == 0 && result.getEventId() == eventId) return result;
        }
        throw new AssertionError("no result on event " + eventId);
    }

    @Test
    public void scansMoveTheUserAndBridgeBeaconsSwitchTheFloor() throws Exception {
        bluepin.authKey = "YOUR_BLUEPIN_AUTH_KEY";
        bluepin.loadLocalProfile = false;
        bluepin.start();
        // The profile loads in the background after start, so the test waits for it.
        waitFor(() -> EnvironmentInfo.getInstance().isProfileLoaded());
        assertEquals(130, EnvironmentInfo.getInstance().getCurrentEventId());

        // another UUID is not the profile's
        MyScanner.getMyScanner().mScanCallback.onScanResult(1, advertisement("00000000-0000-0000-0000-000000000001", 130, 1, -50));
        // Beacons are keyed by major and minor, as in "130_1"; a count still at 0 means the scan
        // was discarded.
        assertEquals(0, EnvironmentInfo.getInstance().getAllBeacons().get("130_1").getCount());

        // closest to the beacon at (8,8)
        BluepinResult result = resultWhileHearing(130, new int[][]{{130, 1, -58}, {130, 2, -78}, {130, 4, -86}});
        // The message shows the position, which must lie within 8 units of (8,8), since beacon
        // 130_1 is heard strongest at -58.
        assertTrue(result.getX() + "," + result.getY(), Math.hypot(result.getX() - 8, result.getY() - 8) < 8);

        // at the lift of 5F
        result = resultWhileHearing(131, new int[][]{{131, 7, -50}, {131, 8, -52}});
        // Hearing the event 131 beacons made 131 the current event.
        assertEquals(131, EnvironmentInfo.getInstance().getCurrentEventId());
    }

    @Test
    public void theLocalProfileLoadsOnTheFirstCycle() {
        bluepin.loadLocalProfile = true;
        bluepin.localProfileFilename = "bluepin_backend.json";
        bluepin.start();
        // There is no wait here, because the local profile is read during start itself.
        assertTrue(EnvironmentInfo.getInstance().isProfileLoaded());
        assertTrue("scanning started", bluepin.isStartedMonitor());
        // The asset's profile holds 16 beacons in all.
        assertEquals(16, EnvironmentInfo.getInstance().getAllBeacons().size());
    }

    @Test
    public void aFailedLoadIsRetriedByALaterCycle() throws Exception {
        bluepin.authKey = "key-added-later";
        bluepin.start();
        // The stub does not serve this key yet; the wait ends once the key has been requested and
        // the load attempt has finished.
        waitFor(() -> PositioningStub.requestedKeys.contains("key-added-later") && !EnvironmentInfo.getInstance().isProfileLoading());
        assertFalse(EnvironmentInfo.getInstance().isProfileLoaded());
        // The stub now serves the asset's profile under the same key, and a later cycle loads it
        // without another start.
        PositioningStub.put("key-added-later", new String(Files.readAllBytes(Paths.get("src/main/assets/bluepin_backend.json")), StandardCharsets.UTF_8));
        waitFor(() -> EnvironmentInfo.getInstance().isProfileLoaded());
        // Removed so that the class-wide stub serves this key to no other test.
        PositioningStub.remove("key-added-later");
    }

    private static int waitingCycles() {
        // Because of the break, a thread counts once however many frames of Bluepin's nested
        // classes its stack holds.
        int threads = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(Bluepin.class.getName() + "$")) { threads++; break; }
        return threads;
    }

    @Test
    public void stopThenStartWithinTheRefreshTimeKeepsOneLoop() throws Exception {
        bluepin.loadLocalProfile = true;
        bluepin.localProfileFilename = "bluepin_backend.json";
        bluepin.refreshTime = 300;
        bluepin.start();
        bluepin.stop();
        bluepin.start();
        // More than two 300 ms cycles pass before sampling starts.
        Thread.sleep(700);
        int loops = Integer.MAX_VALUE;
        // Takes the smallest of ten samples 30 ms apart, so a thread that is just ending does not
        // count.
        for (int i = 0; i < 10; i++, Thread.sleep(30)) loops = Math.min(loops, waitingCycles());
        assertEquals(1, loops);
    }

    @Test
    public void stopReleasesTheSensorsAndStartTakesThemAgain() {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // With an accelerometer present, starting Bluepin registers the Sensor singleton as a
        // listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        bluepin.loadLocalProfile = true;
        bluepin.localProfileFilename = "bluepin_backend.json";
        bluepin.start();
        assertTrue(shadowOf(sensors).hasListener(Sensor.getInstance()));
        bluepin.stop();
        assertFalse(shadowOf(sensors).hasListener(Sensor.getInstance()));
        bluepin.start();
        assertTrue(shadowOf(sensors).hasListener(Sensor.getInstance()));
    }

    @Test
    public void stopBeforeTheProfileHasLoadedStopsTheLoop() throws Exception {
        // The stub never serves this key, so the profile is still unloaded when stop is called.
        bluepin.authKey = "key-not-served";
        bluepin.start();
        bluepin.stop();
        Thread.sleep(3 * bluepin.refreshTime);
        // Three cycles later, no thread running Bluepin's nested classes remains.
        assertEquals(0, waitingCycles());
    }
}
