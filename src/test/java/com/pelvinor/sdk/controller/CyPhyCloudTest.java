/*
 * Runs the SDK's cloud calls end to end under Robolectric. The stub data and server start once for
 * the class. Before each test, the app signs in through its own iniCyPhySDK. AsyncTasks run inline
 * and the main looper is drained, so sign-in has finished when the test body starts. Each test
 * then calls CyPhy methods and compares the replies with the data CloudStub serves, and
 * SdkTestState.reset clears the shared SDK state afterwards. The last few tests parse reply JSON
 * directly with Gson and check only whether the reply counts as valid.
 */
package com.pelvinor.sdk.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.pelvinor.sdk.SdkTestState;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.FriendListObject;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.ImageDetailResponseObject;
import com.pelvinor.sdk.model.LikeObject;
import com.pelvinor.sdk.model.LikeObjectWithEventGrouping;
import com.pelvinor.sdk.model.LikeResult;
import com.pelvinor.sdk.model.ProfileDetailObject;
import com.pelvinor.sdk.model.RecommendEventObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.model.RecommendUserObject;
import com.pelvinor.sdk.model.SharedObject;

import hk.com.tellavex.map.emsd4f.CyPhyApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.CloudStub;
import stubserver.StubServer;

/** The SDK's public cloud calls, signed in as the app signs in, against the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class CyPhyCloudTest {

    private Application app;
    private CyPhy sdk;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Runs once for the whole class, so the server stays up across tests; only the
        // connection-failure test stops it, and that test restarts it.
        CloudStub.install();
        StubServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        // Stops the server once every test has run; state for each test is cleared in release
        // instead.
        StubServer.stop();
    }

    /** The app signs in from onCreate before the host has granted INTERNET: grant it, sign in the app's way again (tasks inline). */
    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
        // Makes every AsyncTask run on the calling thread, so the background work of iniCyPhySDK
        // completes inside this method.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((CyPhyApplication) app).iniCyPhySDK();
        // Drains messages posted to the main thread during sign-in, so their callbacks have run
        // before the user id is read.
        shadowOf(Looper.getMainLooper()).idle();
        sdk = CyPhy.getInstance();
        // A null user id means sign-in did not finish, and every test below depends on it.
        assertNotNull(sdk.getUserId());
    }

    @After
    public void release() throws Exception {
        // Clears static SDK state, so the next test's sign-in starts from scratch and not from
        // this test's singleton or rows.
        SdkTestState.reset();
    }

    /**
     * Keeps the reply order, so the list assertions check the ordering as well as which items are
     * present.
     */
    private static List<String> shareIds(List<RecommendResponseObject.Img> imgs) {
        List<String> ids = new ArrayList<>();
        for (RecommendResponseObject.Img img : imgs) ids.add(img.getShareid());
        return ids;
    }

    @Test
    public void discoverRecommendsAndSearchesOnlyMatchingItems() throws Exception {
        // The booth tag yields S3 then S2 with all defaults; setting the first and third arguments
        // to 1 narrows the same query to S2 alone.
        assertEquals(List.of("S3", "S2"), shareIds(sdk.getRecommendList(null, null, null, "booth", null, null, null, null, null, null, false).getImgs()));
        assertEquals(List.of("S2"), shareIds(sdk.getRecommendList(1, null, 1, "booth", null, null, null, null, null, null, false).getImgs()));
        // The same location search, ordered by favour and then by time, returns the same three
        // items: S1, S2, S4 by favour and S4, S2, S1 by time.
        assertEquals(List.of("S1", "S2", "S4"), shareIds(sdk.imageSearchByFavour(null, null, null, "", null, "Hong Kong", null, null, null, null, null).getImgs()));
        assertEquals(List.of("S4", "S2", "S1"), shareIds(sdk.imageSearchByTime(null, null, null, "", null, "Hong Kong", null, null, null, null, null).getImgs()));
        // Each item listed for event 502 must carry that event id.
        for (RecommendResponseObject.Img img : sdk.getEventMediaList("502", null, null, null).getImgs()) assertEquals("502", img.getEventId());

        assertEquals("U1002", sdk.getRecommendUserList(null, null, null).users.get(0).userId);
        // A name search returns exactly one user, the same one ranked first among the recommended
        // users.
        RecommendUserObject alice = sdk.userSearch("alice", null, null, null);
        assertEquals(1, alice.users.size());
        assertEquals("U1002", alice.users.get(0).userId);

        assertEquals(2, sdk.getRecommendEventList(null, null, null).events.size());
        // Two events are recommended, but the keyword search keeps only event 502.
        RecommendEventObject seminars = sdk.eventSearch("seminar", null, null, null);
        assertEquals(1, seminars.events.size());
        assertEquals("502", seminars.events.get(0).eventId);
    }

    @Test
    public void likeThenUnlikeChangesCountAndLikeListsBothWays() throws Exception {
        // Takes the newest lobby-tagged image; later checks expect it to be S1 in event 501.
        RecommendResponseObject.Img s1 = sdk.imageSearchByTime(null, null, null, "lobby", null, null, null, null, null, null, null).getImgs().get(0);
        // addFavMedia toggles the like. On an item not yet liked it answers "like" with a count
        // one above the count read before the call.
        LikeResult liked = sdk.addFavMedia(s1);
        assertEquals("like", liked.like);
        assertEquals(s1.getCollectCount() + 1, liked.likeCount);
        assertEquals("S1", sdk.getLikeList(null, null, null).imgs.get(0).shareid);
        assertEquals("501", sdk.getLikeListWithEventGrouping(null, null, null).imgs.get(0).eventId);
        assertEquals(1, sdk.getLikeListWithEventGroupingWithTag(null, null, null, "lobby", null, null).imgs.size());
        // The tag filter on grouped likes finds the lobby item and nothing for another tag.
        assertEquals(0, sdk.getLikeListWithEventGroupingWithTag(null, null, null, "solar", null, null).imgs.size());

        // The second call passes the detail object of the same item, so the toggle works from
        // either type; it answers "dislike" and the count returns to its original value.
        LikeResult unliked = sdk.addFavMedia(sdk.getImageDetails("S1", "I1", "501"));
        assertEquals("dislike", unliked.like);
        assertEquals(s1.getCollectCount().intValue(), unliked.likeCount);
        assertEquals(0, sdk.getLikeList(null, null, null).imgs.size());
    }

    @Test
    public void followIsAnApplicationBothSidesSee() throws Exception {
        // The reply code must be "0".
        assertEquals("0", sdk.followUser("U1003", "Bob Lee").code);
        // A null first argument reads the signed-in user's own lists, where the follow appears as
        // an outgoing application.
        assertEquals("U1003", sdk.getFdList(null, null, null, null).myApply.get(0).userId);
        // Passing another user id reads that user's lists, where the signed-in user appears among
        // incoming applications.
        FriendListObject bobs = sdk.getFdList("U1003", null, null, null);
        assertEquals("U1002", bobs.myfriend.get(0).userId);
        assertTrue(bobs.applyToMe.stream().anyMatch(u -> u.userId.equals(sdk.getUserId())));
    }

    @Test
    public void imageDetailsOfASharedImage() throws Exception {
        ImageDetailObject details = sdk.getImageDetails("S1", "I1", "501");
        assertEquals("Welcome to the 4F lobby", details.getDesc());
        assertEquals("Smart Building Expo", details.getEvent());
        assertEquals("U1002", details.getUsers().get(0).userid);
    }

    @Test
    public void modifiedProfileAndAvatarReadBack() throws Exception {
        // Profile fields are saved in one call that reports success as a boolean.
        assertTrue(sdk.setProfileInfo("Visitor", "91234567", "852", "EMSD", "Engineer", "", "v@example.com", "lighting"));
        File avatar = new File(app.getCacheDir(), "avatar.png");
        // A four-byte file that starts with the PNG signature; only its bytes are compared later.
        Files.write(avatar.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        assertTrue(sdk.setProfileAvatar(avatar));

        ProfileDetailObject profile = sdk.getProfileData(app, null, null, null);
        assertEquals("Visitor", profile.username);
        assertEquals("EMSD", profile.organization);
        // The profile image URL is built from the user id, not from the uploaded file name.
        assertEquals("https://api.cyphy.com/avatar/" + sdk.getUserId(), profile.profileImgURL);
        // CloudStub exposes the bytes it received, so the upload is checked byte for byte.
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), CloudStub.avatar(sdk.getUserId()));
    }

    @Test
    public void sharedMediaAppearInTheShareList() throws Exception {
        // One item is shared as a CyPhyDat wrapping media and one as a bare DraggedMedia, covering
        // both shareMedia overloads.
        CyPhyDat pushed = new CyPhyDat();
        pushed.mediaContent = new DraggedMedia();
        pushed.mediaContent.mediaHash = "c41e88f0_M7003";
        pushed.mediaContent.mediaDesc = "Chiller plant, shared";
        pushed.mediaContent.mDevice = "D4F-002";
        assertTrue(sdk.shareMedia(pushed, "nice"));
        DraggedMedia dragged = new DraggedMedia();
        dragged.mediaHash = "d09b3317_M7101";
        dragged.mDevice = "D5F-001";
        assertTrue(sdk.shareMedia(dragged, ""));

        SharedObject shared = sdk.getShareList(null, null, null);
        // The order of the share list is not fixed, so the ids are compared as a set and the I3
        // entry is picked by its id.
        assertEquals(Set.of("I3", "I4"), Set.of(shared.imgs.get(0).imageid, shared.imgs.get(1).imageid));
        SharedObject.Img mine = shared.imgs.get(0).imageid.equals("I3") ? shared.imgs.get(0) : shared.imgs.get(1);
        ImageDetailObject details = sdk.getImageDetails(mine.shareid, "I3", "501");
        assertEquals("Chiller plant, shared", details.getDesc());
        // When the share and image ids exist, the link carries them as query parameters and leaves
        // j empty.
        assertEquals("https://share.cyphy.com/sharing.php?imgID=I3&shareID=" + mine.shareid + "&j=", sdk.getShareLink(details));

        // Permission depends on the account and password passed in; one pair is accepted and the
        // other refused.
        assertTrue(sdk.isSharePermissionAvailable(app, "guide@tellavex.example", "emsd4f-guide"));
        assertFalse(sdk.isSharePermissionAvailable(app, "alice@tellavex.example", "alice-1234"));
    }

    @Test
    public void adsAnswer() throws Exception {
        // Both ad calls take latitude, longitude and a third number, and answer with a media URL.
        // The two variants give different images for the same point.
        assertEquals("https://cloud.cyphy.com/media/booth-a.png", sdk.getProjectAd(22.3193, 114.1694, 1.0));
        assertEquals("https://cloud.cyphy.com/media/booth-b.png", sdk.getProjectAd2(22.3193, 114.1694, 1.0));
    }

    @Test
    public void sendLogUploadsTheUsageLog() throws Exception {
        // The check is taken against the current count, so logs received in earlier tests do not
        // affect it.
        int before = CloudStub.receivedLogs().size();
        assertTrue(CyPhyDatabaseHandler.getInstance().sendLog(app));
        assertEquals(before + 1, CloudStub.receivedLogs().size());
        // The new log sits at the old size as its index and must contain the user id.
        assertTrue(CloudStub.receivedLogs().get(before).contains(sdk.getUserId()));
    }

    /** A new process signed in from the cache: the calls that send the locale still work. */
    @Test
    public void cachedSignInStillSendsTheLocale() throws Exception {
        // Clears the private static locale field by reflection, then signs in again.
        Field locale = CyPhy.class.getDeclaredField("locale");
        locale.setAccessible(true);
        locale.set(null, null);
        ((CyPhyApplication) app).iniCyPhySDK();
        shadowOf(Looper.getMainLooper()).idle();
        // Getting I2 back shows that a call sending the locale still succeeds after the field was
        // cleared.
        assertEquals("I2", sdk.getImageDetails("S2", "I2", "501").getImageid());
    }

    /** A share link without ids carries the content itself: text with quotes, a backslash and a line break reads back. */
    @Test
    public void shareLinkWithoutIdsCarriesAnyText() throws Exception {
        // Contains a double quote, a backslash and a newline, each of which must be escaped in
        // JSON.
        String desc = "The \"smart\" lobby \\ 4F\nopen";
        CyPhyDat pushed = new CyPhyDat();
        pushed.mediaContent = new DraggedMedia();
        pushed.mediaContent.mediaDesc = desc;
        DraggedMedia dragged = new DraggedMedia();
        dragged.mediaDesc = desc;
        // Builds a detail object with only desc set, by round-tripping a map through Gson, so it
        // has no share or image id.
        ImageDetailObject details = new Gson().fromJson(new Gson().toJson(Map.of("desc", desc)), ImageDetailObject.class);
        for (String link : List.of(sdk.getShareLink(app, pushed), sdk.getShareLink(app, dragged), sdk.getShareLink(details))) {
            // Everything after "&j=" is standard Base64 of UTF-8 JSON; the +3 skips those three
            // characters before decoding.
            byte[] j = Base64.getDecoder().decode(link.substring(link.indexOf("&j=") + 3));
            assertEquals(desc, new JSONObject(new String(j, StandardCharsets.UTF_8)).getString("desc"));
        }
    }

    @Test
    public void uploadThatCannotConnectClosesTheStore() throws Exception {
        // mOpenCounter tracks how often the store is open; a call that opens and closes it evenly
        // leaves the count unchanged.
        AtomicInteger opened = ReflectionHelpers.getStaticField(CyPhyDatabaseHandler.class, "mOpenCounter");
        int base = opened.get();
        // With the server down, the upload cannot connect. The finally block restarts the server
        // so later tests still have a cloud.
        StubServer.stop();
        try {
            assertThrows(IOException.class, () -> CyPhyDatabaseHandler.getInstance().sendLog(app));
        } finally {
            StubServer.start();
        }
        // The counter must be back at its starting value even though sendLog threw.
        assertEquals(base, opened.get());
    }

    @Test
    public void imageDetailsReplyWithoutCodeIsInvalid() {
        // A reply holding only an error message and no code must not count as valid.
        assertFalse(new Gson().fromJson("{\"errMsg\":\"Image not found\"}", ImageDetailResponseObject.class).isValid());
    }

    @Test
    public void recommendReplyWithoutCodeIsInvalid() {
        RecommendResponseObject reply = new Gson().fromJson("{\"errMsg\":\"Token expired\"}", RecommendResponseObject.class);
        assertFalse(reply.isValid());
        // Converting the invalid reply keeps it invalid.
        assertFalse(reply.toRecommendObject().isValid());
    }

    @Test
    public void likeListReplyWithoutCodeIsInvalid() {
        // Both like-list reply types apply the same rule when the code is missing.
        assertFalse(new Gson().fromJson("{\"errMsg\":\"Token expired\"}", LikeObject.class).isValid());
        assertFalse(new Gson().fromJson("{\"errMsg\":\"Token expired\"}", LikeObjectWithEventGrouping.class).isValid());
    }
}
