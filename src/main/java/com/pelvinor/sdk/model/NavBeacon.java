/*
 * Holds one scanned beacon's identity and signal readings as strings, built from an SDK beacon, an
 * AltBeacon scan result or an underscore-joined id, with equality decided by bid alone. The static
 * methods turn a beacon into a CyPhyDat: getPushContent reads only the locally cached playlist and
 * media records; getDragContent2, when a cached record already exists, first asks the cloud
 * whether it is stale, refreshes the cache when needed and then reads it the same way;
 * getDragContent builds the result straight from one server response. Cached playlists are keyed
 * by lowercased bid and parsed with Gson into NewBeaconData, whose first slideshow's steps are
 * searched by findDat for the media record and by the two image helpers for preview paths. The
 * server base comes from the shared static cloudName array, indexed by CyPhy.getCurrentDomain()
 * and changeable through setDomainDynamic.
 */
package com.pelvinor.sdk.model;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.controller.CPMultiBeaconDetector;
import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.db.CPList;
import com.pelvinor.sdk.db.CPMedia;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.service.CyPhyBeacon;
import com.pelvinor.sdk.service.Utility;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;

public class NavBeacon {
    public String type = "";
    /**
     * Left null by the CyPhyBeacon constructor; only the other two constructors split it out of
     * the id.
     */
    public String uuid;
    public String major;
    public String minor;
    /**
     * Identity key for equals and hashCode; the String and AltBeacon constructors expect it in the
     * form uuid_major_minor and store it uppercased.
     */
    public String bid;
    public String rssi;
    public String avgRssi;
    /**
     * Text form of the Double from Utility.calculateNavDistance, not a number field, so callers
     * must parse it back.
     */
    public String distance;
    public String battery;

    /**
     * Replaces only the first base in cloudName, and only when the key equals the fixed literal; a
     * null or different key is ignored silently. Because getDragContent2 always refreshes from the
     * first base, this also redirects that refresh.
     */
    public static void setDomainDynamic(String key, String domain) {
        if (key != null && key.equals("a@12345678")) {
            cloudName[0] = domain;
        }
    }

    /**
     * Base URLs indexed by CyPhy.getCurrentDomain(); an index outside 0..2 throws
     * ArrayIndexOutOfBoundsException at every use site. Each base ends with a slash, so callers
     * append paths such as cms/api/d.php directly.
     */
    private static String[] cloudName = {"https://cloud.example/", "https://cloud2.example/", "https://cloud3.example/"};

    /**
     * Builds from an SDK beacon whose id is already encrypted; uuid stays null here and the
     * numeric fields are copied as text.
     */
    public NavBeacon(CyPhyBeacon b) {
        bid = b.getEncryptedId();
        major = String.valueOf(b.mMajor);
        minor = String.valueOf(b.mMinor);
        rssi = String.valueOf(b.mRssi);
        avgRssi = String.valueOf(b.mAvgRssi);
        battery = String.valueOf(b.mBatteryCapacity);
        // Uses the averaged RSSI unless it is 0, then the raw one: mAvgRssi 0 and mRssi -70 gives
        // calculateNavDistance(-66, -70.0, 0). The -66 reference with scale 0 matches the
        // AltBeacon constructor's default.
        Double distance = Utility.calculateNavDistance(-66, (b.mAvgRssi != 0 ? b.mAvgRssi : b.mRssi * 1d), 0);
        this.distance = String.valueOf(distance);
    }

    /**
     * beaconId must have at least three "_" parts or the split indexing throws
     * ArrayIndexOutOfBoundsException; extra parts are ignored. For "abc_1_2": bid "ABC_1_2", uuid
     * "ABC", major "1", minor "2". Locale.US keeps uppercasing independent of the device locale.
     */
    public NavBeacon(String beaconId, String rssi, String avgRssi, String battery, String distance) {
        bid = beaconId.toUpperCase(Locale.US);
        uuid = beaconId.split("_")[0].toUpperCase(Locale.US);
        major = beaconId.split("_")[1].toUpperCase(Locale.US);
        minor = beaconId.split("_")[2].toUpperCase(Locale.US);
        this.rssi = rssi;
        this.avgRssi = avgRssi;
        this.battery = battery;
        this.distance = distance;
    }

    public NavBeacon(Beacon b) {
        // The encrypted id must contain two underscores, because the next lines index its split
        // parts 0 to 2.
        String encryptedId = Utility.getBeaconEncryptedID(b.getId1().toString(), b.getId2().toString(), b.getId3().toString());
        bid = encryptedId.toUpperCase(Locale.US);
        uuid = bid.split("_")[0].toUpperCase(Locale.US);
        major = bid.split("_")[1].toUpperCase(Locale.US);
        minor = bid.split("_")[2].toUpperCase(Locale.US);
        rssi = String.valueOf(b.getRssi());
        // An AltBeacon scan gives one RSSI reading, so the average is the same value.
        avgRssi = String.valueOf(b.getRssi());

        // Defaults to "100" when the beacon has no data fields or the first one is null; otherwise
        // the first data field's value becomes the text.
        String battery = "100";
        if (b.getDataFields().size() > 0 && b.getDataFields().get(0) != null) {
            battery = String.valueOf(b.getDataFields().get(0));
        }
        this.battery = battery;

        // With the default -66 reference, scale 0 is passed. Any other tx power becomes the 1 m
        // reference with scale 1: txPower -59 and RSSI -75 gives calculateNavDistance(-59, -75.0,
        // 1).
        int BEACON_RSSI_SCALE = 0;
        int mRssiAt1m = -66;
        if (b.getTxPower() != mRssiAt1m) {
            BEACON_RSSI_SCALE = 1;
            mRssiAt1m = b.getTxPower();
        }

        Double distance = Utility.calculateNavDistance(mRssiAt1m, b.getRssi() * 1d, BEACON_RSSI_SCALE);
        this.distance = String.valueOf(distance);

    }

