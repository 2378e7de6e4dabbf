/*
 * Unit checks of the positioning rules on event 130 of the app's asset profile, which loadProfile
 * reloads into a cleared EnvironmentInfo before each test. They cover trilateration from RSSI, the
 * inbound area and obstacle rules, RSSI averaging with its ignored share and the Kalman filter,
 * and step counting from the accelerometer. They also cover results when no event or only a few
 * beacons are available, and compass headings. Beacon, event and position state live in
 * singletons, so the tests change values on them directly. The heading tests build a fresh Sensor
 * and reset its static field afterwards so that later tests start without it.
 */
package hk.com.tellavex.bluepinframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import hk.com.tellavex.bluepinframework.core.BluepinResult;
import hk.com.tellavex.bluepinframework.core.GetBluepinResult;
import hk.com.tellavex.bluepinframework.location.Beacon;
import hk.com.tellavex.bluepinframework.location.CPCalculator;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.Event;
import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.MyScanner;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.location.Sensor;
import hk.com.tellavex.bluepinframework.utility.Point;
import hk.com.tellavex.bluepinframework.utility.PointD;

/** The rules positioning rests on, on the profile of the app's asset (event 130). */
@RunWith(RobolectricTestRunner.class)
public class PositioningRulesTest {
    private Event event;

    @Before
    public void loadProfile() {
        Context context = RuntimeEnvironment.getApplication();
        EnvironmentInfo.clear();
        // The scanner singleton reads the named asset into EnvironmentInfo; the context serves
        // both to create the scanner and to read the file.
        MyScanner.getMyScanner(null, context).getEvent(context, "bluepin_backend.json");
        event = EnvironmentInfo.getInstance().getEvents().get(130);
    }

    private Beacon beacon(String id) {
        // Looks a beacon up by its "major_minor" key, such as "130_1".
        return EnvironmentInfo.getInstance().getAllBeacons().get(id);
    }

    /** The RSSI that the profile's fingerprint gives for a beacon 2.5 m up, d metres away on the floor. */
    private static double rssiAt(double d) {
        double[][] fingerPrint = {{-45, 0.5}, {-55, 1.5}, {-62, 3}, {-68, 5}, {-74, 8}, {-80, 12}, {-86, 18}, {-92, 25}};
        // The slant distance from a phone on the floor to a beacon 2.5 m up.
        double slant = Math.hypot(d, 2.5);
        int i = 0;
        while (fingerPrint[i + 1][1] < slant) i++;
        // Interpolates linearly between the two rows: at d = 0 the slant is 2.5, between 1.5 m and
        // 3 m, giving -55 + (1 / 1.5) * (-7) = -59.67.
        return fingerPrint[i][0] + (slant - fingerPrint[i][1]) / (fingerPrint[i + 1][1] - fingerPrint[i][1]) * (fingerPrint[i + 1][0] - fingerPrint[i][0]);
    }

    @Test
    public void trilaterationFindsThePointAtTheBeaconsDistances() {
        // beacons at (8,8), (25,8), (8,42); the phone at (14,20)
        Beacon a = beacon("130_1"), b = beacon("130_2"), c = beacon("130_4");
        // The floor distances from (14,20) are about 13.4 m to (8,8), 16.3 m to (25,8) and 22.8 m
        // to (8,42).
        a.setRssi(rssiAt(Math.hypot(6, 12)));
        b.setRssi(rssiAt(Math.hypot(11, 12)));
        c.setRssi(rssiAt(Math.hypot(6, 22)));
        PointD p = new CPCalculator().calculate_coordinates(Arrays.asList(a, b, c));
        assertEquals(14, p.getX(), 0.5);
        assertEquals(20, p.getY(), 0.5);
        // beacons on one line give no position
        PointD none = new CPCalculator().calculate_coordinates(Arrays.asList(a, b, beacon("130_3")));
        // An x of 0 stands for no position.
        assertEquals(0, none.getX(), 0);
    }

