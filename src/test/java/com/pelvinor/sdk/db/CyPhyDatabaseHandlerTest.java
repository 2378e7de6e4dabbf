/*
 * Tests the store behind CyPhyDatabaseHandler: the user record and logs written at sign-in,
 * project beacon details, beacon push records and their timing rules, and the playlist and media
 * content cache. Several tests also check that calls which open the store leave its open counter
 * where they found it, including calls that fail or find nothing. Each test opens the connection
 * as initSDK does and passes the same key literal to keyed calls; SdkTestState.reset clears static
 * state afterwards so rows do not carry over.
 */
package com.pelvinor.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvinor.sdk.SdkTestState;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.utility.Tools;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** SDK persistence through CyPhyDatabaseHandler, with the key literal and calls the SDK itself uses. */
@RunWith(RobolectricTestRunner.class)
public class CyPhyDatabaseHandlerTest {
    /**
     * Passed to every keyed call; a key one character shorter makes isUserExist throw IOException.
     */
    static final String KEY = "a@12345678";

    private Context ctx;
    private CyPhyDatabaseHandler db;

    @Before
    public void open() {
        ctx = RuntimeEnvironment.getApplication();
        CyPhyDatabaseHandler.initDbConnection(ctx);  // as CyPhy.initSDK opens it
        db = CyPhyDatabaseHandler.getInstance();
    }

    @After
    public void close() throws Exception {
        SdkTestState.reset();
    }

    /**
     * Insertion for the same package updates the existing row, so calling this again only replaces
     * the token.
     */
    private void signIn(String token) throws Exception {
        UserRecord record = new UserRecord();  // as CyPhy's sign-in fills it
        record.setPackageName(ctx.getPackageName());
        record.setUserId("u1");
        record.setToken(token);
        record.setProjectId("P1");
        record.setAutoNotify(true);
        record.setScanningMode(1);
        // Expiry is one hour, 3,600,000 ms, after the current time.
        record.setExpiry(System.currentTimeMillis() + 3600000L);
        db.insertUserRecord(KEY, ctx, record);
    }

    @Test
    public void userRecordFoundByPackageWithItsLogs() throws Exception {
        signIn("t1");
        // Returns the id of the row for this package.
        Long id = db.isUserExist(KEY, ctx);
        signIn("t2");  // a second sign-in updates the same row
        assertEquals(id, db.isUserExist(KEY, ctx));
        assertEquals(1, db.getAllUserRecord(KEY, ctx).size());
        UserRecord byId = db.getUserRecordById(KEY, ctx, id);
        assertEquals("t2", byId.getToken());
        assertEquals(Boolean.TRUE, byId.getAutoNotify());
        // getUserRecordById is overloaded and finds the record either by row id or by package
        // name.
        assertEquals("u1", db.getUserRecordById(KEY, ctx, ctx.getPackageName()).getUserId());
        assertEquals("P1", db.getProjectIdByName(KEY, ctx, ctx.getPackageName()));
        assertThrows(IOException.class, () -> db.isUserExist("a@1234567", ctx));

        // the user log and device log insertUserRecord writes (one each per package), read through their DAOs
        Field open = CyPhyDatabaseHandler.class.getDeclaredField("db");  // the handler has no reader for them
        open.setAccessible(true);
        // Opens a new DAO session on the handler's private open database to read the log tables.
        DaoSession session = new DaoMaster((SQLiteDatabase) open.get(null)).newSession();
        List<CyPhyUserLog> userLogs = session.getCyPhyUserLogDao().loadAll();
        List<CyPhyDeviceLog> deviceLogs = session.getCyPhyDeviceLogDao().loadAll();
        assertEquals(1, userLogs.size());
        assertEquals("u1", userLogs.get(0).getUserId());
        // The time field must end with the +0800 offset; its value serves as the failure message.
        assertTrue(userLogs.get(0).getHHmmZ(), userLogs.get(0).getHHmmZ().endsWith("+0800"));
        assertEquals(1, deviceLogs.size());
        assertEquals(ctx.getPackageName(), deviceLogs.get(0).getPackageName());
        // The app version string starts with the package name followed by a space.
        assertTrue(deviceLogs.get(0).getAppVer().startsWith(ctx.getPackageName() + " "));
        // The push token is stored as an empty string, not null.
        assertEquals("", deviceLogs.get(0).getGcmToken());
    }

