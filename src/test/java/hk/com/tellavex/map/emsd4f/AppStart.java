/*
 * Runs the app for a set time under Robolectric as it would run on a phone, with the positioning
 * and cloud stub servers up, and replays a timed file of beacon sightings into every registered
 * scan callback. Each pass of the main loop takes about 100 ms of wall time. It starts the SDK's
 * pending scan job when none is running, delivers the sightings now due, advances the main looper,
 * draws the window every half second and prints what changed on the screen. screen walks the view
 * tree and turns the visible views with app IDs into text lines. names cuts those lines down to
 * view names, so views that appear, vanish or change can be told apart. At the end the run prints
 * the final screen, writes the window as a PNG and takes the activity through pause, stop and
 * destroy.
 */
package hk.com.tellavex.map.emsd4f;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.pelvinor.sdk.service.NewBeaconJobService;

import hk.com.tellavex.bluepinframework.BluepinPositioningTest;

import hk.com.tellavex.map.emsd4f.extension.views.PinView;
import stubserver.CloudStub;
import stubserver.PositioningStub;
import stubserver.StubServer;

/**
 * The start command (README "Start"), skipped by the normal test run: the app in its host with the
 * replacement servers up and the BLE advertisements of stubs/data/ble/walk.txt on the air, for
 * start.seconds; prints what the screen shows and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = CyPhyPushPathTest.Installed.class)
public class AppStart {
    static final String UUID_OF_PROFILE = "43795068-794D-6564-6961-426561636F6E";

    /** A real iBeacon advertisement of the profile's (and the SDK project's) UUID as a scan delivers it. */
    static ScanResult iBeacon(int major, int minor, int rssi) {
        // Built with the positioning test's builder, so the bytes match what that test sends.
        return BluepinPositioningTest.advertisement(UUID_OF_PROFILE, major, minor, rssi);
    }

    /** Up before the Application, which signs in to the SDK's cloud as it is created. */
    @BeforeClass
    public static void startServers() throws Exception {
        PositioningStub.install();
        // Both are stopped together by StubServer.stop at the end of start.
        CloudStub.install();
    }

    @Test
    public void start() throws Exception {
        // The length of the run in seconds comes from the start.seconds property, 20 by default.
        long seconds = Long.getLong("start.seconds", 20);
        // Only the value "MainActivity" launches the floor plan activity; any other value launches
        // MainActivity2.
        boolean floorPlan = System.getProperty("start.activity", "MainActivity2").equals("MainActivity");
        // the app as installed (permissions granted, Bluetooth on); a phone has a game rotation vector sensor
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        Class<? extends Activity> launched = floorPlan ? MainActivity.class : MainActivity2.class;
        // setup takes the activity through create, start and resume before the loop begins.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launched).setup();
        Activity activity = controller.get();
        System.out.println("Activity: " + activity.getClass().getName() + " for " + seconds + " s");
        List<String[]> air = new ArrayList<>();
        // Each line of walk.txt holds one sighting: time in seconds, major, minor and RSSI,
        // separated by whitespace. Lines starting with # and blank lines are skipped.
        for (String line : Files.readAllLines(StubServer.DATA.resolve("ble/walk.txt")))
            if (!line.startsWith("#") && !line.isBlank()) air.add(line.trim().split("\\s+"));

        // the window as the display draws it, every half second (the floor plan loads its tiles as it is drawn)
        View window = activity.getWindow().getDecorView();
        // Sized from the window after setup; each draw paints over the same bitmap.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        long start = System.currentTimeMillis();
        int next = 0;
        List<String> shown = new ArrayList<>();
        NewBeaconJobService job = null;
        // now is the wall time in ms since start, so the loop runs for the given seconds of real
        // time whatever the looper does.
        for (long now = 0; now < seconds * 1000; now = System.currentTimeMillis() - start) {
            // the system runs the SDK's scan job when the SDK schedules it
            List<JobInfo> jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs();
            // A new job service starts only when a job is pending and either none has run yet or
            // the last one has finished; it gets the first pending job's ID and extras.
            if (!jobs.isEmpty() && (job == null || shadowOf(job).getIsJobFinished())) {
                job = Robolectric.setupService(NewBeaconJobService.class);
                job.onStartJob(new JobParameters(null, null, jobs.get(0).getId(), jobs.get(0).getExtras(), null, null, 0,
                        false, false, false, null, null, null));
            }
            // Lines are taken in file order once their time has come, so the file must be sorted
            // by time; next keeps the place between passes.
            for (; next < air.size() && Double.parseDouble(air.get(next)[0]) * 1000 <= now; next++) {
                String[] a = air.get(next);
                ScanResult result = iBeacon(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                // The callback lists are copied first, so a callback that starts or stops a scan
                // while being called does not change the list being walked.
                for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()))
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                // Callbacks registered through the older adapter API get the same sighting as
                // device, RSSI and raw record bytes.
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
                    callback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
            // The real sleep gives background threads time to run; the main looper is then
            // advanced by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Draws only in the first 100 ms of each 500 ms: at now = 1030 it draws, at 1130 it
            // does not.
            if (now % 500 < 100) window.draw(new Canvas(bitmap));
            // what changed on the screen: views that appeared (+) or went (-), texts and pins
            List<String> screen = screen(activity), was = names(shown), is = names(screen);
            // A view whose name was shown before but is not shown now is printed with a minus.
            for (String name : was) if (!is.contains(name)) System.out.printf("%5.1f s  -%s%n", now / 1000.0, name);
            for (String line : screen)
                if (!shown.contains(line)) System.out.printf("%5.1f s  %s%s%n", now / 1000.0, was.contains(line.split(":")[0]) ? "" : "+", line);
            shown = screen;
        }
        System.out.println("\nScreen after " + seconds + " s:\n  " + String.join("\n  ", shown));
        Path png = Paths.get(System.getProperty("start.png", "target/app-start.png"));
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png.toFile())) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window " + window.getWidth() + "x" + window.getHeight() + " px written to " + png.toAbsolutePath());
        // The activity goes through the rest of its life cycle before the servers stop.
        controller.pause().stop().destroy();
        StubServer.stop();
    }

    private static List<String> names(List<String> screen) {
        List<String> names = new ArrayList<>();
        // Keeps the part before the first colon; lines without a colon, which are views shown by
        // name only, stay whole.
        for (String line : screen) names.add(line.split(":")[0]);
        return names;
    }

    /** The visible views by id: texts, pins (map units and px) and the others by name. */
    private static List<String> screen(Activity activity) {
        List<String> out = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        // views grows while it is read, so the loop walks the tree breadth first without a
        // separate queue.
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // An invisible view is skipped together with everything inside it, because its
            // children are never added.
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
            // Views without an ID, or with an ID outside the app's 0x7f package range, are left
            // out of the list, though their children are still visited.
            if (v.getId() == View.NO_ID || v.getId() < 0x7f000000) continue;
            String name = activity.getResources().getResourceEntryName(v.getId());
            if (v instanceof PinImageView) {
                PinImageView pin = (PinImageView) v;
                // A pin line shows the pin's map position, its level name (or "-" if it has none),
                // its pixel position on the map and its rotation.
                out.add(String.format("%s: (%.1f, %.1f) on %s, at (%.0f, %.0f) px of the map, rotation %.0f", name, pin.getX(), pin.getY(),
                        pin.getLevel() == null ? "-" : pin.getLevel().getName(), pin.getCoordX(), pin.getCoordY(), pin.getRotation()));
            } else if (v instanceof PinView) {
                PinView plan = (PinView) v;
                // The floor plan line shows the image size, the scale and whether the image has
                // loaded.
                out.add(String.format("%s: %dx%d px image at scale %.2f, loaded %b", name, plan.getSWidth(), plan.getSHeight(), plan.getScale(), plan.isReady()));
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                // Line breaks in a text become " | " so that each view stays on one output line.
                out.add(name + ": " + ((TextView) v).getText().toString().replace("\n", " | "));
            } else {
                out.add(name);
            }
        }
        return out;
    }
}
