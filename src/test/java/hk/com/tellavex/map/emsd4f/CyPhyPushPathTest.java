package hk.com.tellavex.map.emsd4f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.sdk.SdkTestState;
import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.ProjectBeacon;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.service.NewBeaconJobService;
import com.pelvinor.sdk.utility.Constants;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubserver.CloudStub;
import stubserver.PositioningStub;
import stubserver.StubServer;

/** The SDK as CyPhyApplication starts it on the cloud replacement: sign-in, project list, push to the card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CyPhyPushPathTest.Installed.class)
public class CyPhyPushPathTest {
    static final String KEY = "a@12345678";
    static final String BEACON = "43795068-794D-6564-6961-426561636F6E";
    static final String LOBBY = BEACON + "_00010_00001", HALL = BEACON + "_00010_00002";
    static final String SEMINAR = BEACON + "_00010_00003", REMOVED = BEACON + "_00010_00009";
    static final String EDDYSTONE = "43795068794D65646961_00000A_000001";

    /** The app as installed on a device: the manifest's permissions granted, Bluetooth on; keeps what the SDK reports. */
    public static class Installed extends CyPhyApplication {
        final LinkedBlockingQueue<CyPhy.AuthenticateStatus> statuses = new LinkedBlockingQueue<>();
        final List<Collection<CyPhyDat>> pushes = new CopyOnWriteArrayList<>();
        volatile Exception error;

        @Override
        public void onCreate() {
            try {
                shadowOf(this).grantPermissions(getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            super.onCreate();
        }

        @Override
        public void CyPhyAuthenticationStatus(CyPhy.AuthenticateStatus status, Exception e) {
            error = e;
            super.CyPhyAuthenticationStatus(status, e);
            statuses.add(status);
        }

        @Override
        public void CyPhyBeaconPush(Collection<CyPhyDat> collection, CyPhyConfig.ScanningMode mode) {
            pushes.add(new ArrayList<>(collection));
            super.CyPhyBeaconPush(collection, mode);
        }
    }

    private Installed app;
    private ActivityController<MainActivity2> screen;
    private MainActivity2 activity;
    private NewBeaconJobService job;

    @BeforeClass
    public static void startCloud() throws Exception {
        PositioningStub.install();
        CloudStub.install();
        StubServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        StubServer.stop();
    }

    /** A fresh install (each test leaves a new process's SDK state and a new cloud): the app has started on its own. */
    @Before
    public void setUp() throws Exception {
        app = (Installed) RuntimeEnvironment.getApplication();
        until(this::started);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) MapScreenTest.close(screen);
        SdkTestState.reset();
        CloudStub.install();
    }

    @Test
    public void signInIsAcceptedCachedForTheNextStartAndRefusedForAnUnknownKey() throws Exception {
        assertEquals(CyPhy.AuthenticateStatus.ValidAuthentication, nextStatus());
        assertEquals("2001", CyPhyDatabaseHandler.getInstance().getAllUserRecord(KEY, app).get(0).getProjectId());
        assertEquals(LOBBY, CyPhy.getInstance().getDefaultBeacon().ibeaconId);
        assertEquals(1, rows("CY_PHY_USER_LOG"));
        assertEquals(1, rows("CY_PHY_DEVICE_LOG"));
        until(this::started);

        // the next start (a new process) signs in from the stored record, with the sign-in server down
        StubServer.register("api.cyphy.com", ex -> StubServer.reply(ex, 503, "down"));
        scheduler().cancelAll();
        CyPhy.mProjectId = "";
        app.iniCyPhySDK();
        assertEquals(CyPhy.AuthenticateStatus.ValidAuthentication, nextStatus());
        assertEquals("2001", CyPhy.getCurrentProjectId());
        until(this::started);

        // with no stored record, the cloud refuses a key it does not know
        CloudStub.install();
        CyPhyDatabaseHandler.getInstance().clearAll(KEY, app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.cyphy.sdk.key", "unknown-key");
        app.iniCyPhySDK();
        assertEquals(CyPhy.AuthenticateStatus.InvalidAuthentication, nextStatus());
        assertEquals("SDK Key/Package Name Invalid Error", app.error.getMessage());
    }

    @Test
    public void theProjectListIsStoredAndARemovedBeaconDropped() throws Exception {
        until(this::started);
        assertEquals(Set.of(LOBBY, HALL), ids(CyPhy.getInstance().getProjectPushBeacon()));
        assertEquals(Set.of(SEMINAR, EDDYSTONE), ids(CyPhy.getInstance().getProjectDragBeacon()));
        assertEquals(Set.of(LOBBY, HALL, SEMINAR, EDDYSTONE), CyPhyDatabaseHandler.getInstance().getAllProjectBeaconDetail(app)
                .stream().map(ProjectBeacon::getBeaconId).collect(Collectors.toSet()));

        // a push beacon an earlier refresh stored, since removed from the project
        ProjectBeacon old = new ProjectBeacon();
        old.setBeaconId(REMOVED);
        old.setPackageName(app.getPackageName());
        old.setDetail("{\"ibeaconId\":\"" + REMOVED + "\",\"ibType\":\"p\"}");
        old.setLastUpdateTime(1L);
        CyPhyDatabaseHandler.getInstance().saveSpecificProjectBeaconDetail(KEY, app, List.of(old));
        assertTrue(CyPhy.getInstance().refreshProjectBeaconList(app));
        assertEquals(Set.of(LOBBY, HALL), ids(CyPhy.getInstance().getProjectPushBeacon()));
    }

    @Test
    public void aPushBeaconsAdvertisementsEndInTheCardAndItsNextPushWaitsForTheWindow() throws Exception {
        pushed();
        assertEquals("Smart Building Expo - Welcome to the 4F lobby", text(R.id.title_tv));
        assertEquals(LOBBY, text(R.id.bid_tv));
        ImageView image = activity.findViewById(R.id.iv);
        until(() -> image.getDrawable() != null);
        assertEquals(List.of("booth-a.png"), CloudStub.servedMedia());
        assertTrue("the app's receiver got the beacons", shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                i.getComponent() != null && i.getComponent().getClassName().equals(CPReceiver.class.getName())
                        && String.join("", i.getBundleExtra("com.pelvinor.service.CyPhy.ACTION2")
                        .getStringArray(NewBeaconJobService.INTENT_ACTION_PARCEL_BEACON)).contains("\"mMinor\":1,")));
        assertTrue(cached());
        assertEquals(LOBBY.toLowerCase(), CyPhyDatabaseHandler.getInstance().getAllBeaconPushRecord(app).get(0).getBeaconId());

        // still in range: the next cycles hold it back inside its 5-minute re-push window
        int cycles = app.pushes.size();
        hear(() -> app.pushes.size() >= cycles + 3);
        assertEquals(1, app.pushes.stream().filter(p -> !p.isEmpty()).count());
        assertEquals(1, CyPhyDatabaseHandler.getInstance().getAllBeaconPushRecord(app).size());
    }

    @Test
    public void contentRefreshAndThePreviewsComeFromTheCloud() throws Exception {
        CyPhyDat dat = pushed();
        assertEquals("https://cloud.cyphy.com/media/booth-a.png", dat.mediaContent.mediaPreviewImagePath);
        dat.mediaContent.mediaPreviewLargeImagePath = null;
        assertEquals("https://cloud.cyphy.com/media/booth-a.png",
                CyPhy.getInstance().beaconDataFillInLargePreviewPath(dat).mediaContent.mediaPreviewLargeImagePath);

        // once the cloud confirmed the cached version (cpp2.php, then two push cycles queued after it),
        // lost content comes back only on request
        hear(() -> CloudStub.battery(LOBBY) != null);
        int cycles = app.pushes.size();
        hear(() -> app.pushes.size() >= cycles + 2);
        CyPhyDatabaseHandler.getInstance().deleteCPListRecord(KEY, app, LOBBY.toLowerCase());
        CyPhy.getInstance().refreshSpecificBeaconMediaContent(LOBBY);
        hear(this::cached);
        assertTrue(CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord(KEY, app, LOBBY.toLowerCase()).getData().contains("\"PL-101\""));
    }

    /** Starts MainActivity2 once the SDK runs and hears the lobby beacon until the SDK pushes it to the card. */
    private CyPhyDat pushed() throws Exception {
        until(this::started);
        screen = Robolectric.buildActivity(MainActivity2.class).setup();
        activity = screen.get();
        hear(() -> app.pushes.stream().anyMatch(p -> !p.isEmpty()));
        return app.pushes.stream().filter(p -> !p.isEmpty()).findFirst().get().iterator().next();
    }

    /** The radio hears the lobby beacon: the job service, run by the system from the scheduled job, gets its advertisements. */
    private void hear(BooleanSupplier done) throws InterruptedException {
        ShadowBluetoothLeScanner radio = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ScanResult ad = AppStart.iBeacon(10, 1, -55);
        radio.addScanResult(ad);
        until(() -> {
            if (job == null || shadowOf(job).getIsJobFinished()) {
                JobInfo info = scheduler().getAllPendingJobs().get(0);
                job = Robolectric.setupService(NewBeaconJobService.class);
                job.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0,
                        false, false, false, null, null, null));
            }
            for (ScanCallback callback : radio.getScanCallbacks()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
            return done.getAsBoolean();
        });
    }

    /** The app's start-up ran to its last step: the job scheduled for the service mode (0). */
    private boolean started() {
        List<JobInfo> jobs = scheduler().getAllPendingJobs();
        return !jobs.isEmpty() && jobs.get(0).getExtras().getInt("mode") == 0;
    }

    private JobScheduler scheduler() {
        return app.getSystemService(JobScheduler.class);
    }

    private CyPhy.AuthenticateStatus nextStatus() throws InterruptedException {
        until(() -> !app.statuses.isEmpty());
        return app.statuses.poll();
    }

    /** The lobby beacon's content list is in the SDK's cache. */
    private boolean cached() {
        try {
            return CyPhyDatabaseHandler.getInstance().isCPListExist(KEY, app, LOBBY.toLowerCase()) != -1L;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Set<String> ids(List<ProjectBeaconData.ProjectBeacon> list) {
        return list.stream().flatMap(b -> b.getBeaconId().stream()).collect(Collectors.toSet());
    }

    /** Rows of a table in the SDK's database, on the connection it keeps open. */
    private static long rows(String table) throws ReflectiveOperationException {
        Field db = CyPhyDatabaseHandler.class.getDeclaredField("db");
        db.setAccessible(true);
        return DatabaseUtils.queryNumEntries((SQLiteDatabase) db.get(null), table);
    }

    /** Runs the main looper on its clock (the SDK's loops) while its tasks and HTTP calls run on real threads. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next start (a new process) signs in from the stored record into its project's drag and battery folders. */
    @Test
    public void theCachedSignInUsesTheProjectsFolders() throws Exception {
        assertEquals(CyPhy.AuthenticateStatus.ValidAuthentication, nextStatus());
        StubServer.register("api.cyphy.com", ex -> StubServer.reply(ex, 503, "down"));
        scheduler().cancelAll();
        Constants.PATH_BATTERY = "";
        app.iniCyPhySDK();
        assertEquals(CyPhy.AuthenticateStatus.ValidAuthentication, nextStatus());
        assertEquals(Constants.PATH_FILES + "drag/2001/", Constants.PATH_DRAG);
        assertEquals(Constants.PATH_FILES + "battery/2001/", Constants.PATH_BATTERY);
        until(this::started);
    }

    /** A refresh with no push record stored yet loads the list and keeps its sync time. */
    @Test
    public void aFirstRefreshKeepsTheSyncTime() throws Exception {
        CyPhyDatabaseHandler.getInstance().clearAll(KEY, app);
        assertTrue(CyPhy.getInstance().refreshProjectBeaconList(app));
        assertEquals(Set.of(LOBBY, HALL), ids(CyPhy.getInstance().getProjectPushBeacon()));
        assertNotNull(CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord(KEY, app, app.getPackageName()).getLastUpdateTime());
    }
}