    @Test
    public void inboundAreaAndObstacleBoundPositionsAndPaths() {
        // contains holds inside the inbound area and outside its obstacles; checkGoDirectly asks
        // whether the straight segment between two points stays in that space.
        assertTrue(event.contains(new Point(10, 10)));
        assertFalse("outside the inbound area", event.contains(new Point(1, 10)));
        assertFalse("inside the pillar", event.contains(new Point(25.5, 25.5)));
        assertTrue(event.checkGoDirectly(new Point(10, 10), new Point(40, 10)));
        assertFalse("through the pillar", event.checkGoDirectly(new Point(20, 25.5), new Point(30, 25.5)));
        assertFalse("out of the area", event.checkGoDirectly(new Point(10, 10), new Point(10, 60)));
    }

    @Test
    public void averageDropsTheIgnoredShareAndKalmanSmoothsTheReadings() {
        Beacon a = beacon("130_1");
        for (double rssi : new double[]{-60, -62, -64, -66, -90}) a.setRssi(rssi);
        // With nothing ignored, the average is the plain mean: -342 / 5 = -68.4.
        assertEquals(-68.4, a.getAverageRSSI(), 1e-9);
        event.setSignalsIgnorePercentage(20);
        // 20% of five readings drops one, the -90, and the other four average -63.
        assertEquals(-63, a.getAverageRSSI(), 1e-9);

        event.setKalmanFilter(true);
        // The next readings are taken under a new update-filter time, "1235".
        MyConfig.setUpdateFilterTime("1234");
        double filtered = a.getAverageRSSI();
        assertTrue("the -90 outlier moves it less than the mean: " + filtered, filtered > -68 && filtered < -62);
        MyConfig.setUpdateFilterTime("1235");
        a.setRssi(-90);
        // Another -90 under the new time pulls the filtered value below the earlier one.
        assertTrue(a.getAverageRSSI() < filtered);
    }