    @Override
    public boolean equals(Object obj) {
        // Two beacons with the same bid are equal whatever their readings, so sets and maps keep
        // one entry per beacon. A null bid throws NullPointerException here.
        if (obj instanceof NavBeacon) {
            NavBeacon sn = (NavBeacon) obj;
            return bid.equals(sn.bid);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use only bid.
        return bid.hashCode();
    }


    public static void updateBeaconContent() {
        // Takes the detector instance registered under the SDK tag and clears all of its records.
        CPMultiBeaconDetector detector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        detector.removeAllRecords();
    }

    public static String getPushPopupLink(@NonNull NavBeacon beacon) {
        // The bid and project id are appended as-is, without URL encoding, to the current domain's
        // redirect path.
        StringBuilder sb = new StringBuilder(String.valueOf(cloudName[CyPhy.getCurrentDomain()]))
                .append("cms/api/redirect/ibeacon-ad.php?ibeaconId=")
                .append(beacon.bid).append("&projectId=").append(CyPhy.mProjectId);
        return sb.toString();
    }


    public ScannedBeacon toScannedBeacon() {
        // Carries only bid, rssi and battery; uuid, major, minor, avgRssi and distance are
        // dropped.
        return new ScannedBeacon(bid, rssi, battery);
    }

    /*** static method ***/
    public static CyPhyDat getPushContent(Context context, NavBeacon beacon) throws IOException {
        /*** check if beacon has cache ***/
        Long cpListId = -1L;
        // Any database error leaves the id at -1, so a failed lookup is reported the same way as a
        // missing record.
        try {
            cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, beacon.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
            //nothing
        }
        // A negative id means no cached playlist exists for this lowercased bid.
        if (cpListId < 0) {
            throw new IOException("Beacon#" + beacon.bid + " not exist in your project / content not found in cloud");
        }

        /*** get db cache ***/
        CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, beacon.bid.toLowerCase(Locale.US));
        String content = list != null ? list.getData() : null;


        // An empty area1 array means the playlist has no slides, so it is rejected before parsing.
        if (content == null || content.length() <= 0 || content.contains("\"area1\":[]")) {
            throw new IOException("Beacon#" + beacon.bid + " playlist file invalid");
        }

        NewBeaconData mData = new Gson().fromJson(content, NewBeaconData.class);

        if (mData == null) {
            throw new IOException("Beacon#" + beacon.bid + " playlist data not parsable");
        } else if (mData.playlistCover == null || mData.playlistCover.mediaId == null) {
            throw new IOException("Beacon#" + beacon.bid + " playlist cover not set");
        }
        // Only the first slideshow is used; an empty slideshow list throws
        // IndexOutOfBoundsException, which is not turned into IOException. The media record key is
        // eventId_imgId_dragX.
        CPMedia mediaFile = findDat(context, mData.area1.slideshow.get(0).steps, mData.playlistCover.mediaId, mData.dragX, mData.area1.slideshow.get(0).eventId);
        if (mediaFile == null) {
            throw new IOException("Beacon#" + beacon.bid + " playlist cover file not found");
        }
        String mediaCoverDat = mediaFile.getData();
        // Turns an empty url string into an empty object before parsing into LogMedia.
        LogMedia mediaData = new Gson().fromJson(mediaCoverDat.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
        if (mediaData == null) {
            throw new IOException("Beacon#" + beacon.bid + " media data not parsable");
        }
        CyPhyDat result = new CyPhyDat();
        result.physicalContent = beacon.toScannedBeacon();
        DraggedMedia media = new DraggedMedia();
        // The playlist path is the drag folder plus the uppercased bid, such as PATH_DRAG +
        // "ABC_1_2.playlist".
        media.setFilePath(Constants.PATH_DRAG + beacon.bid.toUpperCase(Locale.US) + ".playlist");
        media.mediaType = "Beacon";
        media.mediaDel = mediaData.getDel();
        media.mediaDesc = mediaData.getDesc();
        media.mediaEvent = mediaData.getEvent();
        media.mediaEventBreakTime = mediaData.getBreakTime();
        media.mediaEventId = mediaData.getEventId();
        media.mediaEventType = mediaData.getEventType();
        media.mediaEventGps = mediaData.getEventGps();
        media.mediaDeviceGps = mediaData.getDeviceGps();
        media.mediaGPSLat = mediaData.getGPSLat();
        media.mediaGPSLong = mediaData.getGPSLong();
        media.setHash(mediaData.getHash());
        media.mediaInfoEmail = mediaData.getInfoEmail();
        media.mediaInfoLink = mediaData.getInfoLink();
        media.mediaInfoSMS = mediaData.getInfoSMS();
        media.mediaLoc = mediaData.getLoc();
        // Both preview helpers reload the same cached playlist and match on the image id taken
        // from the media record's dat id.
        media.mediaPreviewImagePath = getImgUrlPath(context, mediaFile.getDatId(), beacon.bid);
        media.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, mediaFile.getDatId(), beacon.bid);
        media.mediaShMode = mediaData.getShMode();
        media.mediaTag = mediaData.getTag();
        media.mediaTelNo = mediaData.getTelNo();
        media.mediaURL = Tools.parseUrl(context, mediaData.getURL());
        media.mMediaId = mediaData.getMediaId();
        media.mDevice = mediaData.getDevice();
        media.mDatPath = mediaFile.getDatId();
        media.mDestination = mediaData.getDestination();
        media.mShareId = mediaData.getShareId();
        media.mImageId = mediaData.getImageId();
        media.mediaEventBreakTime = mediaData.getBreakTime();

        // Always a non-null list, empty when the playlist has no messages; each Popup is an inner
        // instance tied to this media object.
        media.mediaPopupArray = new ArrayList<>();
        if (mData.message != null && mData.message.size() > 0) {
            for (NewBeaconData.Message ms : mData.message) {
                DraggedMedia.Popup p = media.new Popup();
                p.period = ms.period;
                p.type = ms.type;
                p.url = ms.url;
                media.mediaPopupArray.add(p);
            }
        }
        media.action = mediaData.getDragAction();
        media.actionTime = mediaData.getDragActionAfterSec();
        result.mediaContent = media;
        result.range = mData.ibRange;
        // An empty or missing counter means 99999 pushes a day; a non-numeric one throws
        // NumberFormatException.
        result.repushLimitPerDay = String.valueOf(mData.counter != null && mData.counter.length() > 0 ? Integer.parseInt(mData.counter) : 99999);
        // pushPeriod is in minutes and is cut to whole seconds before the multiply: "1.5" gives
        // (long)90.0 * 1000 = 90000. Missing or empty gives 2 minutes, 120000.
        result.repushTimeInMs = String.valueOf(mData.pushPeriod != null && mData.pushPeriod.length() > 0 ? (long) (Double.parseDouble(mData.pushPeriod) * 60) * 1000  : 2 * 60 * 1000);
        return result;
    }