    @Test
    public void projectBeaconsSavedReplacedAndRemoved() throws Exception {
        // Two new rows with update times 1 and 2.
        db.saveSpecificProjectBeaconDetail(KEY, ctx, Arrays.asList(beacon("b1", "{}", 1L), beacon("b2", "{}", 2L)));
        List<ProjectBeacon> stored = db.getAllProjectBeaconDetail(ctx);
        // Rows come back ordered by update time descending, so b2 (time 2) comes before b1 (time
        // 1).
        assertEquals("b2", stored.get(0).getBeaconId());  // newest first
        ProjectBeacon b1 = stored.get(1);
        // b1 keeps its id, so saving it updates its row; b3 has no id and is inserted.
        b1.setDetail("{\"ibeaconId\":[\"b1\"]}");
        b1.setLastUpdateTime(3L);
        db.saveSpecificProjectBeaconDetail(KEY, ctx, Arrays.asList(b1, beacon("b3", "{}", 0L)));

        stored = db.getAllProjectBeaconDetail(ctx);
        // Three rows now: b1 at time 3 first, b2 at 2, then b3 at 0.
        assertEquals(3, stored.size());
        assertEquals(b1.getId(), stored.get(0).getId());
        assertEquals("{\"ibeaconId\":[\"b1\"]}", stored.get(0).getDetail());
        // Ids with no row, such as b9, produce no key in the result map.
        assertEquals(new HashSet<>(Arrays.asList("b1", "b3")),
                db.getSpecificProjectBeaconDetail(ctx, new HashSet<>(Arrays.asList("b1", "b3", "b9"))).keySet());

        // Removal is by row id: b1 and stored.get(1), which is b2, are deleted, leaving b3.
        db.removeSpecificProjectBeaconDetail(KEY, ctx, new HashSet<>(Arrays.asList(b1.getId(), stored.get(1).getId())));
        stored = db.getAllProjectBeaconDetail(ctx);
        assertEquals(1, stored.size());
        assertEquals("b3", stored.get(0).getBeaconId());
    }

    private ProjectBeacon beacon(String bid, String detail, long time) {
        // A null id lets the DAO assign a new row id on insert.
        return new ProjectBeacon(null, bid, ctx.getPackageName(), detail, time);
    }

    @Test
    public void beaconPushRecordInsideAndOutsideItsWindow() throws Exception {
        long t = 1000000L;
        db.insertBeaconPushRecord(ctx, push(t));
        // A record differing only in time matches the stored one; -1 would mean no match.
        Long id = db.isBeaconPushRecordExist(ctx, push(t + 1));
        assertNotEquals(Long.valueOf(-1), id);
        assertEquals("e1", db.getBeaconPushRecordByKey(ctx, id).getEventId());

        // re-push window of the beacon, break time of the event
        assertFalse(db.isBeaconPushRecordValid(ctx, push(t + 4999), 5000L, null, null));
        assertTrue(db.isBeaconPushRecordValid(ctx, push(t + 5000), 5000L, null, null));
        // The 30000 ms event break time, given as the fifth argument, follows the same boundary:
        // 29999 ms fails and 30000 ms passes.
        assertFalse(db.isBeaconPushRecordValid(ctx, push(t + 29999), null, null, 30000L));
        assertTrue(db.isBeaconPushRecordValid(ctx, push(t + 30000), null, null, 30000L));
        // per-day count: the first push stored count 0, so a limit of 1 still passes, the next push makes it 1
        assertTrue(db.isBeaconPushRecordValid(ctx, push(t + 60000), null, 1, null));
        // This insert raises the stored day count to 1.
        db.insertBeaconPushRecord(ctx, push(t + 60000));
        // At the limit of 1, a later push on the same day is refused.
        assertFalse(db.isBeaconPushRecordValid(ctx, push(t + 120000), null, 1, null));
        // After the second insert, the lookup still returns the original row id.
        assertEquals(id, db.isBeaconPushRecordExist(ctx, push(t)));
    }

    private MediaPushRecord push(long time) {
        MediaPushRecord record = new MediaPushRecord();  // as CyPhy builds it for a pushed item
        record.setBeaconId("bid1");
        record.setEventId("e1");
        record.setImgId("7");
        record.setLastPushTime(time);
        record.setDatDetail("{}");
        record.setPackageName(ctx.getPackageName());
        return record;
    }

    @Test
    public void contentCacheFoundValidThenStale() throws Exception {
        signIn("t1");
        // Runs after signIn so a project id is stored; Tools.insertCPList stores the playlist
        // under bid1.
        Tools.insertCPList(ctx, playlist("t1", "{\"slideshow\":[{\"playlistId\":\"pl1\",\"eventId\":\"e1\"}]}"), "bid1");
        // Looking up BID1 finds the bid1 row, so beacon ids match regardless of case.
        Long id = db.isCPListExist(KEY, ctx, "BID1");
        assertTrue(id >= 0);
        assertTrue(db.isCPListValid(KEY, ctx, id));
        CPList list = db.getSpecificCPListRecord(KEY, ctx, "bid1");
        // The stored update time is the playlist's lastUpdate value, and the playlist id comes
        // from the first slideshow entry.
        assertEquals("t1", list.getLastUpdateTime());
        assertEquals("pl1", list.getPlaylistId());

        // the cloud empties the playlist: the same row is rewritten and no longer valid
        db.insertCPListRecord(KEY, ctx, new CPList(null, "P1", "bid1", "t2", "pl1", playlist("t2", "{\"slideshow\":[]}")));
        // The same id as before shows the row was rewritten in place.
        assertEquals(id, db.isCPListExist(KEY, ctx, "bid1"));
        assertFalse(db.isCPListValid(KEY, ctx, id));

        db.insertCPMediaRecord(KEY, ctx, new CPMedia(null, "e1_7_361", "{\"v\":1}", "100"));  // as Tools caches a step
        Long mediaId = db.isCPMediaExist(KEY, ctx, "e1_7_361");
        assertEquals("{\"v\":1}", db.getSpecificCPMediaRecord(KEY, ctx, "e1_7_361").getData());
        // A second insert under the same key overwrites the data and keeps the row id.
        db.insertCPMediaRecord(KEY, ctx, new CPMedia(null, "e1_7_361", "{\"v\":2}", "200"));
        assertEquals(mediaId, db.isCPMediaExist(KEY, ctx, "e1_7_361"));
        assertEquals("{\"v\":2}", db.getSpecificCPMediaRecord(KEY, ctx, "e1_7_361").getData());
        // A key with no row returns -1.
        assertEquals(Long.valueOf(-1), db.isCPMediaExist(KEY, ctx, "e1_8_361"));
    }