    @Test
    public void accelerometerPeaksCountSteps() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        Sensor sensor = Sensor.createInstance(manager);
        sensor.start();
        // The step counter belongs to a singleton and only grows, so the test counts up from its
        // value beforehand.
        long before = PositionInfo.getInstance().getTotalStepCounter();
        long t = 0;
        for (int step = 0; step < 4; step++) {
            // Each step is one 13 m/s² peak among 9.8 readings on z; timestamps are in
            // nanoseconds, so readings come 100 ms apart and a step lasts 500 ms.
            for (float z : new float[]{9.8f, 9.8f, 13f, 9.8f, 9.8f}) {
                t += 100_000_000L;
                sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setTimestamp(t).setValues(new float[]{0f, 0f, z}).build());
            }
        }
        assertEquals(4, PositionInfo.getInstance().getTotalStepCounter() - before);
    }

    @Test
    public void withNoEventChosenYetTheResultIsMinus2() {
        // With no current event and no position, the error code is -2.
        EnvironmentInfo.getInstance().setCurrentEventId(-1);
        PositionInfo.getInstance().setCurrentPosition(null);
        assertEquals(-2, GetBluepinResult.getBluepinResult(false).getErrCode());
    }

    @Test
    public void theIgnoredShareIsDroppedFromBothEnds() {
        event.setSignalsForAverage(10);
        event.setSignalsIgnorePercentage(50);
        Beacon a = beacon("130_1");
        // The ten readings run from -60 to -78; a 50% share drops five of them, two from the
        // strong end and three from the weak end.
        for (int i = 0; i < 10; i++) a.setRssi(-60 - 2 * i);
        // of -60 to -78, the middle five: -64 to -72
        assertEquals(-68, a.getAverageRSSI(), 1e-9);
    }

    /** Event 130 keeps only the given beacons, the first one a corridor beacon heard at -58. */
    private BluepinResult resultWithOnly(String... ids) {
        ConcurrentHashMap<String, Beacon> beacons = new ConcurrentHashMap<>();
        for (String id : ids) beacons.put(id, beacon(id));
        // Event 130's beacon map is replaced, so only these beacons take part.
        event.setBeacons(beacons);
        beacon(ids[0]).setCorridor(true);
        for (String id : ids) beacon(id).setRssi(id.equals(ids[0]) ? -58 : -78);
        // The position is cleared so that the result comes from these readings alone.
        PositionInfo.getInstance().setCurrentPosition(null);
        return GetBluepinResult.getBluepinResult(false);
    }

    @Test
    public void aSingleCorridorBeaconGivesItsPlace() {
        BluepinResult result = resultWithOnly("130_1");
        assertEquals(0, result.getErrCode());
        // The result is the corridor beacon's own place, (8,8).
        assertEquals(8, result.getX(), 1e-9);
        assertEquals(8, result.getY(), 1e-9);
    }

    @Test
    public void twoBeaconsInAllStillGiveAPosition() {
        // A copy of the event's beacons replaces the all-beacons map, and then everything but
        // 130_1 and 130_2 is removed.
        EnvironmentInfo.getInstance().setAllBeacons(new ConcurrentHashMap<>(event.getBeacons()));
        EnvironmentInfo.getInstance().getAllBeacons().keySet().retainAll(Arrays.asList("130_1", "130_2"));
        BluepinResult result = resultWithOnly("130_1", "130_2");
        assertEquals(0, result.getErrCode());
        // x is exactly the corridor beacon's 8, not a point between it and 130_2 at (25,8).
        assertEquals(8, result.getX(), 1e-9);
    }

    /** Rotation vector (x, y, z, w) of a phone held upright, turned by the given degrees. */
    private static SensorEvent upright(int type, double degrees) {
        // The angle is negated and halved for the quaternion, and a = √0.5.
        double half = Math.toRadians(-degrees) / 2, a = Math.sqrt(0.5);
        float c = (float) (a * Math.cos(half)), s = (float) (a * Math.sin(half));
        // At 0 degrees the values are (0.707, 0, 0, 0.707), a quarter turn about x; the s terms
        // add a turn about the world z axis on top of it.
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(new float[]{c, s, s, c}).build();
    }

    private static Sensor freshSensor() {
        // Clears the singleton so that createInstance builds a new Sensor with no heading history.
        ReflectionHelpers.setStaticField(Sensor.class, "sensor", null);
        return Sensor.createInstance((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void aHeadingEitherSideOfNorthIsPublished() {
        Sensor sensor = freshSensor();
        sensor.onSensorChanged(upright(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR, 10));
        // The current heading, the 10-degree turn, is taken as north.
        sensor.setToNorth();
        // four headings within 2 degrees either side of north, then the oldest one again
        for (double turn : new double[]{8, 12, 9, 11})
            sensor.onSensorChanged(upright(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR, turn));
        // A direction of 90 is set so the test can see whether the next reading replaces it.
        PositionInfo.getInstance().setDirection(90);
        sensor.onSensorChanged(upright(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR, 8));
        float direction = PositionInfo.getInstance().getNativeDirection();
        // Works on either side of 0: 359.5 and 0.5 both give 0.5.
        assertTrue("direction " + direction, Math.min(direction, 360 - direction) < 1);
        // Cleared again so that later tests do not reuse this Sensor.
        ReflectionHelpers.setStaticField(Sensor.class, "sensor", null);
    }

    @Test
    public void aDisturbedCompassKeepsTheLastGoodMagneticHeading() {
        Sensor sensor = freshSensor();
        sensor.onSensorChanged(upright(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR, 30));
        sensor.onSensorChanged(upright(android.hardware.Sensor.TYPE_ROTATION_VECTOR, 100));
        // This first magnetic reading has a magnitude of about 50 (√2525).
        sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{20, 30, -35}).build());
        // The heading after an undisturbed magnetic reading, kept for comparison.
        float heading = sensor.getDirection();
        // a field of 85: interfered
        sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{80, 10, 10}).build());
        // the phone turns by 20 degrees: the game rotation follows it, the disturbed magnetic heading does not
        sensor.onSensorChanged(upright(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR, 50));
        // Wraps the change into -180 to 180: going from 350 to 10 gives (10 - 350 + 540) % 360 -
        // 180 = 20.
        float turned = (sensor.getDirection() - heading + 540) % 360 - 180;
        // A size of 20 matches the game rotation's turn from 30 to 50 degrees.
        assertEquals(20, Math.abs(turned), 0.5);
        ReflectionHelpers.setStaticField(Sensor.class, "sensor", null);
    }
}