    /**
     * Each step either holds nested steps, and then only the first nested one is checked, or is
     * itself the candidate. With mid "m5" matching a step whose imgId is "77" and dragX null, the
     * result is PATH_DRAG + "77_361.dat". Returns "" when nothing matches; a null mid throws.
     */
    public static String findFilePath(List<NewBeaconData.Step> list, String mid, String dragX) {
        if (dragX == null || dragX.length() <= 0)
            dragX = "361";
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (mid.equals(list.get(i).steps.get(0).mediaId)) {
                    return Constants.PATH_DRAG + list.get(i).steps.get(0).imgId + "_" + dragX + ".dat";
                }
            } else if (mid.equals(list.get(i).mediaId)) {
                return Constants.PATH_DRAG + list.get(i).imgId + "_" + dragX + ".dat";
            }
        }
        return "";
    }

    /**
     * Same search as findFilePath, but it returns the database record keyed eventId_imgId_dragX,
     * such as "E1_77_361".
     */
    public static CPMedia findDat(Context context, List<NewBeaconData.Step> list, String mid, String dragX, String eid) {
        if (dragX == null || dragX.length() <= 0)
            dragX = "361";
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (mid.equals(list.get(i).steps.get(0).mediaId)) {
                    try {
                        // A lookup that throws moves on to later steps, but a lookup that returns
                        // null ends the search and is returned as is.
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, eid + "_" + list.get(i).steps.get(0).imgId + "_" + dragX);
                    } catch (Exception e) {
                        //SEE IF NEXT
                    }
                }
            } else if (mid.equals(list.get(i).mediaId)) {
                try {
                    return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, eid + "_" + list.get(i).imgId + "_" + dragX);
                } catch (Exception e) {
                    //SEE IF NEXT
                }
            }
        }
        // Reached when no step matches or every matching lookup threw.
        return null;
    }

    /**
     * Builds the path under external storage when it is mounted, otherwise under a root-level
     * folder, then appends /drag/ and the project id before the same imgId_dragX.dat name.
     */
    public static String findFilePath(String projectId, List<NewBeaconData.Step> list, String mid, String dragX) {
        String BASE_PATH = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.pelvinor.sdk/" : "/com.pelvinor.sdk/";

        String IMAGE_PATH = BASE_PATH + "/drag/" + projectId + "/";

        if (dragX == null || dragX.length() <= 0)
            dragX = "361";
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (mid.equals(list.get(i).steps.get(0).mediaId)) {
                    return IMAGE_PATH + list.get(i).steps.get(0).imgId + "_" + dragX + ".dat";
                }
            } else if (mid.equals(list.get(i).mediaId)) {
                return IMAGE_PATH + list.get(i).imgId + "_" + dragX + ".dat";
            }
        }
        return "";
    }

    /**
     * Same search as the eid version, but the record key leaves out the event id: imgId_dragX,
     * such as "77_361".
     */
    public static CPMedia findDat(String projectId, Context context, List<NewBeaconData.Step> list, String mid, String dragX) {
        if (dragX == null || dragX.length() <= 0)
            dragX = "361";
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (mid.equals(list.get(i).steps.get(0).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, list.get(i).steps.get(0).imgId + "_" + dragX);
                    } catch (Exception e) {
                        //SEE IF NEXT
                    }
                }
            } else if (mid.equals(list.get(i).mediaId)) {
                try {
                    return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, list.get(i).imgId + "_" + dragX);
                } catch (Exception e) {
                    //SEE IF NEXT
                }
            }
        }
        return null;
    }

    /**
     * Returns prefix plus drag for the step whose imgId matches the second "_" part of id (the image
     * id of eventId_imgId_size). Returns "" when the record is absent or empty, has an empty area1
     * array, or no step matches.
     */
    private static String getImgUrlPath(Context context, String id, String bid) {

        String file;
        // Only the database read is guarded; a Gson parse failure or an empty slideshow below
        // escapes to the caller as an unchecked exception.
        try {
            CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, bid.toLowerCase(Locale.US));
            file = list == null ? "" : list.getData();
        } catch (Exception e) {
            return "";
        }
        if (file != null && file.length() > 0 && !file.contains("\"area1\":[]")) {
            NewBeaconData playlist = new Gson().fromJson(file, NewBeaconData.class);

            // The dat id has the form eventId_imgId_size, so its second part is the image id:
            // "E1_77_361" becomes "77". An id without "_" is compared whole.
            if (id.contains("_"))
                id = id.split("_")[1];

            for (int i = 0; i < playlist.area1.slideshow.get(0).steps.size(); i++) {
                // A step without nested steps is matched on its own imgId; otherwise only its
                // first nested step is checked, as in findDat.
                if (playlist.area1.slideshow.get(0).steps.get(i).steps == null) {
                    if (playlist.area1.slideshow.get(0).steps.get(i).imgId.equals(id)) {
                        return playlist.area1.slideshow.get(0).steps.get(i).prefix + playlist.area1.slideshow.get(0).steps.get(i).drag;
                    }
                } else {
                    if (playlist.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(id)) {
                        return playlist.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix + playlist.area1.slideshow.get(0).steps.get(i).steps.get(0).drag;
                    }
                }
            }
            return "";
        } else {
            return "";
        }
    }

    /**
     * Same lookup as getImgUrlPath, but returns prefix plus img instead of prefix plus drag.
     */
    private static String getLargeImgUrlPath(Context context, String id, String bid) {

        String file;
        try {
            // A missing record makes getData() throw NullPointerException, which is caught and
            // gives "".
            file = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, bid.toLowerCase(Locale.US)).getData();
        } catch (Exception e) {
            return "";
        }
        if (file != null && file.length() > 0 && !file.contains("\"area1\":[]")) {
            NewBeaconData playlist = new Gson().fromJson(file, NewBeaconData.class);

            if (id.contains("_"))
                id = id.split("_")[1];

            for (int i = 0; i < playlist.area1.slideshow.get(0).steps.size(); i++) {
                if (playlist.area1.slideshow.get(0).steps.get(i).steps == null) {
                    if (playlist.area1.slideshow.get(0).steps.get(i).imgId.equals(id)) {
                        return playlist.area1.slideshow.get(0).steps.get(i).prefix + playlist.area1.slideshow.get(0).steps.get(i).img;
                    }
                } else {
                    if (playlist.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(id)) {
                        return playlist.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix + playlist.area1.slideshow.get(0).steps.get(i).steps.get(0).img;
                    }
                }
            }
            return "";
        } else {
            return "";
        }
    }

    /*** simplified version (no local caching) ***/
    @RequiresPermission("android.permission.INTERNET")
    public static CyPhyDat getDragContent(Context context, NavBeacon beacon) throws IOException {
        CyPhyDat content = null;
        // Posts to the current domain, so the response depends on CyPhy.getCurrentDomain() at call
        // time.
        String url = cloudName[CyPhy.getCurrentDomain()] + "cms/api/d.php";
        HashMap<String, String> params = new HashMap<>();
        params.put("ibeaconId", beacon.bid);
        params.put("action", "get");
        params.put("sdk_version", "android_" + CyPhy.getVersion());
        CustomHttpURLConnection connection = null;
        try {
            connection = new CustomHttpURLConnection(url, "POST");
            connection.addParams(params);
            connection.establish();
            int responseCode = connection.getResponseCode();
            // Any status other than 200 becomes an IOException carrying the code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String resultData = connection.getResponse();


                if (resultData == null || resultData.length() <= 0) {
                    throw new IOException("Fail to retrieve drag content, response = null");
                } else {
                    // Drops an empty url entry before both parses below.
                    if (resultData.contains(",\"url\":\"\"")) {
                        resultData = resultData.replace(",\"url\":\"\"", "");
                    }
                    // The tree parse is kept only to read ibRange, which is read outside the typed
                    // model.
                    JsonElement jelement = new JsonParser().parse(resultData);
                    JsonObject jobject = jelement.getAsJsonObject();

                    ResponseDragDat mCurrentObject = new Gson().fromJson(resultData, ResponseDragDat.class);
                    content = new CyPhyDat();
                    content.physicalContent = beacon.toScannedBeacon();
                    DraggedMedia media = new DraggedMedia();
                    media.setFilePath(Constants.PATH_DRAG + beacon.bid.toUpperCase(Locale.US) + ".playlist");
                    media.mediaType = "Beacon";
                    // Missing nested objects in the response throw NullPointerException, which
                    // escapes unchecked; the finally block still releases the connection.
                    media.mediaDesc = mCurrentObject.detail.getContent().getDetails().getCurrent().description;
                    media.mediaDel = mCurrentObject.detail.getContent().getDetails().getCurrent().del;
                    media.mediaEvent = mCurrentObject.detail.getContent().eventName;
                    media.mediaEventId = mCurrentObject.detail.getContent().eventId;
                    media.mediaEventType = mCurrentObject.detail.getContent().eventType;

                    String latitude = "";
                    String longitude = "";

                    // gps is "lat:long": "22.3:114.1" gives latitude "22.3" and longitude "114.1".
                    // Without a colon both stay "".
                    if (mCurrentObject.detail.getContent().getDetails().getCurrent().gps != null && mCurrentObject.detail.getContent().getDetails().getCurrent().gps.contains(":")) {
                        latitude = mCurrentObject.detail.getContent().getDetails().getCurrent().gps.split(":")[0];
                        longitude = mCurrentObject.detail.getContent().getDetails().getCurrent().gps.split(":")[1];
                    }

                    media.mediaGPSLat = latitude;
                    media.mediaGPSLong = longitude;
                    // A null or empty hashDrag becomes "".
                    media.setHash((mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag != null && mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag.length() > 0) ? mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag : "");

                    String infoMail = "";
                    String infoLink = "";
                    String infoSMS = "";

                    // The info field goes to one of three slots by its prefix: "sms:123" sets
                    // mediaInfoSMS to "123", and a value with neither prefix is kept whole as the
                    // link. The other two stay "".
                    if (mCurrentObject.detail.getContent().getDetails().getCurrent().info != null) {
                        if (mCurrentObject.detail.getContent().getDetails().getCurrent().info.contains("mailto:")) {
                            infoMail = mCurrentObject.detail.getContent().getDetails().getCurrent().info.replace("mailto:", "");
                        } else if (mCurrentObject.detail.getContent().getDetails().getCurrent().info.contains("sms:")) {
                            infoSMS = mCurrentObject.detail.getContent().getDetails().getCurrent().info.replace("sms:", "");
                        } else {
                            infoLink = mCurrentObject.detail.getContent().getDetails().getCurrent().info;
                        }
                    }

                    media.mediaInfoEmail = infoMail;
                    media.mediaInfoLink = infoLink;
                    media.mediaInfoSMS = infoSMS;
                    media.mediaLoc = mCurrentObject.detail.getContent().getDetails().getCurrent().loc;
                    media.mediaPreviewImagePath = mCurrentObject.detail.getContent().getDetails().getCurrent().getUrlIconLink();
                    media.mediaPreviewLargeImagePath = mCurrentObject.detail.getContent().getDetails().getCurrent().getDetailUrlIconLink();
                    // This path always uses share mode "01" instead of a value from the response.
                    media.mediaShMode = "01";
                    media.mediaTag = mCurrentObject.detail.getContent().getDetails().getCurrent().tag;
                    media.mediaTelNo = mCurrentObject.detail.getContent().getDetails().getCurrent().telNo;
                    // Strips any leftover url key text before Tools.parseUrl.
                    media.mediaURL = Tools.parseUrl(context, mCurrentObject.detail.getContent().getDetails().getCurrent().getUrl().replace("\"url\":", ""));
                    media.mMediaId = mCurrentObject.detail.getContent().getDetails().getCurrent().mediaId;
                    media.mDevice = mCurrentObject.bindedDevice;
                    // Nothing is cached on this path, so the dat path, destination and share id
                    // are empty.
                    media.mDatPath = "";
                    media.mDestination = "";
                    media.mShareId = "";
                    media.action = mCurrentObject.detail.getContent().getDetails().getCurrent().dragAction;
                    media.actionTime = mCurrentObject.detail.getContent().getDetails().getCurrent().dragActionAfterSec;
                    content.mediaContent = media;
                    // A response without ibRange makes get() return null and getAsString() throw
                    // NullPointerException.
                    content.range = jobject.get("ibRange").getAsString();
                    // Repush limits are left empty here; only the cached paths compute them.
                    content.repushLimitPerDay = "";
                    content.repushTimeInMs = "";
                }
            } else {
                throw new IOException("Fail to retrieve drag content, connection response code = " + responseCode);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on success and on every exception, so the connection is always released once
            // opened.
            if (connection != null) {
                connection.release();
            }
        }
        return content;
    }

    /*** with local caching ***/
    public static CyPhyDat getDragContent2(Context context, NavBeacon beacon) throws IOException {
        // Starts true so that a missing cache or any failure while checking freshness leads to a
        // refresh.
        boolean needUpdate = true;
        // Set from the server's first step when the freshness check gets that far; later it picks
        // the media record instead of the playlist cover.
        String currentMediaId = null;
        Long cpListId = -1L;
        try {
            cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, beacon.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
            //nothing
        }
        // The freshness request runs only when a cached record already exists.
        if (cpListId > 0) {
            CyPhyDatabaseHandler cyphySdk = CyPhyDatabaseHandler.getInstance();
            CPList list = null;
            String url = cloudName[CyPhy.getCurrentDomain()] + "cms/api/cpp2.php";
            String param = beacon.bid;
            String type = "get";
            CustomHttpURLConnection connection = null;
            try {
                /*** get from server ***/
                HashMap<String, String> params = new HashMap<>();
                params.put("ibeaconId", param);
                params.put("action", type);
                params.put("type", "android");
                // Sends the MAC address, mode 1 and the battery with a trailing comma, along with
                // the SDK version.
                params.put("user_mac", Tools.getMacAddress(context));
                params.put("mode", "1");
                params.put("battery", beacon.battery + ",");
                params.put("sdk_version", "android_" + CyPhy.getVersion());
                try {
                    // The project id comes from the first user record; with no user record the
                    // parameter is left out.
                    params.put("projectId", CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0).getProjectId());
                } catch (Exception e) {
                    //nothing
                }
                connection = new CustomHttpURLConnection(url, "GET", params);
                connection.establish();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String resultData = connection.getResponse();
                    // An empty body leaves needUpdate true.
                    if (resultData == null || resultData.length() <= 0 || resultData.equals("")) {
                        //do nothing
                    } else {
                        // A 404 code in the body means the cloud has no content for this beacon,
                        // so needUpdate stays true.
                        if (resultData.contains("\"code\":\"404\"") || resultData.trim().length() <= 0) {
                            //request content does not exist on cloud
                        } else {
                            // Removes empty url entries and turns an empty area1 array into an
                            // empty object, because Gson cannot read a JSON array into the object
                            // field area1.
                            DeviceDetailsObject object = new Gson().fromJson(resultData.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                            if (object != null && object.devices != null && object.devices.size() > 0) {
                                for (Iterator<DeviceDetailsObject.Device> i = object.devices.iterator(); i.hasNext(); ) {
                                    DeviceDetailsObject.Device device = i.next();
                                    // Devices without a slideshow are skipped and do not change
                                    // needUpdate.
                                    if (device == null || device.area1 == null || device.area1.slideshow == null || device.area1.slideshow.size() <= 0) {
                                        //nothing
                                    } else {
                                        String id = device.ibeaconId;
                                        String playlistId;
                                        String repushTime;
                                        String repushCount;
                                        String lastUpdate;
                                        String range;
                                        String playlistUpdatedTime;
                                        String breakTime;
                                        if (id == null || id.length() <= 0) {
                                            //nothing
                                        } else {

                                            /*** check if everything is the same ***/
                                            playlistId = device.area1.slideshow.get(0).playlistId;
                                            playlistUpdatedTime = device.area1.slideshow.get(0).playlistUpdatedTime;
                                            breakTime = device.area1.slideshow.get(0).breakTime;
                                            repushTime = device.repushMins;
                                            repushCount = device.rePushTimes;
                                            lastUpdate = device.lastUpdate;
                                            range = device.ibRange;
                                            // Uses the nested step's media id when the first step
                                            // has nested steps. An empty steps list throws, the
                                            // outer catch swallows it, and needUpdate keeps its
                                            // value.
                                            currentMediaId = device.area1.slideshow.get(0).steps.get(0).steps == null ? device.area1.slideshow.get(0).steps.get(0).mediaId : device.area1.slideshow.get(0).steps.get(0).steps.get(0).mediaId;

                                            /*** id may hold several beacon ids separated by comma ***/
                                            String[] ids = new String[]{id};
                                            // ibeaconId may join several beacons with commas, as
                                            // in "A_1_2,B_3_4".
                                            if (id.contains(",")) {
                                                ids = id.split(",");
                                            }
                                            if (ids != null && ids.length > 0) {
                                                // Every pass reads the cached record for the scanned
                                                // beacon's own bid, so the last pass decides
                                                // needUpdate.
                                                for (String singleId : ids) {
                                                    if (cpListId < 0) {
                                                        needUpdate = true;
                                                    } else {
                                                        list = cyphySdk.getSpecificCPListRecord("a@12345678", context, beacon.bid.toLowerCase(Locale.US));
                                                        String mContent = list != null ? list.getData() : null;
                                                        if (mContent != null && mContent.trim().length() > 0 && !mContent.contains("\"area1\":[]")) {
                                                            NewBeaconData mData = new Gson().fromJson(mContent, NewBeaconData.class);
                                                            if (mData != null && mData.area1 != null && mData.area1.slideshow != null && mData.area1.slideshow.size() > 0) {
                                                                String currentDomain = mData.domain;
                                                                String currentupdatedTime = mData.area1.slideshow.get(0).playlistUpdatedTime;
                                                                String currentRepush = mData.pushPeriod;
                                                                String currentRepushCount = mData.counter;
                                                                String currentRange = mData.ibRange;
                                                                String currentLastUpdate = mData.lastUpdate;
                                                                String currentplaylistUpdatedTime = mData.area1.slideshow.get(0).playlistUpdatedTime;
                                                                String currentplaylistId = mData.area1.slideshow.get(0).playlistId;
                                                                String currentBreakTime = mData.area1.slideshow.get(0).breakTime;
                                                                // The cached domain must be "1". A null cached field
                                                                // here, or in the next three checks, throws and is
                                                                // swallowed by the outer catch, leaving needUpdate
                                                                // unchanged.
                                                                if (!currentDomain.equals("1")) {
                                                                    needUpdate = true;
                                                                } else if (!currentLastUpdate.equals(lastUpdate)) {
                                                                    needUpdate = true;
                                                                } else if (!currentplaylistUpdatedTime.equals(playlistUpdatedTime)) {
                                                                    needUpdate = true;
                                                                } else if (!currentplaylistId.equals(playlistId)) {
                                                                    needUpdate = true;
                                                                } else if ((currentBreakTime != null && breakTime != null) && !currentBreakTime.equals(breakTime)) {
                                                                    needUpdate = true;
                                                                } else if ((currentRepush != null && repushTime != null) && !currentRepush.equals(repushTime)) {
                                                                    needUpdate = true;
                                                                } else if ((currentRepushCount != null && repushCount != null) && !currentRepushCount.equals(repushCount)) {
                                                                    needUpdate = true;
                                                                } else if ((currentRange != null && range != null) && !currentRange.equals(range)) {
                                                                    needUpdate = true;
                                                                } else {
                                                                    // Only a full match on every compared field skips
                                                                    // the refresh.
                                                                    needUpdate = false;
                                                                }
                                                            } else {
                                                                needUpdate = true;
                                                            }
                                                        } else {
                                                            needUpdate = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //nothing
            } finally {
                if (connection != null) {
                    connection.release();
                }
            }
        }

        // Asks for full device details and rewrites the cache for every beacon id in the response.
        if (needUpdate) {
            /*** get from server ***/
            HashMap<String, String> params = new HashMap<>();
            params.put("ibeaconId", beacon.bid);
            params.put("action", "get");
            params.put("sdk_version", "android_" + CyPhy.getVersion());
            try {
                params.put("projectId", CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0).getProjectId());
            } catch (Exception e) {
                //nothing
            }
            DeviceDetailsObject object = null;
            CustomHttpURLConnection connection = null;
            try {
                // Always uses the first base in cloudName, whatever the current domain is.
                connection = new CustomHttpURLConnection(cloudName[0] + "cms/api/deviceDetailsApi2.php", "GET", params);
                connection.addParams(params);
                connection.establish();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String resultData = connection.getResponse();
                    // A null body throws here; the catch leaves object null, so nothing in the
                    // cache is changed.
                    object = new Gson().fromJson(resultData.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                }
            } catch (Exception e) {
                //nothing
            } finally {
                if (connection != null) {
                    connection.release();
                }
            }



            /*** update db cache ***/
            if (object == null || object.devices == null || object.devices.size() <= 0) {
                //nothing
            } else {
                for (Iterator<DeviceDetailsObject.Device> i = object.devices.iterator(); i.hasNext(); ) {
                    DeviceDetailsObject.Device device = i.next();
                    // Devices without area1 are skipped before their content is stored.
                    if (device.area1 == null) {
                        continue;
                    }
                    String id = device.ibeaconId;
                    // The whole device is stored back as JSON, minus empty url entries, as the
                    // cached playlist.
                    String content = new Gson().toJson(device).replaceAll(",\"url\":\"\"", "");
                    if (id == null || id.length() <= 0) {
                        //nothing
                    } else {
                        // Each id in a comma list gets its own copy: "A_1_2,B_3_4" writes records
                        // keyed "a_1_2" and "b_3_4" with the same content.
                        String[] ids = id.split(",");
                        if (ids != null && ids.length > 0) {
                            for (String singleId : ids) {
                                if (device.area1 != null && device.area1.slideshow != null && device.area1.slideshow.size() > 0) {
                                    Tools.insertCPList(context, content, singleId.toLowerCase(Locale.US));
                                    // Stores the media records of the first slideshow's steps; the
                                    // cpp flag is true whenever the device's cpp is non-null.
                                    Tools.parseDat(context, device.area1.slideshow.get(0).steps, device.dragX, device.cpp != null, device.device, device.area1.slideshow.get(0).eventId, device.area1.slideshow.get(0).event, device.area1.slideshow.get(0).eventTime, device.area1.slideshow.get(0).eventType, device.area1.slideshow.get(0).eventGps, device.domain, device.area1.slideshow.get(0).deviceGps, device.area1.slideshow.get(0).breakTime);
                                }
                            }
                        }
                    }
                }
            }
        }

        /*** cache check ***/
        Long cpListIdAfterUpdate = -1L;
        // Checks the cache again after the refresh; from here on the method reads only local
        // records, as getPushContent does.
        try {
            cpListIdAfterUpdate = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, beacon.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
            //nothing
        }
        if (cpListIdAfterUpdate < 0) {
            throw new IOException("Beacon#" + beacon.bid + " not exist in your project / content not found in cloud");
        }
        CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, beacon.bid.toLowerCase(Locale.US));
        String content = list != null ? list.getData() : null;

        if (content == null || content.length() <= 0 || content.contains("\"area1\":[]")) {
            throw new IOException("Beacon#" + beacon.bid + " playlist file invalid");
        }

        NewBeaconData mData = new Gson().fromJson(content, NewBeaconData.class);

        if (mData == null) {
            throw new IOException("Beacon#" + beacon.bid + " playlist data not parsable");
        } else if (currentMediaId == null && (mData.playlistCover == null || mData.playlistCover.mediaId == null)) {
            throw new IOException("Beacon#" + beacon.bid + " playlist cover not set");
        }
        CPMedia mediaFile;
        // Prefers the media id from the server's first step over the cached playlist cover.
        if (currentMediaId != null) {
            mediaFile = findDat(context, mData.area1.slideshow.get(0).steps, currentMediaId, mData.dragX, mData.area1.slideshow.get(0).eventId);
        } else {
            mediaFile = findDat(context, mData.area1.slideshow.get(0).steps, mData.playlistCover.mediaId, mData.dragX, mData.area1.slideshow.get(0).eventId);
        }
        if (mediaFile == null) {
            throw new IOException("Beacon#" + beacon.bid + " playlist cover file not found");
        }
        String mediaCoverDat = mediaFile.getData();
        LogMedia mediaData = new Gson().fromJson(mediaCoverDat.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
        if (mediaData == null) {
            throw new IOException("Beacon#" + beacon.bid + " media data not parsable");
        }
        CyPhyDat result = new CyPhyDat();
        result.physicalContent = beacon.toScannedBeacon();
        DraggedMedia media = new DraggedMedia();
        media.setFilePath(Constants.PATH_DRAG + beacon.bid.toUpperCase(Locale.US) + ".playlist");
        media.mediaType = "Beacon";
        media.mediaDesc = mediaData.getDesc();
        media.mediaEvent = mediaData.getEvent();
        media.mediaEventId = mediaData.getEventId();
        media.mediaEventType = mediaData.getEventType();
        media.mediaEventGps = mediaData.getEventGps();
        media.mediaDeviceGps = mediaData.getDeviceGps();
        media.mediaGPSLat = mediaData.getGPSLat();
        media.mediaGPSLong = mediaData.getGPSLong();
        media.mediaDel = mediaData.getDel();
        media.setHash(mediaData.getHash());
        media.mediaInfoEmail = mediaData.getInfoEmail();
        media.mediaInfoLink = mediaData.getInfoLink();
        media.mediaInfoSMS = mediaData.getInfoSMS();
        media.mediaLoc = mediaData.getLoc();
        // The bid is lowercased before the helpers, which lowercase it again for the record key.
        media.mediaPreviewImagePath = getImgUrlPath(context, mediaFile.getDatId(), beacon.bid.toLowerCase(Locale.US));
        media.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, mediaFile.getDatId(), beacon.bid.toLowerCase(Locale.US));
        media.mediaShMode = mediaData.getShMode();
        media.mediaTag = mediaData.getTag();
        media.mediaTelNo = mediaData.getTelNo();
        media.mediaURL = Tools.parseUrl(context, mediaData.getURL());
        media.mMediaId = mediaData.getMediaId();
        media.mDevice = mediaData.getDevice();
        media.mDatPath = mediaFile.getDatId();
        media.mDestination = mediaData.getDestination();
        media.mShareId = mediaData.getShareId();
        media.mImageId = mediaData.getImageId();
        media.mediaEventBreakTime = mediaData.getBreakTime();
        media.action = mediaData.getDragAction();
        media.actionTime = mediaData.getDragActionAfterSec();
        result.mediaContent = media;
        result.range = mData.ibRange;
        // Same rule as getPushContent: empty or missing gives 99999.
        result.repushLimitPerDay = String.valueOf(mData.counter != null && mData.counter.length() > 0 ? Integer.parseInt(mData.counter) : 99999);
        // Here the minutes stay a double: "1.5" gives "90000.0", and the 2-minute default is
        // promoted to double as well, giving "120000.0".
        result.repushTimeInMs = String.valueOf(mData.pushPeriod != null && mData.pushPeriod.length() > 0 ? Double.parseDouble(mData.pushPeriod) * 60 * 1000 : 2 * 60 * 1000);
        return result;
    }

    @Override
    public String toString() {
        // Gson writes every non-static, non-transient field, including null ones left out, such as
        // uuid from the CyPhyBeacon constructor.
        return new Gson().toJson(this);
    }
}