    private static String playlist(String lastUpdate, String area1) {
        // Builds the cached JSON from lastUpdate, domain "1" and the area1 value inserted raw.
        return "{\"lastUpdate\":\"" + lastUpdate + "\",\"domain\":\"1\",\"area1\":" + area1 + "}";
    }

    /** How often the store is open; each call must leave it as it found it. */
    private static int opened() {
        return ((AtomicInteger) ReflectionHelpers.getStaticField(CyPhyDatabaseHandler.class, "mOpenCounter")).get();
    }

    @Test
    public void contentCacheCallsBeforeAProjectIdCloseTheStore() throws Exception {
        // No user row exists yet, so there is no project id; each cache call must return null,
        // empty or false and still leave the counter unchanged.
        int base = opened();
        assertNull(db.getSpecificCPListRecord(KEY, ctx, "bid1"));
        // The record's project id is null here.
        db.insertCPListRecord(KEY, ctx, new CPList(null, null, "bid1", "t1", "pl1", "{}"));
        db.deleteCPListRecord(KEY, ctx, "bid1");
        assertTrue(db.isCPListExistInTx(KEY, ctx, "bid1").isEmpty());
        assertFalse(db.isCPListValid(KEY, ctx, 1L));
        signIn("t1");
        // After sign-in, the overload without beacon ids finds nothing, because no list was stored
        // for this project.
        assertTrue(db.isCPListExistInTx(KEY, ctx).isEmpty());
        assertEquals(base, opened());
    }

    @Test
    public void deletingSeveralCachedBeaconsInOneTransactionDeletesEach() throws Exception {
        signIn("t1");
        String list = playlist("t1", "{\"slideshow\":[{\"playlistId\":\"pl1\",\"eventId\":\"e1\"}]}");
        for (String bid : new String[]{"bid1", "bid2", "bid3"}) Tools.insertCPList(ctx, list, bid);
        db.deleteCPListRecordInTx(KEY, ctx, "BID1", "BID2");  // as ScannedBeacon spells ids
        assertEquals(Long.valueOf(-1), db.isCPListExist(KEY, ctx, "bid1"));
        assertEquals(Long.valueOf(-1), db.isCPListExist(KEY, ctx, "bid2"));
        // Only the named ids are deleted; bid3 keeps its row.
        assertTrue(db.isCPListExist(KEY, ctx, "bid3") >= 0);
    }

    @Test
    public void popupCheckAndConfigUpdateCloseTheStore() throws Exception {
        CyPhyDat dat = new CyPhyDat();
        dat.physicalContent = new ScannedBeacon("abc_1_2", "-60", "80");
        dat.mediaContent = new DraggedMedia();
        // Popup is an inner class, so it is created through the media object, giving the item a
        // single popup.
        dat.mediaContent.mediaPopupArray = Collections.singletonList(dat.mediaContent.new Popup());
        CyPhyConfig config = new CyPhyConfig();
        config.mBeaconScanningConfig.setScanningMode(new CyPhyConfig.ScanningMode(2));
        int base = opened();
        // In this fresh store, the popup check passes for the beacon.
        assertTrue(db.isBeaconPopupRecordValid(ctx, dat, "30"));
        db.updateConfig(KEY, ctx, config);  // no user row yet
        signIn("t1");
        // Once a user row exists, the config's scanning mode is written to it and read back as 2.
        db.updateConfig(KEY, ctx, config);
        assertEquals(Integer.valueOf(2), db.getAllUserRecord(KEY, ctx).get(0).getScanningMode());
        assertEquals(base, opened());
    }

    @Test
    public void sendLogBeforeSignInClosesTheStore() throws Exception {
        int base = opened();
        // Without a user record sendLog throws IOException, and the counter must still return to
        // its base value.
        assertThrows(IOException.class, () -> db.sendLog(ctx));
        assertEquals(base, opened());
    }

    @Test
    public void scanBeaconsDifferingOnlyInCaseAreOneKey() {
        // The hex letters are upper case here and lower case in the probe; the set still finds the
        // probe, so equals and hashCode ignore case.
        ScanBeacon upper = new ScanBeacon("43795068-794D_00010_00001", "80");
        assertTrue(new HashSet<>(Collections.singleton(upper)).contains(new ScanBeacon("43795068-794d_00010_00001", "80")));
    }
}
