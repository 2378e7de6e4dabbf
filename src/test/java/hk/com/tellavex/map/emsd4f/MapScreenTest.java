/*
 * Launches MainActivity2 under Robolectric, with the positioning and cloud stubs installed once
 * per class, a fake game rotation vector sensor and the Bluetooth scan permission granted; each
 * test starts only after the positioning scan callback is registered. Tests drive the screen in
 * several ways: positioning results passed straight to calculateResult, sensor headings, exhibitor
 * list picks, button clicks and BLE advertisements delivered to the registered scan callbacks.
 * They then check visibility, pin positions, rotations, level routes and toasts. Positioning
 * singletons keep state between tests, so launch clears them, and close waits for the Bluepin
 * background thread and clears Glide; close is static so that CyPhyPushPathTest can reuse it.
 * Helpers advance the main looper's clock while real threads sleep.
 */
package hk.com.tellavex.map.emsd4f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hk.com.tellavex.bluepinframework.core.Bluepin;
import hk.com.tellavex.bluepinframework.core.BluepinResult;
import hk.com.tellavex.bluepinframework.location.Beacon;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.MyScanner;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import stubserver.CloudStub;
import stubserver.PositioningStub;
import stubserver.StubServer;

/** The map screen (MainActivity2) as the launcher starts it, with the replacement servers up. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Kept so that tests can pause and resume the screen and close can destroy it.
     */
    private ActivityController<MainActivity2> controller;
    private MainActivity2 activity;
    private SensorManager sensors;
    /**
     * Added to the shadow SensorManager so that heading can send readings to whatever listeners
     * the screen registers for this sensor type.
     */
    private Sensor rotation;

    @BeforeClass
    public static void servers() throws Exception {
        PositioningStub.install();
        CloudStub.install();
    }

    @AfterClass
    public static void stopServers() {
        StubServer.stop();
    }

    @Before
    public void launch() throws Exception {
        // readings and position of an earlier test must not reach this one's positioning cycles
        PositionInfo.getInstance().setCurrentPosition(null);
        // Clears the RSSI readings held by every beacon the shared environment knows.
        for (Beacon beacon : EnvironmentInfo.getInstance().getAllBeacons().values()) beacon.clearAllRssi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        // setup takes the activity through create, start and resume, so positioning begins here.
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        activity = controller.get();
        // positioning scans once the profile is loaded
        waitFor(() -> shadowOf(scanner()).getScanCallbacks().contains(MyScanner.getMyScanner().mScanCallback));
    }

    @After
    public void close() throws InterruptedException {
        close(controller);
    }

    /**
     * Closes the screen. Bluepin's thread already waiting for the next cycle wakes and ends here, not in the
     * next test; any result posted to the main looper runs here too.
     * Glide's memory cache would serve the next test's card image without asking the cloud.
     */
    static void close(ActivityController<MainActivity2> screen) throws InterruptedException {
        // The lifecycle runs in order, and pausing is what stops the scan and the sensor
        // listeners.
        screen.pause().stop().destroy();
        Thread cycle;
        // Joins each thread found running inside a Bluepin nested class, checking up to three
        // times, because a cycle can be found again after the previous one ends.
        for (int i = 0; i < 3 && (cycle = bluepinCycle()) != null; i++) cycle.join();
        assertNull("Bluepin cycles on with its screen closed", bluepinCycle());
        // Runs whatever the finished cycle posted to the main looper, so that it cannot reach the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
        Glide.tearDown();
    }

    /**
     * Scans the stack of every live thread for a frame whose class name starts with Bluepin's name
     * followed by "$", meaning a nested or anonymous class of Bluepin, and returns the first such
     * thread or null.
     */
    private static Thread bluepinCycle() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(Bluepin.class.getName() + "$")) return thread.getKey();
        return null;
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /**
     * Up to 150 rounds of 100 ms of real time, about 15 s; idle(0) runs only the main-looper tasks
     * already due, without moving the clock.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * idleFor moves the main looper's clock forward and runs each task that falls due on the way.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** A positioning result as Bluepin hands it to the delegate. */
    private void userAt(int event, double x, double y) {
        // Only the event, x and y fields are filled; the 1.5 s of looper time lets delayed work
        // triggered by the result run.
        activity.calculateResult(new BluepinResult(event, x, y, 0, false, false, 0, 0, 0));
        idle(1500);
    }

    /** A game rotation vector of a phone held upright, turned by degrees about the vertical. */
    private void heading(double degrees) {
        // half is half the turn angle and r is sqrt(0.5), about 0.707; for 0 degrees q is {0.707,
        // 0, 0, 0.707}, a quarter turn about x, and a heading adds equal y and z parts scaled by
        // sin(half).
        double half = Math.toRadians(degrees) / 2, r = Math.sqrt(0.5);
        float[] q = {(float) (Math.cos(half) * r), (float) (Math.sin(half) * r), (float) (Math.sin(half) * r), (float) (Math.cos(half) * r)};
        // The timestamp comes from the current elapsed-realtime clock, so the event is current for
        // any listener that compares times.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(q)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), rotation);
        idle(100);
    }

    private void pick(String booth) {
        // Opens the list with the search button only if it is not already showing, because a
        // second click could toggle it.
        if (!shown(R.id.list)) view(R.id.searchButton).performClick();
        ListView list = view(R.id.list);
        // Clicks every row whose booth matches, building a fresh row view to pass as the clicked
        // view.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ExhibitorModel) list.getAdapter().getItem(i)).getBooth().equals(booth))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle(100);
    }

    private static List<Integer> ids(List<GraphNode> route) {
        List<Integer> ids = new ArrayList<>();
        for (GraphNode node : route) ids.add(node.getId());
        return ids;
    }

    @Test
    public void a2_opensOnTheFloor130MapWithTheLevelsGraphAndShops() {
        assertTrue(shown(R.id.map));
        assertFalse(shown(R.id.path) || shown(R.id.list) || shown(R.id.pinShop) || shown(R.id.pinAR) || shown(R.id.pinUser));
        assertEquals("4F", activity.levels.get(130).getName());
        assertEquals("5F", activity.levels.get(131).getName());
        // Node 48 on level 130 links to node 51 on level 131, and node 51 links back to node 48.
        assertEquals(51, activity.levels.get(130).getNodeById(48).getConnectionsToEvent(131));
        assertEquals(48, activity.levels.get(131).getNodeById(51).getConnectionsToEvent(130));
        ListView list = view(R.id.list);
        // The adapter holds eight exhibitors, and the fifth, at index 4, is booth 5B01.
        assertEquals(8, list.getAdapter().getCount());
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("5B01", ((TextView) row.findViewById(R.id.booth)).getText().toString());
        assertEquals("Toy Shop", ((TextView) row.findViewById(R.id.ename)).getText().toString());
        // the first result gives the 130 map its corners: 1024 px over 51.2 m
        userAt(130, 10, 20);
        // 1024 px / 51.2 m = 20 px per metre.
        assertEquals(20, activity.levels.get(130).getScale(), 1e-5);
    }

    @Test
    public void a3_scansMoveTheUserPinSwitchTheFloorAndShowTheResult() throws Exception {
        BluetoothLeScanner scanner = scanner();
        PinImageView pin = view(R.id.pinUser);
        TextView text = view(R.id.textView);
        // Advertisements with major 130 and minors 1, 2 and 4, at RSSI -58, -78 and -86, are sent
        // until the pin is placed on level 130.
        hear(scanner, () -> pin.getLevel() != null && pin.getLevel().getId() == 130, new int[][]{{130, 1, -58}, {130, 2, -78}, {130, 4, -86}});
        assertTrue(shown(R.id.pinUser) && shown(R.id.map));
        // The pin must lie within 8 units of (8, 8).
        assertTrue(pin.getX() + "," + pin.getY(), Math.hypot(pin.getX() - 8, pin.getY() - 8) < 8);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("event: 130 ("));
        // The view's left edge plus its translation sits 32 px before the pin's coordinate.
        assertEquals(pin.getCoordX() - 32, pin.getTranslationX() + pin.getLeft(), 1);

        // Only level 131 beacons, minors 7 and 8, so that the position moves to the upper floor.
        hear(scanner, () -> pin.getLevel().getId() == 131, new int[][]{{131, 7, -50}, {131, 8, -52}});
        assertTrue(text.getText().toString().startsWith("event: 131 ("));
        assertFalse("the 4F map is hidden on 5F", shown(R.id.map));

        controller.pause();
        assertFalse("pausing stops the scan", shadowOf(scanner).getScanCallbacks().contains(MyScanner.getMyScanner().mScanCallback));
        // Resumed so that close finds the screen in the state it expects.
        controller.resume();
    }

    /** Advertisements to the callbacks the app registered with the scanner, until the screen shows done. */
    private void hear(BluetoothLeScanner scanner, BooleanSupplier done, int[][] beacons) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            // Iterates over a copy, so that a callback the app registers or removes during
            // delivery does not disturb the loop.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
                for (int[] b : beacons) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, AppStart.iBeacon(b[0], b[1], b[2]));
            Thread.sleep(100);
            idle(0);
        }
        // One more second of looper time after the condition holds, for updates that follow the
        // result.
        idle(1000);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void a4_followCentresTheMapOnTheUserAndATouchTurnsItOff() {
        userAt(130, 10, 20);
        ToggleButton follow = view(R.id.toggleButton);
        follow.performClick();
        idle(100);
        View map = view(R.id.wholeMap);
        // the pin at (200, 624) px is moved to the map's centre (512, 512)
        assertTrue(follow.isChecked());
        // At 20 px per metre, x 10 and y 20 map to (200, 624), and centring gives 512 - 200 = 312
        // and 512 - 624 = -112.
        assertEquals(312, map.getTranslationX(), 0.5);
        assertEquals(-112, map.getTranslationY(), 0.5);
        heading(10);
        userAt(130, 20, 20);
        // x 20 maps to 400 px, so the translation becomes 512 - 400 = 112.
        assertEquals(112, map.getTranslationX(), 0.5);
        // the map turns against the heading, the short way across north: from 10 to -10
        assertEquals(10, map.getRotation(), 0.5);
        heading(350);
        userAt(130, 20, 20);
        assertEquals(-10, map.getRotation(), 0.5);

        // A 50 px right, 20 px up drag at times 0 and 10 ms.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 600, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 650, 580, 0));
        assertFalse(follow.isChecked());
        // The map's x has moved 50 px past the 112 px follow translation, matching the drag's x
        // distance.
        assertEquals(50, map.getX() - map.getLeft() - 112, 0.5);
    }

    @Test
    public void a5_setToNorthTurnsThePinToTheMapsNorth() {
        userAt(130, 10, 20);
        View pin = view(R.id.pinUser);
        // readings 340, 320, 10 and 350 turn the pin the short way across north, to 350
        for (int degrees : new int[]{20, 40, 350, 10}) heading(degrees);
        // -10 is the same angle as 350.
        assertEquals(-10, pin.getRotation(), 0.5);
        heading(70);
        assertTrue(pin.getRotation() + "", Math.abs(pin.getRotation()) > 10);
        view(R.id.setToNorthButton).performClick();
        assertEquals("Set to North", ShadowToast.getTextOfLatestToast());
        heading(70);
        // ((r + 180) % 360 + 360) % 360 - 180 folds any angle into [-180, 180); for example r =
        // 360 gives 0, so the pin points to the map's north whatever its turn count.
        assertEquals(0, Math.abs(((pin.getRotation() + 180) % 360 + 360) % 360 - 180), 0.5);
        assertEquals(0, view(R.id.wholeMap).getRotation() % 360, 0.5);
    }

    @Test
    public void a6_aShopOnTheOtherFloorIsRoutedThroughTheLift() {
        userAt(130, 8, 8);
        view(R.id.searchButton).performClick();
        assertTrue(shown(R.id.list));
        pick("5B01");
        assertFalse(shown(R.id.list));
        assertTrue(shown(R.id.path) && shown(R.id.pinAR));
        List<Integer> lower = ids(activity.levels.get(130).getRoute()), upper = ids(activity.levels.get(131).getRoute());
        // The lower route ends at node 48, the lift node that links to 51 on the upper floor.
        assertEquals(48, (int) lower.get(lower.size() - 1));
        assertEquals(Collections.singletonList(51), upper.subList(0, 1));
        assertEquals(53, (int) upper.get(upper.size() - 1));
        PinImageView booth = view(R.id.pinShop), ar = view(R.id.pinAR);
        assertEquals(131, booth.getLevel().getId());
        // The booth pin is placed on level 131 while level 130 is showing, so it stays hidden.
        assertFalse("the booth is on the floor not shown", shown(R.id.pinShop));
        assertEquals(130, ar.getLevel().getId());
        // nodeAt compares floats exactly and returns Integer.MIN_VALUE when no node matches, so
        // the AR pin must sit exactly on a node of the lower route.
        assertTrue(lower.contains(nodeAt(activity.levels.get(130), ar.getX(), ar.getY())));
        assertEquals(activity.levels.get(130), ((PathView) view(R.id.path)).getLevel());

        pick("4A04");
        assertTrue(shown(R.id.pinShop));
        assertEquals(34.5, booth.getX(), 1e-6);
        // Picking a booth on the current floor clears the route that was left on the other floor.
        assertTrue(activity.levels.get(131).getRoute().isEmpty());
    }

    /**
     * Returns the id of the first node at exactly (x, y).
     */
    private static int nodeAt(LevelObject level, float x, float y) {
        for (GraphNode node : level.getNodes()) if (node.getX() == x && node.getY() == y) return node.getId();
        return Integer.MIN_VALUE;
    }

    @Test
    public void a7_arModeShowsTheCameraAndTurnsTheArrowWithTheHeading() {
        userAt(130, 8, 8);
        pick("4A04");
        view(R.id.cameraButton).performClick();
        // Entering AR hides the whole map and shows the camera preview and both arrow views.
        assertFalse(shown(R.id.wholeMap));
        assertTrue(shown(R.id.cameraPreview) && shown(R.id.arrowView) && shown(R.id.arrowImageView));
        View arrow = view(R.id.arrowImageView);
        heading(0);
        float first = arrow.getRotation();
        heading(60);
        assertEquals(30, Math.abs(first - arrow.getRotation()), 1);
        assertEquals(60, arrow.getRotationX(), 1e-6);
        assertFalse("inclination fixed at 50: no tilt hint", shown(R.id.tiltView));

        view(R.id.mapButton).performClick();
        assertTrue(shown(R.id.wholeMap));
        assertFalse(shown(R.id.cameraPreview) || shown(R.id.arrowView));
    }

    @Test
    public void a8_arrivalWithinTwoUnitsTellsDestinationArrived() {
        userAt(130, 8, 8);
        pick("4A04");
        userAt(130, 33, 36);
        assertEquals("Destination Arrived", ShadowToast.getTextOfLatestToast());
        // Arrival clears the path and the booth pin.
        assertFalse(shown(R.id.path) || shown(R.id.pinShop));

        // on a second AR entry (AR, Map, AR) the destination view first, then back to the map
        userAt(130, 8, 8);
        pick("4A01");
        view(R.id.cameraButton).performClick();
        view(R.id.mapButton).performClick();
        view(R.id.cameraButton).performClick();
        // Cleared so that the null check below sees only toasts raised after this point.
        ShadowToast.reset();
        activity.calculateResult(new BluepinResult(130, 19, 5, 0, false, false, 0, 0, 0));
        // Only 500 ms, short enough that the destination view is still showing before the return
        // to the map.
        idle(500);
        assertTrue(shown(R.id.destinationView));
        assertFalse(shown(R.id.arrowImageView));
        assertNull(ShadowToast.getLatestToast());
        // Another 2 s brings the screen back to the map and raises the arrival toast.
        idle(2000);
        assertTrue(shown(R.id.wholeMap));
        assertFalse(shown(R.id.cameraPreview));
        assertEquals("Destination Arrived", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a9_aBeaconPushShowsTheCardUntilDismissed() throws Exception {
        CyPhyDat dat = new CyPhyDat();
        dat.physicalContent = new ScannedBeacon("43795068-794D-6564-6961-426561636F6E_00010_00001", "-60", "100");
        dat.mediaContent = new DraggedMedia();
        dat.mediaContent.mediaEvent = "EMSD Expo";
        dat.mediaContent.mediaDesc = "Welcome to the 4F lobby";
        // The title joins mediaEvent and mediaDesc with " - ", and the card image is loaded from
        // this large preview path.
        dat.mediaContent.mediaPreviewLargeImagePath = "https://cloud.cyphy.com/media/booth-a.png";
        ((CyPhyApplication) activity.getApplication()).CyPhyBeaconPush(Collections.singletonList(dat), new CyPhyConfig.ScanningMode(1));
        idle(100);

        View dismiss = activity.findViewById(R.id.dismiss_tv);
        assertNotNull("card shown", dismiss);
        assertEquals("EMSD Expo - Welcome to the 4F lobby", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(dat.physicalContent.bid, ((TextView) activity.findViewById(R.id.bid_tv)).getText().toString());
        ImageView image = activity.findViewById(R.id.iv);
        // The image arrives asynchronously from the cloud stub, so the test polls for it.
        waitFor(() -> image.getDrawable() != null);
        dismiss.performClick();
        // Dismissing removes the card's views from the hierarchy, not just hides them.
        assertNull(activity.findViewById(R.id.dismiss_tv));
    }

    @Test
    public void a10_backLeavesArThenASecondBackWithinTwoSecondsExits() {
        // Clears earlier launches so that the checks below see only activities started by this
        // test's back presses.
        shadowOf(activity).clearNextStartedActivities();
        view(R.id.cameraButton).performClick();
        // The first back while in AR only returns to the map, with no toast.
        activity.onBackPressed();
        assertTrue(shown(R.id.wholeMap));
        assertFalse(shown(R.id.cameraPreview));
        assertNull(ShadowToast.getLatestToast());

        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // 2.1 s passes, more than the 2 s window opened by the toast, so the next press only
        // starts a new window.
        idle(2100);
        activity.onBackPressed();
        assertNull("more than 2 s later: no exit", shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // The press within the window starts the screen again with EXIT set and
        // FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags());
        ActivityController<MainActivity2> relaunched = Robolectric.buildActivity(MainActivity2.class, exit).create();
        // A screen created from that intent finishes itself during onCreate.
        assertTrue(relaunched.get().isFinishing());
        // a screen that finishes in onCreate gets no onPause to stop the positioning it started
        relaunched.get().bluepin.stop();
        relaunched.destroy();
    }

    @Test
    public void a3_pausingStopsPositioningUntilTheScreenResumes() throws Exception {
        // Captured before pausing, so that resuming can be checked against the same callback
        // object.
        ScanCallback positioning = MyScanner.getMyScanner().mScanCallback;
        controller.pause();
        // past the 2 s after which Bluepin's next cycle was due
        Thread.sleep(2500);
        idle(0);
        assertFalse("scanning again while paused", shadowOf(scanner()).getScanCallbacks().contains(positioning));
        // Pausing also unregisters the positioning sensor listener, and resuming registers it
        // again.
        assertFalse(shadowOf(sensors).hasListener(hk.com.tellavex.bluepinframework.location.Sensor.getInstance()));
        controller.resume();
        assertTrue(shadowOf(scanner()).getScanCallbacks().contains(positioning));
        assertTrue(shadowOf(sensors).hasListener(hk.com.tellavex.bluepinframework.location.Sensor.getInstance()));
    }

    @Test
    public void a6_aDeadEndLevelAndAnUnreachableGoalLeaveTheRouteWhole() {
        // 3F, reached from node 48 of 4F, leads nowhere and is tried before 5F
        LevelObject deadEnd = new LevelObject(129, "3F");
        deadEnd.addNode(new GraphNode(129, 60, 10, 10));
        activity.levels.put(129, deadEnd);
        // Links node 48 on 4F to node 60 on the dead-end level, so route search has a branch that
        // leads nowhere.
        activity.levels.get(130).connectNodesToEvent(48, 60, 129);
        userAt(130, 8, 8);
        pick("5B01");
        List<Integer> upper = ids(activity.levels.get(131).getRoute());
        // The upper route still runs from 51 to 53 despite the dead-end branch.
        assertEquals(51, (int) upper.get(0));
        assertEquals(53, (int) upper.get(upper.size() - 1));

        // a search toward a node no edge reaches keeps the route already found
        LevelObject level = new LevelObject(1, "1F");
        level.addNode(new GraphNode(1, 1, 0, 0));
        level.addNode(new GraphNode(1, 2, 3, 0));
        level.addNode(new GraphNode(1, 3, 40, 40));
        level.connectNodes(1, 2);
        // The first search, from 1 to 2, stores a route on the level.
        level.AstarSearch(level.getNodeById(1), level.getNodeById(2));
        // Node 3 has no edges, so the second search returns the stored route [1, 2].
        assertEquals(Arrays.asList(1, 2), ids(level.AstarSearch(level.getNodeById(1), level.getNodeById(3))));
    }

    @Test
    public void a6_aFloorWithNoNodesHasNoRouteAndNoHang() throws Exception {
        LevelObject sixth = new LevelObject(132, "6F");
        List<GraphNode> near = new ArrayList<>();
        Thread search = new Thread(() -> near.addAll(sixth.getNearNodes(5, 5)));
        // A daemon thread, so that a search that never returns cannot keep the JVM alive; join
        // waits up to 5 s.
        search.setDaemon(true);
        search.start();
        search.join(5000);
        assertFalse("getNearNodes returns", search.isAlive());
        assertTrue(near.isEmpty());

        // the user reaches 6F, which navigation has no nodes for, while routed to a booth
        activity.levels.put(132, sixth);
        userAt(130, 8, 8);
        pick("4A04");
        userAt(132, 5, 5);
        // The user pin follows to level 132 even though that level has no nodes to route on.
        assertEquals(132, ((PinImageView) view(R.id.pinUser)).getLevel().getId());
    }

    @Test
    public void a9_theCardShowsTheStrongestBeaconOfAPushOfEitherType() {
        CyPhyApplication app = (CyPhyApplication) activity.getApplication();
        String beacon = "43795068-794D-6564-6961-426561636F6E_00010_0000", eddystone = "43795068794D65646961_00000A_000001";
        app.CyPhyBeaconPush(Arrays.asList(push(beacon + "1", "-100", false), push(beacon + "2", "-95", false)), new CyPhyConfig.ScanningMode(1));
        idle(100);
        // -95 is stronger than -100, so the card shows minor 2.
        assertEquals(beacon + "2", ((TextView) activity.findViewById(R.id.bid_tv)).getText().toString());

        app.CyPhyBeaconPush(Arrays.asList(push(beacon + "1", "-80", false), push(eddystone, "-60", true)), new CyPhyConfig.ScanningMode(1));
        idle(100);
        // The Eddystone at -60 beats the iBeacon at -80, so either type can win.
        assertEquals(eddystone, ((TextView) activity.findViewById(R.id.bid_tv)).getText().toString());
    }

    /**
     * Fills only the field for the given type, physicalContent_es or physicalContent, with an
     * empty media object.
     */
    private static CyPhyDat push(String id, String rssi, boolean eddystone) {
        CyPhyDat dat = new CyPhyDat();
        if (eddystone) dat.physicalContent_es = new ScannedEddystone(id, rssi, "100");
        else dat.physicalContent = new ScannedBeacon(id, rssi, "100");
        dat.mediaContent = new DraggedMedia();
        return dat;
    }
}
