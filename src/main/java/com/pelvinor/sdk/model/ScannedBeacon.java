/*
 * Holds one scanned beacon (its id, split into three parts, plus signal strength, battery and an
 * estimated distance) and turns it into a CyPhyDat bundle with a DraggedMedia inside. Content
 * comes from the cached playlist JSON in CyPhyDatabaseHandler, read by getPushContent, or straight
 * from a cloud response in getDragContent. getDragContent2 first asks the cloud whether the cached
 * playlist is stale, refreshes the cache through Tools when it is, and then reads the cache the
 * same way getPushContent does. findDat and the image-path helpers find the playlist step for a
 * media id and derive record keys or URLs from it. Request URLs are built from the static
 * cloudName array, which all callers share and setDomainDynamic can change.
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;

public class ScannedBeacon {

    /**
     * Upper-cased beacon id of the form uuid_major_minor; equals and hashCode use only this field.
     */
    public String bid;
    /**
     * uuid, major and minor are the three "_" parts of bid, each upper-cased, e.g. "ab_1_2" gives
     * "AB", "1" and "2".
     */
    public String uuid;
    public String major;
    public String minor;
    /**
     * Kept as text; the first constructor parses it back with Double.parseDouble, so it must hold
     * a number there.
     */
    public String rssi;
    /**
     * Battery level as text; the Beacon constructor uses "100" when the beacon carries no data
     * field.
     */
    public String battery;
    /**
     * String form of Utility.calculateDistance's result, or the caller's value in the
     * four-argument constructor.
     */
    public String distance;
    /**
     * Starts as an empty string and no code in this class assigns it.
     */
    public String type = "";
    /**
     * Base URLs, each ending in "/", so API paths are appended directly. CyPhy.getCurrentDomain()
     * picks the index for most requests, so it must return 0, 1 or 2 or the lookup throws
     * ArrayIndexOutOfBoundsException. The array is static and mutable: setDomainDynamic can
     * replace entry 0 for every instance at once.
     */
    private static String[] cloudName = {
            "https://primary.example/",
            "https://secondary.example/",
            "https://tertiary.example/"
    };


    /**
     * Builds from a bid of the form uuid_major_minor. A bid with fewer than two underscores makes
     * split("_")[1] or [2] throw ArrayIndexOutOfBoundsException, and a non-numeric rssi makes
     * parseDouble throw NumberFormatException. The parts are upper-cased with Locale.US, so the
     * result does not depend on the device locale.
     */
    public ScannedBeacon(String bid, String rssi, String battery) {
        this.bid = bid.toUpperCase(Locale.US);
        this.uuid = bid.split("_")[0].toUpperCase(Locale.US);
        this.major = bid.split("_")[1].toUpperCase(Locale.US);
        this.minor = bid.split("_")[2].toUpperCase(Locale.US);
        this.rssi = rssi;
        this.battery = battery;
        // Distance comes from the fixed -66 as the first argument and 0 as the third; the Beacon
        // constructor passes the beacon's own values in these places.
        distance = String.valueOf(Utility.calculateDistance(-66, Double.parseDouble(rssi) * 1.0, 0));
    }


    /**
     * Same id split as above, but the caller supplies the distance string, so no rssi parsing
     * happens here.
     */
    public ScannedBeacon(String bid, String rssi, String battery, String distance) {
        this.bid = bid.toUpperCase(Locale.US);
        this.uuid = bid.split("_")[0].toUpperCase(Locale.US);
        this.major = bid.split("_")[1].toUpperCase(Locale.US);
        this.minor = bid.split("_")[2].toUpperCase(Locale.US);
        this.rssi = rssi;
        this.battery = battery;
        this.distance = distance;
    }


    /**
     * Builds from an AltBeacon scan result. Utility.getBeaconEncryptedID combines the three
     * identifiers, and its result must contain at least two underscores for the split below to
     * succeed.
     */
    public ScannedBeacon(Beacon beacon) {
        String encryptedId = Utility.getBeaconEncryptedID(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
        this.bid = encryptedId.toUpperCase(Locale.US);
        // These splits read the upper-cased bid field, so uuid, major and minor match bid's case.
        this.uuid = bid.split("_")[0].toUpperCase(Locale.US);
        this.major = bid.split("_")[1].toUpperCase(Locale.US);
        this.minor = bid.split("_")[2].toUpperCase(Locale.US);
        rssi = String.valueOf(beacon.getRssi());
        // The first extra data field is taken as the battery level when present and non-null;
        // otherwise "100" is stored.
        battery = (beacon.getDataFields().size() > 0 && beacon.getDataFields().get(0) != null) ? String.valueOf(beacon.getDataFields().get(0)) : "100";
        // The beacon's txPower is passed as the first argument. The third argument is 1 when
        // txPower differs from -66 and 0 when it equals -66, e.g. txPower -59 gives 1.
        distance = String.valueOf(Utility.calculateDistance(beacon.getTxPower(), beacon.getRssi() * 1.0, beacon.getTxPower() != -66 ? 1 : 0));
    }


    /**
     * Builds from a CyPhyBeacon. Major, minor, rssi and battery are copied from its fields as
     * text, and uuid is not assigned here.
     */
    public ScannedBeacon(CyPhyBeacon cyPhyBeacon) {
        // The encrypted id is stored as returned, without the upper-casing the other constructors
        // apply, so equals against a beacon built another way depends on the case of this value.
        bid = cyPhyBeacon.getEncryptedId();
        major = String.valueOf(cyPhyBeacon.mMajor);
        minor = String.valueOf(cyPhyBeacon.mMinor);
        rssi = String.valueOf(cyPhyBeacon.mRssi);
        battery = String.valueOf(cyPhyBeacon.mBatteryCapacity);
        distance = String.valueOf(Utility.calculateDistance(-66, cyPhyBeacon.mRssi * 1.0, 0));
    }


    /**
     * Replaces the first base URL, and only that entry, when key equals the fixed key string; any
     * other key, or null, leaves the array unchanged. The change is static, so every later request
     * that uses index 0 sees the new base.
     */
    public static void setDomainDynamic(String key, String domain) {
        if (null != key && key.equals("a@12345678")) {
            cloudName[0] = domain;
        }
    }


    /**
     * Two beacons are equal when their bid strings match exactly; rssi, battery and distance are
     * ignored, so repeated sightings of one beacon count as duplicates in sets and maps.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof ScannedBeacon) {
            return this.bid.equals(((ScannedBeacon) object).bid);
        } else {
            return false;
        }
    }

    /**
     * Hashes bid alone, matching equals. A null bid, which the CyPhyBeacon constructor can produce
     * if getEncryptedId returns null, throws NullPointerException here and in equals.
     */
    @Override
    public int hashCode() {
        return bid.hashCode();
    }


    /**
     * Fetches the detector registered under "CyPhySDK" and clears all of its stored records.
     */
    public static void updateBeaconContent() {
        CPMultiBeaconDetector detector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        detector.removeAllRecords();
    }


    /**
     * Joins the current base URL, the redirect path, the beacon's bid and CyPhy.mProjectId into
     * one link. The values are appended as they are, and a null project id shows up as the text
     * "null".
     */
    public static String getPushPopupLink(@NonNull ScannedBeacon scannedBeacon) {
        return cloudName[CyPhy.getCurrentDomain()] + "cms/api/redirect/ibeacon-ad.php" + "?ibeaconId=" + scannedBeacon.bid
                + "&projectId=" + CyPhy.mProjectId;
    }


    /**
     * Builds push content from the local cache alone, without any network call. The order is: the
     * playlist record must exist, its JSON must be non-empty with a non-empty area1, it must
     * parse, it must name a cover media id, and the cover's media record must be found and parse.
     * Each failure throws IOException with its own message, so callers can tell which step
     * stopped.
     */
    public static CyPhyDat getPushContent(Context context, ScannedBeacon scannedBeacon) throws IOException {
        // -1 stays in place when the lookup throws, so a database failure is reported the same way
        // as a missing playlist.
        Long cpListId = -1L;
        try {
            // The cache is keyed by the lower-cased bid, while the bid field itself is upper-case.
            cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
            // do nothing
        }
        if (cpListId < 0) {
            throw new IOException("Beacon#" + scannedBeacon.bid + " not exist in your project / content not found in cloud");
        }
        CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
        String data = null != list ? list.getData() : null;

        // An empty area1 array in the stored JSON means the playlist has no slides and is treated
        // as invalid.
        if (null == data || data.length() <= 0 || data.contains("\"area1\":[]")) {
            throw new IOException("Beacon#" + scannedBeacon.bid + " playlist file invalid");
        }
        NewBeaconData mBeaconObject = new Gson().fromJson(data, NewBeaconData.class);

        if (null == mBeaconObject) {
            throw new IOException("Beacon#" + scannedBeacon.bid + " playlist data not parsable");
        }
        if (null == mBeaconObject.playlistCover || null == mBeaconObject.playlistCover.mediaId) {
            throw new IOException("Beacon#" + scannedBeacon.bid + " playlist cover not set");
        }
        // Only the first slideshow entry is searched; an empty slideshow list makes get(0) throw
        // IndexOutOfBoundsException instead of an IOException.
        CPMedia dat = findDat(context, mBeaconObject.area1.slideshow.get(0).steps, mBeaconObject.playlistCover.mediaId, mBeaconObject.dragX, mBeaconObject.area1.slideshow.get(0).eventId);
        if (null == dat) {
            throw new IOException("Beacon#" + scannedBeacon.bid + " playlist cover file not found");
        }
        String datData = dat.getData();
        // An empty-string url is rewritten to an empty object before parsing, so Gson gets an
        // object for that field instead of a string.
        LogMedia mCurrentObject = new Gson().fromJson(datData.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);

        if (null == mCurrentObject) {
            throw new IOException("Beacon#" + scannedBeacon.bid + " media data not parsable");
        }
        CyPhyDat cpDat = new CyPhyDat();
        cpDat.physicalContent = scannedBeacon;

        DraggedMedia currentMedia = new DraggedMedia();
        // The file path is PATH_DRAG plus the upper-cased bid and ".playlist", e.g. bid "AB_1_2"
        // gives PATH_DRAG + "AB_1_2.playlist".
        currentMedia.setFilePath(Constants.PATH_DRAG + scannedBeacon.bid.toUpperCase(Locale.US) + ".playlist");
        currentMedia.mediaType = "Beacon";
        currentMedia.mediaDel = mCurrentObject.getDel();
        currentMedia.mediaDesc = mCurrentObject.getDesc();
        currentMedia.mediaEvent = mCurrentObject.getEvent();
        currentMedia.mediaEventBreakTime = mCurrentObject.getBreakTime();
        currentMedia.mediaEventId = mCurrentObject.getEventId();
        currentMedia.mediaEventType = mCurrentObject.getEventType();
        currentMedia.mediaEventGps = mCurrentObject.getEventGps();
        currentMedia.mediaDeviceGps = mCurrentObject.getDeviceGps();
        currentMedia.mediaGPSLat = mCurrentObject.getGPSLat();
        currentMedia.mediaGPSLong = mCurrentObject.getGPSLong();
        currentMedia.setHash(mCurrentObject.getHash());
        currentMedia.mediaInfoEmail = mCurrentObject.getInfoEmail();
        currentMedia.mediaInfoLink = mCurrentObject.getInfoLink();
        currentMedia.mediaInfoSMS = mCurrentObject.getInfoSMS();
        currentMedia.mediaLoc = mCurrentObject.getLoc();
        // The preview URLs are looked up again in the cached playlist by the media record's id; ""
        // is stored when no step matches.
        currentMedia.mediaPreviewImagePath = getImgUrlPath(context, dat.getDatId(), scannedBeacon.bid);
        currentMedia.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, dat.getDatId(), scannedBeacon.bid);
        currentMedia.mediaShMode = mCurrentObject.getShMode();
        currentMedia.mediaTag = mCurrentObject.getTag();
        currentMedia.mediaTelNo = mCurrentObject.getTelNo();
        // The raw url object from the media record goes through Tools.parseUrl before it is
        // stored.
        currentMedia.mediaURL = Tools.parseUrl(context, mCurrentObject.getURL());
        currentMedia.mMediaId = mCurrentObject.getMediaId();
        currentMedia.mDevice = mCurrentObject.getDevice();
        currentMedia.mDatPath = dat.getDatId();
        currentMedia.mDestination = mCurrentObject.getDestination();
        currentMedia.mShareId = mCurrentObject.getShareId();
        currentMedia.mImageId = mCurrentObject.getImageId();
        currentMedia.mediaEventBreakTime = mCurrentObject.getBreakTime();
        // The popup list is always set, empty when the playlist has no messages, so readers never
        // find it null on this path.
        currentMedia.mediaPopupArray = new ArrayList<>();
        if (null != mBeaconObject.message && mBeaconObject.message.size() > 0) {
            for (NewBeaconData.Message message : mBeaconObject.message) {
                // Popup is an inner class of DraggedMedia, so each instance is created through
                // currentMedia and tied to it.
                DraggedMedia.Popup popup = currentMedia.new Popup();
                popup.period = message.period;
                popup.type = message.type;
                popup.url = message.url;
                currentMedia.mediaPopupArray.add(popup);
            }
        }
        currentMedia.action = mCurrentObject.getDragAction();
        currentMedia.actionTime = mCurrentObject.getDragActionAfterSec();
        cpDat.mediaContent = currentMedia;
        // The range is copied as stored in the playlist, with no parsing.
        cpDat.range = mBeaconObject.ibRange;
        // An empty or missing counter gives 99999, e.g. "5" gives "5". A non-numeric counter
        // throws NumberFormatException, which is not an IOException.
        cpDat.repushLimitPerDay = String.valueOf(null != mBeaconObject.counter && mBeaconObject.counter.length() > 0 ? Integer.parseInt(mBeaconObject.counter) : 99999);
        // pushPeriod is in minutes. It is cast to long seconds before the multiply by 1000, so
        // "1.5" gives 90 then "90000", and a missing value gives "120000". Both branches of the
        // ternary are long, so no ".0" suffix appears.
        cpDat.repushTimeInMs = String.valueOf(null != mBeaconObject.pushPeriod && mBeaconObject.pushPeriod.length() > 0 ? ((long) (Double.parseDouble(mBeaconObject.pushPeriod) * 60)) * 1000L : 120000);
        return cpDat;
    }


    /**
     * Reads drag content straight from the cloud, without the local cache. The response is parsed
     * twice: as a raw JsonObject for ibRange and as a ResponseDragDat for everything else. The
     * connection is released in finally on every path.
     */
    @RequiresPermission("android.permission.INTERNET")
    public static CyPhyDat getDragContent(Context context, ScannedBeacon scannedBeacon) throws IOException {
        // The base URL follows the current domain index, so it fails the same way as
        // getPushPopupLink when the index is out of range.
        String targetUrl = cloudName[CyPhy.getCurrentDomain()] + "cms/api/d.php";
        HashMap<String, String> params = new HashMap<>();
        params.put("ibeaconId", scannedBeacon.bid);
        params.put("action", "get");
        // The SDK version is sent as "android_" followed by CyPhy.getVersion().
        params.put("sdk_version", "android_" + CyPhy.getVersion());
        String response;
        CustomHttpURLConnection connection = null;
        try {
            connection = new CustomHttpURLConnection(targetUrl, "POST");
            connection.addParams(params);
            // The request must be established before getResponseCode and getResponse are read.
            connection.establish();
            // Any status other than 200 becomes an IOException carrying the code.
            int resCode = connection.getResponseCode();
            if (200 == resCode) {
                response = connection.getResponse();
                if (null != response && response.length() > 0) {
                    // The removal includes the leading comma, so the JSON stays valid when an
                    // empty url field sits between other fields.
                    if (response.contains(",\"url\":\"\"")) {
                        response = response.replace(",\"url\":\"\"", "");
                    }
                    JsonObject tmpObject = new JsonParser().parse(response).getAsJsonObject();
                    ResponseDragDat mCurrentObject = new Gson().fromJson(response, ResponseDragDat.class);
                    CyPhyDat cpDat = new CyPhyDat();
                    cpDat.physicalContent = scannedBeacon;

                    DraggedMedia currentMedia = new DraggedMedia();
                    currentMedia.setFilePath(Constants.PATH_DRAG + scannedBeacon.bid.toUpperCase(Locale.US) + ".playlist");
                    currentMedia.mediaType = "Beacon";
                    // The long getter chains assume every level of the response is present; a
                    // missing level throws NullPointerException, which the IOException catch below
                    // does not intercept.
                    currentMedia.mediaDesc = mCurrentObject.detail.getContent().getDetails().getCurrent().description;
                    currentMedia.mediaDel = mCurrentObject.detail.getContent().getDetails().getCurrent().del;
                    currentMedia.mediaEvent = mCurrentObject.detail.getContent().eventName;
                    currentMedia.mediaEventId = mCurrentObject.detail.getContent().eventId;
                    currentMedia.mediaEventType = mCurrentObject.detail.getContent().eventType;
                    String GPSLat = "";
                    String GPSLong = "";
                    // gps is expected as "lat:long", e.g. "22.3:114.1" gives lat "22.3" and long
                    // "114.1". Without a colon both stay empty strings.
                    if (null != mCurrentObject.detail.getContent().getDetails().getCurrent().gps && mCurrentObject.detail.getContent().getDetails().getCurrent().gps.contains(":")) {
                        GPSLat = mCurrentObject.detail.getContent().getDetails().getCurrent().gps.split(":")[0];
                        GPSLong = mCurrentObject.detail.getContent().getDetails().getCurrent().gps.split(":")[1];
                    }
                    currentMedia.mediaGPSLat = GPSLat;
                    currentMedia.mediaGPSLong = GPSLong;
                    // An empty or null hashDrag is stored as "".
                    currentMedia.setHash((null != mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag && mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag.length() > 0) ? mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag : "");
                    String InfoEmail = "";
                    String InfoLink = "";
                    String InfoSMS = "";
                    // The info value goes into exactly one of the three slots. A value containing
                    // "mailto:" becomes an email, one containing "sms:" becomes an SMS number, and
                    // anything else becomes a link; the test is contains, not startsWith, and
                    // "mailto:" is checked first.
                    if (null != mCurrentObject.detail.getContent().getDetails().getCurrent().info) {
                        if (mCurrentObject.detail.getContent().getDetails().getCurrent().info.contains("mailto:")) {
                            InfoEmail = mCurrentObject.detail.getContent().getDetails().getCurrent().info.replace("mailto:", "");
                        } else if (mCurrentObject.detail.getContent().getDetails().getCurrent().info.contains("sms:")) {
                            InfoSMS = mCurrentObject.detail.getContent().getDetails().getCurrent().info.replace("sms:", "");
                        } else {
                            InfoLink = mCurrentObject.detail.getContent().getDetails().getCurrent().info;
                        }
                    }
                    currentMedia.mediaInfoEmail = InfoEmail;
                    currentMedia.mediaInfoLink = InfoLink;
                    currentMedia.mediaInfoSMS = InfoSMS;
                    currentMedia.mediaLoc = mCurrentObject.detail.getContent().getDetails().getCurrent().loc;
                    currentMedia.mediaPreviewImagePath = mCurrentObject.detail.getContent().getDetails().getCurrent().getUrlIconLink();
                    currentMedia.mediaPreviewLargeImagePath = mCurrentObject.detail.getContent().getDetails().getCurrent().getDetailUrlIconLink();
                    // The share mode is fixed to "01" on this path instead of being read from the
                    // response.
                    currentMedia.mediaShMode = "01";
                    currentMedia.mediaTag = mCurrentObject.detail.getContent().getDetails().getCurrent().tag;
                    currentMedia.mediaTelNo = mCurrentObject.detail.getContent().getDetails().getCurrent().telNo;
                    // The url getter output still carries a "url": key text, which is stripped
                    // before Tools.parseUrl sees it.
                    currentMedia.mediaURL = Tools.parseUrl(context, mCurrentObject.detail.getContent().getDetails().getCurrent().getUrl().replace("\"url\":", ""));
                    currentMedia.mMediaId = mCurrentObject.detail.getContent().getDetails().getCurrent().mediaId;
                    currentMedia.mDevice = mCurrentObject.bindedDevice;
                    // No cached media record exists on this path, so the dat path, destination and
                    // share id are left empty.
                    currentMedia.mDatPath = "";
                    currentMedia.mDestination = "";
                    currentMedia.mShareId = "";
                    currentMedia.action = mCurrentObject.detail.getContent().getDetails().getCurrent().dragAction;
                    currentMedia.actionTime = mCurrentObject.detail.getContent().getDetails().getCurrent().dragActionAfterSec;
                    cpDat.mediaContent = currentMedia;
                    // ibRange is read from the raw JsonObject; a response without that key makes
                    // get return null and getAsString throw NullPointerException.
                    cpDat.range = tmpObject.get("ibRange").getAsString();
                    // The repush limits are empty strings here, unlike the numeric strings the
                    // cache-based methods produce.
                    cpDat.repushLimitPerDay = "";
                    cpDat.repushTimeInMs = "";
                    return cpDat;

                } else {
                    throw new IOException("Fail to retrieve drag content, response = null");
                }
            } else {
                throw new IOException("Fail to retrieve drag content, connection response code = " + resCode);
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (null != connection) {
                connection.release();
            }
        }
    }


    /**
     * Returns drag content from the cache and refreshes that cache first when needed. With an
     * existing cache entry it asks cpp2.php for the current playlist status and compares it field
     * by field with the cached JSON. When they differ, when there is no cache entry, or when the
     * check fails, it fetches deviceDetailsApi2.php and stores each device through
     * Tools.insertCPList and Tools.parseDat. All three tails then read the cache with the same
     * checks and mapping, so a change to the mapping has to be made in each tail and in
     * getPushContent.
     */
    public static CyPhyDat getDragContent2(Context context, ScannedBeacon scannedBeacon) throws IOException {
        Long cpListId = -1L;
        try {
            cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
            // do nothing
        }
        // The default is true, so a missing cache entry, a failed status request, a 404 body or a
        // response with no usable device all lead to a refresh.
        boolean needToUpdate = true;
        // Set from the status response when it has a device; once set, it takes precedence over
        // the cached playlistCover when the media record is picked.
        String mediaId = null;
        // The status check runs only for an id above zero, so a record id of 0 goes straight to
        // the refresh.
        if (cpListId > 0) {
            // compare the cached playlist with the cloud to decide whether it has to be reloaded
            String url = cloudName[CyPhy.getCurrentDomain()] + "cms/api/cpp2.php",
                    ibeaconIds = scannedBeacon.bid,
                    action = "get";
            HashMap<String, String> params;
            CustomHttpURLConnection connection = null;
            try {
                params = new HashMap<>();
                params.put("ibeaconId", ibeaconIds);
                params.put("action", action);
                params.put("type", "android");
                // The status request carries the device MAC from Tools.getMacAddress along with
                // the type, mode and version parameters.
                params.put("user_mac", Tools.getMacAddress(context));
                params.put("mode", "1");
                // The battery is sent with a trailing comma, e.g. "87" becomes "87,".
                params.put("battery", scannedBeacon.battery + ",");
                params.put("sdk_version", "android_" + CyPhy.getVersion());
                // projectId is added only when a user record exists; any failure reading it leaves
                // the parameter out and the request still goes ahead.
                try {
                    params.put("projectId", CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0).getProjectId());
                } catch (Exception e) {

                }
                connection = new CustomHttpURLConnection(url, "GET", params);
                connection.establish();
                int resCode = connection.getResponseCode();
                if (200 == resCode) {
                    String response = connection.getResponse();
                    if (null != response && response.length() > 0 && !response.equals("")) {
                        // A body containing "code":"404" is treated as no data and leaves
                        // needToUpdate at its current value.
                        if (!response.contains("\"code\":\"404\"") && response.trim().length() > 0) {
                            // replaceAll takes regular expressions, hence the escaped brackets and
                            // braces. Empty url fields are dropped, and an empty area1 array
                            // becomes an empty object so it fits the object-typed area1 field.
                            DeviceDetailsObject mBeaconObject = new Gson().fromJson(response.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                            if (null != mBeaconObject && null != mBeaconObject.devices && mBeaconObject.devices.size() > 0) {
                                for (DeviceDetailsObject.Device device : mBeaconObject.devices) {
                                    // Devices without a slideshow, or without an ibeaconId, are
                                    // skipped and cannot change the flag.
                                    if (null == device || null == device.area1 || null == device.area1.slideshow || device.area1.slideshow.size() <= 0) {
                                        continue;
                                    }
                                    String bid = device.ibeaconId;
                                    if (null == bid || bid.length() <= 0) {
                                        continue;
                                    }
                                    String playlistId = device.area1.slideshow.get(0).playlistId;
                                    String playlistUpdateTime = device.area1.slideshow.get(0).playlistUpdatedTime;
                                    String breakTime = device.area1.slideshow.get(0).breakTime;
                                    String repushMins = device.repushMins;
                                    String rePushTimes = device.rePushTimes;
                                    String lastUpdate = device.lastUpdate;
                                    String ibRange = device.ibRange;
                                    // The media id comes from the first step of the first
                                    // slideshow, or from that step's first nested step when it has
                                    // nested steps. Each device processed overwrites it, so the
                                    // last usable device wins.
                                    mediaId = null == device.area1.slideshow.get(0).steps.get(0).steps ? device.area1.slideshow.get(0).steps.get(0).mediaId : device.area1.slideshow.get(0).steps.get(0).steps.get(0).mediaId;
                                    // ibeaconId can list several ids separated by commas, e.g.
                                    // "a,b" gives two passes of the loop below.
                                    String[] bids = bid.contains(",") ? bid.split(",") : new String[]{bid};
                                    if (null == bids || bids.length <= 0) {
                                        continue;
                                    }
                                    // break leaves only this loop over ids. A later device in the
                                    // response runs the comparison again and can set the flag back
                                    // to false, so the last device compared decides the outcome.
                                    for (String bidTmp : bids) {
                                        if (cpListId < 0) {
                                            needToUpdate = true;
                                            break;
                                        } else {
                                            // Each pass reads the record for the scanned beacon's
                                            // own lower-cased bid.
                                            CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
                                            String data = null != list ? list.getData() : null;
                                            if (null == data || data.trim().length() <= 0 || data.contains("\"area1\":[]")) {
                                                needToUpdate = true;
                                                break;
                                            } else {
                                                // The cached JSON is parsed to the same
                                                // NewBeaconData shape that the cache readers below
                                                // use.
                                                NewBeaconData cacheObject = new Gson().fromJson(data, NewBeaconData.class);
                                                if (null != cacheObject && null != cacheObject.area1 && null != cacheObject.area1.slideshow && cacheObject.area1.slideshow.size() > 0) {
                                                    String cacheDomain = cacheObject.domain;
                                                    String cacheLastUpdateTime = cacheObject.area1.slideshow.get(0).playlistUpdatedTime;
                                                    String cacheRepushMin = cacheObject.pushPeriod;
                                                    String cacheRepushTime = cacheObject.counter;
                                                    String cacheRange = cacheObject.ibRange;
                                                    String cacheUpdateTime = cacheObject.lastUpdate;
                                                    String cachePlaylistId = cacheObject.area1.slideshow.get(0).playlistId;
                                                    String cacheBreakTime = cacheObject.area1.slideshow.get(0).breakTime;
                                                    // The comparisons run in a fixed order: the cached
                                                    // domain must be "1", then lastUpdate, the playlist
                                                    // update time and the playlist id must equal the
                                                    // cloud values. The first mismatch asks for a
                                                    // refresh.
                                                    if (!cacheDomain.equals("1")) {
                                                        needToUpdate = true;
                                                        break;
                                                    } else {
                                                        if (!cacheUpdateTime.equals(lastUpdate)) {
                                                            needToUpdate = true;
                                                            break;
                                                        } else {
                                                            if (!cacheLastUpdateTime.equals(playlistUpdateTime)) {
                                                                needToUpdate = true;
                                                                break;
                                                            } else {
                                                                if (!cachePlaylistId.equals(playlistId)) {
                                                                    needToUpdate = true;
                                                                    break;
                                                                } else {
                                                                    // breakTime, the repush minutes, the repush count
                                                                    // and the range count as different only when both
                                                                    // sides are non-null, so a value missing on either
                                                                    // side never triggers a refresh by itself.
                                                                    if (null != cacheBreakTime && null != breakTime && !cacheBreakTime.equals(breakTime)) {
                                                                        needToUpdate = true;
                                                                        break;
                                                                    } else {
                                                                        if (null != cacheRepushMin && null != repushMins && !cacheRepushMin.equals(repushMins)) {
                                                                            needToUpdate = true;
                                                                            break;
                                                                        } else {
                                                                            if (null != cacheRepushTime && null != rePushTimes && !cacheRepushTime.equals(rePushTimes)) {
                                                                                needToUpdate = true;
                                                                                break;
                                                                            } else {
                                                                                if (null != cacheRange && null != ibRange && !cacheRange.equals(ibRange)) {
                                                                                    needToUpdate = true;
                                                                                    break;
                                                                                } else {
                                                                                    // Reached only when every comparison above passed
                                                                                    // for this id.
                                                                                    needToUpdate = false;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    needToUpdate = true;
                                                    break;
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
                // do nothing
            } finally {
                if (null != connection) {
                    connection.release();
                }
            }
        }
        // Refresh path. The detail request below always uses the first base URL, whatever the
        // current domain index is.
        if (needToUpdate) {
            String url = cloudName[0] + "cms/api/deviceDetailsApi2.php", action = "get", ibeaconIds = scannedBeacon.bid;
            CustomHttpURLConnection connection = null;
            DeviceDetailsObject returnObject = null;
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("ibeaconId", ibeaconIds);
                params.put("action", action);
                params.put("sdk_version", "android_" + CyPhy.getVersion());
                try {
                    params.put("projectId", CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0).getProjectId());
                } catch (Exception e) {

                }
                // The parameters are given both to the constructor and to addParams before the
                // connection is established.
                connection = new CustomHttpURLConnection(url, "GET", params);
                connection.addParams(params);
                connection.establish();
                int resCode = connection.getResponseCode();
                if (200 == resCode) {
                    String response = connection.getResponse();
                    // The same clean-up as the status response is applied so that both responses
                    // parse into DeviceDetailsObject alike. A non-200 status leaves returnObject
                    // null.
                    returnObject = new Gson().fromJson(response.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);

                }
            } catch (Exception e) {
                // do nothing
            } finally {
                if (null != connection) {
                    connection.release();
                }
            }
            // A parsed response updates the cache before the read below; a null response falls to
            // the else branch, which reads whatever cache already exists.
            if (null != returnObject) {
                if (null != returnObject.devices && returnObject.devices.size() > 0) {
                    for (DeviceDetailsObject.Device device : returnObject.devices) {
                        // Devices without area1 are skipped and write nothing to the cache.
                        if (null == device.area1) {
                            continue;
                        }
                        String bid = device.ibeaconId;
                        Gson gson = new Gson();
                        // The device is serialized back to JSON with empty url fields removed;
                        // this text becomes the cached playlist record.
                        String json = gson.toJson(device).replaceAll(",\"url\":\"\"", "");
                        if (null != bid && bid.length() > 0) {
                            // The same device JSON is stored once for each comma-separated id.
                            String[] bids = bid.split(",");
                            if (null != bids && bids.length > 0) {
                                for (String bidTmp : bids) {
                                    if (null != device.area1 && null != device.area1.slideshow && device.area1.slideshow.size() > 0) {
                                        // The record is keyed by the lower-cased id, matching the
                                        // lookups that lower-case bid.
                                        Tools.insertCPList(context, json, bidTmp.toLowerCase(Locale.US));
                                        // Tools.parseDat receives the first slideshow's steps and
                                        // event fields together with the device size, whether cpp
                                        // is non-null, and the domain.
                                        Tools.parseDat(context, device.area1.slideshow.get(0).steps, device.dragX, null != device.cpp, device.device, device.area1.slideshow.get(0).eventId, device.area1.slideshow.get(0).event, device.area1.slideshow.get(0).eventTime, device.area1.slideshow.get(0).eventType, device.area1.slideshow.get(0).eventGps, device.domain, device.area1.slideshow.get(0).deviceGps, device.area1.slideshow.get(0).breakTime);
                                    }
                                }
                            }
                        }
                    }
                }
                // The existence check is repeated because the insert above may have just created
                // the record.
                try {
                    cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
                } catch (Exception e) {
                    // do nothing
                }
                if (cpListId < 0) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " not exist in your project / content not found in cloud");
                }
                CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
                String data = null != list ? list.getData() : null;
                if (null == data || data.length() <= 0 || data.contains("\"area1\":[]")) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " playlist file invalid");
                }
                NewBeaconData mBeaconObject = new Gson().fromJson(data, NewBeaconData.class);
                if (null == mBeaconObject) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " playlist data not parsable");
                }
                // With no media id from the status response, the cached playlist must name a
                // cover.
                if (null == mediaId && (null == mBeaconObject.playlistCover || null == mBeaconObject.playlistCover.mediaId)) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " playlist cover not set");
                }
                CPMedia dat;
                // The media id from the status response wins. Without it, playlistCover must be
                // set, or IOException is thrown above.
                if (null != mediaId) {
                    dat = findDat(context, mBeaconObject.area1.slideshow.get(0).steps, mediaId, mBeaconObject.dragX, mBeaconObject.area1.slideshow.get(0).eventId);
                } else {
                    dat = findDat(context, mBeaconObject.area1.slideshow.get(0).steps, mBeaconObject.playlistCover.mediaId, mBeaconObject.dragX, mBeaconObject.area1.slideshow.get(0).eventId);
                }
                if (null == dat) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " playlist cover file not found");
                }
                String datData = dat.getData();
                LogMedia mCurrentObject = new Gson().fromJson(datData.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);

                if (null == mCurrentObject) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " media data not parsable");
                }
                // Built the same way as in getPushContent, except that no popup list is filled on
                // this path.
                CyPhyDat cpDat = new CyPhyDat();
                cpDat.physicalContent = scannedBeacon;

                DraggedMedia currentMedia = new DraggedMedia();
                currentMedia.setFilePath(Constants.PATH_DRAG + scannedBeacon.bid.toUpperCase(Locale.US) + ".playlist");
                currentMedia.mediaType = "Beacon";
                currentMedia.mediaDesc = mCurrentObject.getDesc();
                currentMedia.mediaEvent = mCurrentObject.getEvent();
                currentMedia.mediaEventId = mCurrentObject.getEventId();
                currentMedia.mediaEventType = mCurrentObject.getEventType();
                currentMedia.mediaEventGps = mCurrentObject.getEventGps();
                currentMedia.mediaDeviceGps = mCurrentObject.getDeviceGps();
                currentMedia.mediaGPSLat = mCurrentObject.getGPSLat();
                currentMedia.mediaGPSLong = mCurrentObject.getGPSLong();
                currentMedia.mediaDel = mCurrentObject.getDel();
                currentMedia.setHash(mCurrentObject.getHash());
                currentMedia.mediaInfoEmail = mCurrentObject.getInfoEmail();
                currentMedia.mediaInfoLink = mCurrentObject.getInfoLink();
                currentMedia.mediaInfoSMS = mCurrentObject.getInfoSMS();
                currentMedia.mediaLoc = mCurrentObject.getLoc();
                // getImgUrlPath lower-cases bid itself, so passing the upper- or lower-case bid
                // finds the same record.
                currentMedia.mediaPreviewImagePath = getImgUrlPath(context, dat.getDatId(), scannedBeacon.bid.toLowerCase(Locale.US));
                currentMedia.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, dat.getDatId(), scannedBeacon.bid.toLowerCase(Locale.US));
                currentMedia.mediaShMode = mCurrentObject.getShMode();
                currentMedia.mediaTag = mCurrentObject.getTag();
                currentMedia.mediaTelNo = mCurrentObject.getTelNo();
                currentMedia.mediaURL = Tools.parseUrl(context, mCurrentObject.getURL());
                currentMedia.mMediaId = mCurrentObject.getMediaId();
                currentMedia.mDevice = mCurrentObject.getDevice();
                currentMedia.mDatPath = dat.getDatId();
                currentMedia.mDestination = mCurrentObject.getDestination();
                currentMedia.mShareId = mCurrentObject.getShareId();
                currentMedia.mImageId = mCurrentObject.getImageId();
                currentMedia.mediaEventBreakTime = mCurrentObject.getBreakTime();
                currentMedia.action = mCurrentObject.getDragAction();
                currentMedia.actionTime = mCurrentObject.getDragActionAfterSec();
                cpDat.mediaContent = currentMedia;
                cpDat.range = mBeaconObject.ibRange;
                cpDat.repushLimitPerDay = String.valueOf(null != mBeaconObject.counter && mBeaconObject.counter.length() > 0 ? Integer.parseInt(mBeaconObject.counter) : 99999);
                // The result is a double, so the text ends in ".0": "1.5" minutes gives "90000.0",
                // and a missing value gives "120000.0" because the int default is widened to
                // double in the ternary.
                cpDat.repushTimeInMs = String.valueOf(null != mBeaconObject.pushPeriod && mBeaconObject.pushPeriod.length() > 0 ? Double.parseDouble(mBeaconObject.pushPeriod) * 60 * 1000 : 120000);
                return cpDat;
            } else {
                try {
                    cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
                } catch (Exception e) {
                    // do nothing
                }
                if (cpListId < 0) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " not exist in your project / content not found in cloud");
                }
                CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
                String data = null != list ? list.getData() : null;
                if (null == data || data.length() <= 0 || data.contains("\"area1\":[]")) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " playlist file invalid");
                }
                NewBeaconData mBeaconObject = new Gson().fromJson(data, NewBeaconData.class);
                if (null == mBeaconObject) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " playlist data not parsable");
                }
                if (null == mediaId && (null == mBeaconObject.playlistCover || null == mBeaconObject.playlistCover.mediaId)) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " playlist cover not set");
                }
                CPMedia dat;
                if (null != mediaId) {
                    dat = findDat(context, mBeaconObject.area1.slideshow.get(0).steps, mediaId, mBeaconObject.dragX, mBeaconObject.area1.slideshow.get(0).eventId);
                } else {
                    dat = findDat(context, mBeaconObject.area1.slideshow.get(0).steps, mBeaconObject.playlistCover.mediaId, mBeaconObject.dragX, mBeaconObject.area1.slideshow.get(0).eventId);
                }
                if (null == dat) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " playlist cover file not found");
                }
                String datData = dat.getData();
                LogMedia mCurrentObject = new Gson().fromJson(datData.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);

                if (null == mCurrentObject) {
                    throw new IOException("Beacon#" + scannedBeacon.bid + " media data not parsable");
                }
                CyPhyDat cpDat = new CyPhyDat();
                cpDat.physicalContent = scannedBeacon;

                DraggedMedia currentMedia = new DraggedMedia();
                currentMedia.setFilePath(Constants.PATH_DRAG + scannedBeacon.bid.toUpperCase(Locale.US) + ".playlist");
                currentMedia.mediaType = "Beacon";
                currentMedia.mediaDesc = mCurrentObject.getDesc();
                currentMedia.mediaEvent = mCurrentObject.getEvent();
                currentMedia.mediaEventId = mCurrentObject.getEventId();
                currentMedia.mediaEventType = mCurrentObject.getEventType();
                currentMedia.mediaEventGps = mCurrentObject.getEventGps();
                currentMedia.mediaDeviceGps = mCurrentObject.getDeviceGps();
                currentMedia.mediaGPSLat = mCurrentObject.getGPSLat();
                currentMedia.mediaGPSLong = mCurrentObject.getGPSLong();
                currentMedia.mediaDel = mCurrentObject.getDel();
                currentMedia.setHash(mCurrentObject.getHash());
                currentMedia.mediaInfoEmail = mCurrentObject.getInfoEmail();
                currentMedia.mediaInfoLink = mCurrentObject.getInfoLink();
                currentMedia.mediaInfoSMS = mCurrentObject.getInfoSMS();
                currentMedia.mediaLoc = mCurrentObject.getLoc();
                currentMedia.mediaPreviewImagePath = getImgUrlPath(context, dat.getDatId(), scannedBeacon.bid.toLowerCase(Locale.US));
                currentMedia.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, dat.getDatId(), scannedBeacon.bid.toLowerCase(Locale.US));
                currentMedia.mediaShMode = mCurrentObject.getShMode();
                currentMedia.mediaTag = mCurrentObject.getTag();
                currentMedia.mediaTelNo = mCurrentObject.getTelNo();
                currentMedia.mediaURL = Tools.parseUrl(context, mCurrentObject.getURL());
                currentMedia.mMediaId = mCurrentObject.getMediaId();
                currentMedia.mDevice = mCurrentObject.getDevice();
                currentMedia.mDatPath = dat.getDatId();
                currentMedia.mDestination = mCurrentObject.getDestination();
                currentMedia.mShareId = mCurrentObject.getShareId();
                currentMedia.mImageId = mCurrentObject.getImageId();
                currentMedia.mediaEventBreakTime = mCurrentObject.getBreakTime();
                currentMedia.action = mCurrentObject.getDragAction();
                currentMedia.actionTime = mCurrentObject.getDragActionAfterSec();
                cpDat.mediaContent = currentMedia;
                cpDat.range = mBeaconObject.ibRange;
                cpDat.repushLimitPerDay = String.valueOf(null != mBeaconObject.counter && mBeaconObject.counter.length() > 0 ? Integer.parseInt(mBeaconObject.counter) : 99999);
                cpDat.repushTimeInMs = String.valueOf(null != mBeaconObject.pushPeriod && mBeaconObject.pushPeriod.length() > 0 ? Double.parseDouble(mBeaconObject.pushPeriod) * 60 * 1000 : 120000);
                return cpDat;
            }
        } else {
            // The cache matched the cloud, so it is read without any refresh; mediaId, when set,
            // still comes from the status response.
            try {
                cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
            } catch (Exception e) {
                // do nothing
            }
            if (cpListId < 0) {
                throw new IOException("Beacon#" + scannedBeacon.bid + " not exist in your project / content not found in cloud");
            }
            CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, scannedBeacon.bid.toLowerCase(Locale.US));
            String data = null != list ? list.getData() : null;
            if (null == data || data.length() <= 0 || data.contains("\"area1\":[]")) {
                throw new IOException("Beacon#" + scannedBeacon.bid + " playlist file invalid");
            }
            NewBeaconData mBeaconObject = new Gson().fromJson(data, NewBeaconData.class);
            if (null == mBeaconObject) {
                throw new IOException("Beacon#" + scannedBeacon.bid + " playlist data not parsable");
            }
            if (null == mediaId && (null == mBeaconObject.playlistCover || null == mBeaconObject.playlistCover.mediaId)) {
                throw new IOException("Beacon#" + scannedBeacon.bid + " playlist cover not set");
            }
            CPMedia dat;
            if (null != mediaId) {
                dat = findDat(context, mBeaconObject.area1.slideshow.get(0).steps, mediaId, mBeaconObject.dragX, mBeaconObject.area1.slideshow.get(0).eventId);
            } else {
                dat = findDat(context, mBeaconObject.area1.slideshow.get(0).steps, mBeaconObject.playlistCover.mediaId, mBeaconObject.dragX, mBeaconObject.area1.slideshow.get(0).eventId);
            }
            if (null == dat) {
                throw new IOException("Beacon#" + scannedBeacon.bid + " playlist cover file not found");
            }
            String datData = dat.getData();
            LogMedia mCurrentObject = new Gson().fromJson(datData.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);

            if (null == mCurrentObject) {
                throw new IOException("Beacon#" + scannedBeacon.bid + " media data not parsable");
            }
            CyPhyDat cpDat = new CyPhyDat();
            cpDat.physicalContent = scannedBeacon;

            DraggedMedia currentMedia = new DraggedMedia();
            currentMedia.setFilePath(Constants.PATH_DRAG + scannedBeacon.bid.toUpperCase(Locale.US) + ".playlist");
            currentMedia.mediaType = "Beacon";
            currentMedia.mediaDel = mCurrentObject.getDel();
            currentMedia.mediaDesc = mCurrentObject.getDesc();
            currentMedia.mediaEvent = mCurrentObject.getEvent();
            currentMedia.mediaEventBreakTime = mCurrentObject.getBreakTime();
            currentMedia.mediaEventId = mCurrentObject.getEventId();
            currentMedia.mediaEventType = mCurrentObject.getEventType();
            currentMedia.mediaEventGps = mCurrentObject.getEventGps();
            currentMedia.mediaDeviceGps = mCurrentObject.getDeviceGps();
            currentMedia.mediaGPSLat = mCurrentObject.getGPSLat();
            currentMedia.mediaGPSLong = mCurrentObject.getGPSLong();
            currentMedia.setHash(mCurrentObject.getHash());
            currentMedia.mediaInfoEmail = mCurrentObject.getInfoEmail();
            currentMedia.mediaInfoLink = mCurrentObject.getInfoLink();
            currentMedia.mediaInfoSMS = mCurrentObject.getInfoSMS();
            currentMedia.mediaLoc = mCurrentObject.getLoc();
            currentMedia.mediaPreviewImagePath = getImgUrlPath(context, dat.getDatId(), scannedBeacon.bid.toLowerCase(Locale.US));
            currentMedia.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, dat.getDatId(), scannedBeacon.bid.toLowerCase(Locale.US));
            currentMedia.mediaShMode = mCurrentObject.getShMode();
            currentMedia.mediaTag = mCurrentObject.getTag();
            currentMedia.mediaTelNo = mCurrentObject.getTelNo();
            currentMedia.mediaURL = Tools.parseUrl(context, mCurrentObject.getURL());
            currentMedia.mMediaId = mCurrentObject.getMediaId();
            currentMedia.mDevice = mCurrentObject.getDevice();
            currentMedia.mDatPath = dat.getDatId();
            currentMedia.mDestination = mCurrentObject.getDestination();
            currentMedia.mShareId = mCurrentObject.getShareId();
            currentMedia.mImageId = mCurrentObject.getImageId();
            currentMedia.action = mCurrentObject.getDragAction();
            currentMedia.actionTime = mCurrentObject.getDragActionAfterSec();
            cpDat.mediaContent = currentMedia;
            cpDat.range = mBeaconObject.ibRange;
            // The counter default and the minute-to-millisecond conversion match the refresh tail,
            // e.g. counter "" gives "99999" and pushPeriod "2" gives "120000.0".
            cpDat.repushLimitPerDay = String.valueOf(null != mBeaconObject.counter && mBeaconObject.counter.length() > 0 ? Integer.parseInt(mBeaconObject.counter) : 99999);
            cpDat.repushTimeInMs = String.valueOf(null != mBeaconObject.pushPeriod && mBeaconObject.pushPeriod.length() > 0 ? Double.parseDouble(mBeaconObject.pushPeriod) * 60 * 1000 : 120000);
            return cpDat;
        }
    }


    /**
     * Finds the step whose imgId equals the second "_" part of the file name (the image id of
     * eventId_imgId_size), and returns prefix + drag. "7_42_361" matches "42". Only the first nested step of a step is
     * checked. A failed cache read, empty data or an empty area1 array returns "". A parse failure
     * or a null imgId throws.
     */
    private static String getImgUrlPath(Context context, String imgFileName, String bid) {
        String data = "";
        try {
            CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, bid.toLowerCase(Locale.US));
            data = null != list ? list.getData() : "";
        } catch (Exception e) {
            return "";
        }
        if (null != data && data.length() > 0 && !data.contains("\"area1\":[]")) {
            NewBeaconData mCurrentObject = new Gson().fromJson(data, NewBeaconData.class);
            String imgId = imgFileName;
            if (imgFileName.contains("_")) {
                imgId = imgFileName.split("_")[1];
            }
            // The loop walks the first slideshow only. A null area1 or an empty slideshow list
            // throws instead of returning "".
            for (int i = 0; i < mCurrentObject.area1.slideshow.get(0).steps.size(); i++) {
                if (null != mCurrentObject.area1.slideshow.get(0).steps.get(i).steps) {
                    if (mCurrentObject.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(imgId)) {
                        return mCurrentObject.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix + mCurrentObject.area1.slideshow.get(0).steps.get(i).steps.get(0).drag;
                    }
                } else {
                    if (mCurrentObject.area1.slideshow.get(0).steps.get(i).imgId.equals(imgId)) {
                        return mCurrentObject.area1.slideshow.get(0).steps.get(i).prefix + mCurrentObject.area1.slideshow.get(0).steps.get(i).drag;
                    }
                }
            }
            return "";
        } else {
            return "";
        }
    }

    /**
     * Same lookup as getImgUrlPath, but it returns prefix plus img instead of prefix plus drag;
     * the two methods have to keep the same matching rules so that the small and large previews
     * come from one step.
     */
    private static String getLargeImgUrlPath(Context context, String imgFileName, String bid) {
        String data = "";
        try {
            CPList list = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, bid.toLowerCase(Locale.US));
            data = null != list ? list.getData() : "";
        } catch (Exception e) {
            return "";
        }
        if (null != data && data.length() > 0 && !data.contains("\"area1\":[]")) {
            NewBeaconData mCurrentObject = new Gson().fromJson(data, NewBeaconData.class);
            String imgId = imgFileName;
            if (imgFileName.contains("_")) {
                // For an id such as "7_42_361" the image id is "42"; a name without "_" is used
                // whole.
                imgId = imgFileName.split("_")[1];
            }
            for (int i = 0; i < mCurrentObject.area1.slideshow.get(0).steps.size(); i++) {
                if (null != mCurrentObject.area1.slideshow.get(0).steps.get(i).steps) {
                    // Only the first nested step is compared, and a null imgId on a compared step
                    // throws NullPointerException.
                    if (mCurrentObject.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(imgId)) {
                        return mCurrentObject.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix + mCurrentObject.area1.slideshow.get(0).steps.get(i).steps.get(0).img;
                    }
                } else {
                    if (mCurrentObject.area1.slideshow.get(0).steps.get(i).imgId.equals(imgId)) {
                        return mCurrentObject.area1.slideshow.get(0).steps.get(i).prefix + mCurrentObject.area1.slideshow.get(0).steps.get(i).img;
                    }
                }
            }
            return "";
        } else {
            return "";
        }
    }

    /**
     * Finds the cached media record for mediaId among the steps. A step with a non-empty nested
     * list is matched only through its first nested step, and other steps through their own
     * mediaId. Returns null when nothing matches; a null mediaId throws NullPointerException.
     */
    public static CPMedia findDat(Context context, List<NewBeaconData.Step> steps, String mediaId, String dragX, String eventId) {
        // A missing or empty dragX falls back to "361".
        String size = null == dragX || dragX.length() <= 0 ? "361" : dragX;
        for (int i = 0; i < steps.size(); i++) {
            if (null != steps.get(i).steps && steps.get(i).steps.size() > 0) {
                if (mediaId.equals(steps.get(i).steps.get(0).mediaId)) {
                    try {
                        // The record key is eventId_imgId_size, e.g. eventId "7", imgId "42" and
                        // no dragX give "7_42_361".
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, eventId + "_" + steps.get(i).steps.get(0).imgId + "_" + size);
                    } catch (Exception e) {

                    }
                }
            } else if (mediaId.equals(steps.get(i).mediaId)) {
                try {
                    return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, eventId + "_" + steps.get(i).imgId + "_" + size);
                } catch (Exception e) {

                }
            }
        }
        return null;
    }

    /**
     * Same step matching as the five-argument findDat, but the key has no event id prefix, e.g.
     * imgId "42" and dragX "500" give "42_500".
     */
    public static CPMedia findDat(String projectId, Context context, List<NewBeaconData.Step> steps, String mediaId, String dragX) {
        String size = null == dragX || dragX.length() <= 0 ? "361" : dragX;
        for (int i = 0; i < steps.size(); i++) {
            if (null != steps.get(i).steps && steps.get(i).steps.size() > 0) {
                if (mediaId.equals(steps.get(i).steps.get(0).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, steps.get(i).steps.get(0).imgId + "_" + size);
                    } catch (Exception e) {

                    }
                }
            } else if (mediaId.equals(steps.get(i).mediaId)) {
                try {
                    return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, steps.get(i).imgId + "_" + size);
                } catch (Exception e) {

                }
            }
        }
        return null;
    }

    /**
     * Uses the same step matching as findDat and returns a path under Constants.PATH_DRAG instead
     * of a record, e.g. imgId "42" with no dragX gives PATH_DRAG + "42_361.dat". Returns "" when
     * no step matches.
     */
    public static String findFilePath(List<NewBeaconData.Step> steps, String mediaId, String dragX) {
        String size = null == dragX || dragX.length() <= 0 ? "361" : dragX;
        for (int i = 0; i < steps.size(); i++) {
            if (null != steps.get(i).steps && steps.get(i).steps.size() > 0) {
                if (mediaId.equals(steps.get(i).steps.get(0).mediaId)) {
                    return Constants.PATH_DRAG + steps.get(i).steps.get(0).imgId + "_" + size + ".dat";
                }
            } else if (mediaId.equals(steps.get(i).mediaId)) {
                return Constants.PATH_DRAG + steps.get(i).imgId + "_" + size + ".dat";
            }
        }
        return "";

    }

    /**
     * Same matching as findFilePath, but the path is built from the storage state and projectId
     * instead of Constants.PATH_DRAG.
     */
    public static String findFilePath(String projectId, List<NewBeaconData.Step> steps, String mediaId, String dragX) {
        // external storage when mounted, otherwise the root path
        String basePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.pelvinor.sdk/"
                : "/com.pelvinor.sdk/";
        // Files sit in a drag folder under the base path, one folder per projectId, e.g. projectId
        // "P1" gives a folder ending in "/drag/P1/".
        String loadingPath = basePath + "/drag/" + projectId + "/";
        String size = null == dragX || dragX.length() <= 0 ? "361" : dragX;
        for (int i = 0; i < steps.size(); i++) {
            if (null != steps.get(i).steps && steps.get(i).steps.size() > 0) {
                if (mediaId.equals(steps.get(i).steps.get(0).mediaId)) {
                    return loadingPath + steps.get(i).steps.get(0).imgId + "_" + size + ".dat";
                }
            } else if (mediaId.equals(steps.get(i).mediaId)) {
                return loadingPath + steps.get(i).imgId + "_" + size + ".dat";
            }
        }
        return "";
    }

    /**
     * Gson writes the instance fields as JSON; the static cloudName array is left out because Gson
     * skips static fields by default.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


}
