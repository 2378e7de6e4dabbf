/*
 * Holds one scanned Eddystone beacon's identifiers and signal readings, plus static helpers that
 * turn a beacon id into displayable content. Content comes from three sources. getPushContent
 * reads only the locally stored playlist. getDragContent2 compares the stored playlist with the
 * cloud, refreshes the local store when needed, then reads it back. getDragContent builds the
 * result straight from one cloud response. Each returns a CyPhyDat wrapping a DraggedMedia. The
 * two stored paths share one chain: find the playlist by lowercase beacon id, parse it with Gson,
 * pick the cover step, then load that step's media record through findDat. The static cloudName
 * array is shared by all callers and can be changed at runtime by setDomainDynamic.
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
import com.pelvinor.sdk.service.CyPhyEddystoneUID;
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

public class ScannedEddystone {
    /**
     * Base addresses for the cloud API, indexed by CyPhy.getCurrentDomain() when request URLs are
     * built, so that index must stay within 0..2. The array is static and mutable: a change made
     * through setDomainDynamic affects every later request in the process, including the refresh
     * request in getDragContent2, which always uses entry 0.
     */
    private static String[] cloudName = {"https://cloud.vendor.example/", "https://staging-cloud.vendor.example/",
            "https://cloud.partner.example/"};
    /**
     * Starts as an empty string; no method in this class assigns it afterwards.
     */
    public String type = "";
    /**
     * Full beacon id whose parts are separated by "_". equals and hashCode use only this field, so
     * two instances match exactly when their id text matches, letter case included.
     */
    public String id;
    public String namespaceId;
    public String instanceId;
    /**
     * rssi, battery and distance are kept as text, so toString's Gson output shows them as JSON
     * strings.
     */
    public String rssi;
    public String battery;
    public String distance;

    /**
     * Builds an instance from a live scan and keeps the encrypted id in its original case; the two
     * string constructors uppercase it. The id needs at least three "_"-separated parts, or the
     * split indexing throws ArrayIndexOutOfBoundsException. Example: "ab12_cd_ef" gives
     * namespaceId "AB12" and instanceId "CDEF", the second and third parts joined.
     */
    public ScannedEddystone(CyPhyEddystoneUID beacon) {
        id = beacon.getEncryptedId();
        namespaceId = id.split("_")[0].toUpperCase(Locale.US);
        instanceId = id.split("_")[1].toUpperCase(Locale.US) + id.split("_")[2].toUpperCase(Locale.US);
        rssi = String.valueOf(beacon.mRssi);
        battery = String.valueOf(beacon.mBattery);
        // Distance is whatever Utility.calculateDistance returns for the fixed -66 first argument,
        // the rssi as a double and 0, stored as its String.valueOf text.
        distance = String.valueOf(Utility.calculateDistance(-66, beacon.mRssi * 1.0, 0));
    }

    /**
     * Parses the id the same way as the scan constructor but stores it uppercased. rssi must parse
     * as a number: a non-numeric value makes Double.parseDouble throw NumberFormatException, and a
     * null rssi throws as well.
     */
    public ScannedEddystone(String id, String rssi, String battery) {
        this.id = id.toUpperCase(Locale.US);
        this.namespaceId = id.split("_")[0].toUpperCase(Locale.US);
        this.instanceId = id.split("_")[1].toUpperCase(Locale.US) + id.split("_")[2].toUpperCase(Locale.US);
        this.rssi = rssi;
        this.battery = battery;
        this.distance = String.valueOf(Utility.calculateDistance(-66, Double.parseDouble(rssi) * 1.0, 0));
    }

    /**
     * Takes the distance as given instead of computing it, so here rssi is stored without any
     * numeric check.
     */
    public ScannedEddystone(String id, String rssi, String battery, String distance) {
        this.id = id.toUpperCase(Locale.US);
        this.namespaceId = id.split("_")[0].toUpperCase(Locale.US);
        this.instanceId = id.split("_")[1].toUpperCase(Locale.US) + id.split("_")[2].toUpperCase(Locale.US);
        this.rssi = rssi;
        this.battery = battery;
        this.distance = distance;
    }

    /**
     * Overwrites only cloudName[0], and only when projId equals the fixed literal compared here;
     * any other or null projId leaves the array unchanged. The new base is used by later requests
     * when the current domain index is 0, and always by the refresh request in getDragContent2.
     */
    public static void setDomainDynamic(String projId, String domainInput){
        if (projId != null && projId.equals("a@12345678")){
            cloudName[0] = domainInput;
        }
    }

    /**
     * Compares the id only, case-sensitively, so differences in rssi, battery or distance are
     * ignored. An instance from the scan constructor keeps the original case while the string
     * constructors uppercase it, so ids built the two ways can differ in case.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof ScannedEddystone) {
            return id.equals(((ScannedEddystone) other).id);
        } else {
            return false;
        }
    }

    /**
     * Hashes the id alone, consistent with equals, so hashed collections hold one entry per beacon
     * id.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Clears every record held by the detector instance obtained under the "CyPhySDK" name; no
     * field of this class is touched.
     */
    public static void updateBeaconContent(){
        CPMultiBeaconDetector.getInstance("CyPhySDK").removeAllRecords();
    }

    /**
     * The base address comes from cloudName at the current domain index, so it follows a
     * setDomainDynamic change whenever that index is 0. The project id is read from
     * CyPhy.mProjectId at call time.
     */
    public static String getPushPopupLink(@NonNull ScannedEddystone eddystone){
        // The id is appended as stored, so its case matches the constructor that built eddystone.
        return new StringBuilder(String.valueOf(cloudName[CyPhy.getCurrentDomain()])).append("cms/api/redirect/ibeacon-ad.php?eddystone=").append(eddystone.id).append("&projectId=").append(CyPhy.mProjectId).toString();
    }

    /**
     * Works from the local store only, with no network call. Each failed check throws an
     * IOException whose message names the beacon id and the stage that failed. Runtime exceptions,
     * such as a playlist without area1 or with an empty slideshow list, are not converted and
     * reach the caller as they are.
     */
    public static CyPhyDat getPushContent(Context context, ScannedEddystone eddystone) throws IOException {
        // Starts at -1, so a lookup that throws leaves a negative value and the next check reports
        // the beacon as missing.
        Long cpListId = -1L;
        try {
            cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context,eddystone.id.toLowerCase(Locale.US));
        } catch (Exception e) {
        }
        // Only negative ids are rejected here; an id of 0 passes on to the record read.
        if (cpListId < 0){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" not exist in your project / content not found in cloud").toString());
        }
        CPList record = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context,eddystone.id.toLowerCase(Locale.US));
        String beaconCPPplaylist = record != null ? record.getData() : null;

        // A playlist whose area1 is the empty array text is treated as having no content and is
        // rejected before any parsing.
        if (beaconCPPplaylist == null || beaconCPPplaylist.length()<=0 || beaconCPPplaylist.contains("\"area1\":[]")){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" playlist file invalid").toString());
        }
        Gson mGson = new Gson();
        NewBeaconData playListObject = mGson.fromJson(beaconCPPplaylist, NewBeaconData.class);
        if (playListObject == null ){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" playlist data not parsable").toString());
        }
        // The cover's mediaId is the key findDat uses to pick the step whose media record becomes
        // this content.
        if ( playListObject.playlistCover== null || playListObject.playlistCover.mediaId==null){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" playlist cover not set").toString());
        }

        // Only the first slideshow of area1 is searched, and its eventId becomes the prefix of the
        // media record key, for example "E1_77_361".
        CPMedia mediaCoverDatRow = findDat(context, playListObject.area1.slideshow.get(0).steps, playListObject.playlistCover.mediaId, playListObject.dragX, playListObject.area1.slideshow.get(0).eventId);
        if (mediaCoverDatRow == null){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" playlist cover file not found").toString());
        }

        String mediaCoverDat = mediaCoverDatRow.getData();

        // An empty url string is turned into an empty JSON object before parsing, so
        // "\"url\":\"\"" becomes "\"url\":{}" and LogMedia always sees an object shape for url.
        String mediaDatDataStr = mediaCoverDat.replace("\"url\":\"\"",  "\"url\":{}");
        LogMedia mediaData = mGson.fromJson(mediaDatDataStr, LogMedia.class);
        if (mediaData == null ){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" media data not parsable").toString());
        }
        CyPhyDat tmpCyPhyDat = new CyPhyDat();
        tmpCyPhyDat.physicalContent_es=eddystone;
        DraggedMedia tmpDraggedMedia= new DraggedMedia();
        // The file path is PATH_DRAG, then the uppercased id, then ".playlist"; for example id
        // "ab_cd_ef" gives PATH_DRAG + "AB_CD_EF.playlist".
        tmpDraggedMedia.setFilePath(new StringBuilder(Constants.PATH_DRAG).append(eddystone.id.toUpperCase(Locale.US)).append(".playlist").toString());
        tmpDraggedMedia.mediaType= "Beacon";
        tmpDraggedMedia.mediaDel= mediaData.getDel();
        tmpDraggedMedia.mediaDesc= mediaData.getDesc();
        tmpDraggedMedia.mediaEvent= mediaData.getEvent();
        tmpDraggedMedia.mediaEventBreakTime= mediaData.getBreakTime();
        tmpDraggedMedia.mediaEventId= mediaData.getEventId();
        tmpDraggedMedia.mediaEventType= mediaData.getEventType();
        tmpDraggedMedia.mediaEventGps= mediaData.getEventGps();
        tmpDraggedMedia.mediaDeviceGps= mediaData.getDeviceGps();
        tmpDraggedMedia.mediaGPSLat= mediaData.getGPSLat();
        tmpDraggedMedia.mediaGPSLong= mediaData.getGPSLong();
        tmpDraggedMedia.setHash(mediaData.getHash());
        tmpDraggedMedia.mediaInfoEmail= mediaData.getInfoEmail();
        tmpDraggedMedia.mediaInfoLink= mediaData.getInfoLink();
        tmpDraggedMedia.mediaInfoSMS= mediaData.getInfoSMS();
        tmpDraggedMedia.mediaLoc= mediaData.getLoc();
        // Both preview paths are read from the stored playlist again, matched by the image id
        // inside the media record's id. Each falls back to "" when no step matches.
        tmpDraggedMedia.mediaPreviewImagePath= getImgUrlPath(context, mediaCoverDatRow.getDatId(), eddystone.id);
        tmpDraggedMedia.mediaPreviewLargeImagePath= getLargeImgUrlPath(context, mediaCoverDatRow.getDatId(), eddystone.id);
        tmpDraggedMedia.mediaShMode= mediaData.getShMode();
        tmpDraggedMedia.mediaTag= mediaData.getTag();
        tmpDraggedMedia.mediaTelNo= mediaData.getTelNo();
        tmpDraggedMedia.mediaURL = Tools.parseUrl(context, mediaData.getURL());
        tmpDraggedMedia.mMediaId= mediaData.getMediaId();
        tmpDraggedMedia.mDevice= mediaData.getDevice();
        tmpDraggedMedia.mDatPath= mediaCoverDatRow.getDatId();
        tmpDraggedMedia.mDestination= mediaData.getDestination();
        tmpDraggedMedia.mShareId= mediaData.getShareId();
        tmpDraggedMedia.mImageId= mediaData.getImageId();
        tmpDraggedMedia.mediaEventBreakTime= mediaData.getBreakTime();

        // The popup list is always created, so it is empty rather than null when the playlist has
        // no messages. Each message becomes a Popup inner instance bound to tmpDraggedMedia.
        tmpDraggedMedia.mediaPopupArray = new ArrayList<DraggedMedia.Popup>();
        if (playListObject.message != null && playListObject.message.size()>0){
            for (NewBeaconData.Message ms : playListObject.message){
                DraggedMedia.Popup popUpObject = tmpDraggedMedia.new Popup();
                popUpObject.period = ms.period;
                popUpObject.type = ms.type;
                popUpObject.url = ms.url;
                tmpDraggedMedia.mediaPopupArray.add(popUpObject);
            }
        }
        tmpDraggedMedia.action= mediaData.getDragAction();
        tmpDraggedMedia.actionTime= mediaData.getDragActionAfterSec();

        tmpCyPhyDat.mediaContent=tmpDraggedMedia;
        tmpCyPhyDat.range= playListObject.ibRange;
        // counter is parsed as an int, so "5" gives "5". A missing or empty counter gives "99999",
        // and non-numeric text throws NumberFormatException.
        tmpCyPhyDat.repushLimitPerDay= String.valueOf(((playListObject.counter!= null && playListObject.counter.length()>0)?Integer.parseInt(playListObject.counter) : 99999));
        // Treats pushPeriod as minutes and converts it to milliseconds, cutting to whole seconds
        // before the 1000 multiply. "2.5" gives (long)(60*2.5)=150, then 150000, stored as
        // "150000"; "0.01" gives (long)0.6=0, stored as "0". A missing or empty value gives
        // "120000".
        tmpCyPhyDat.repushTimeInMs= String.valueOf(((playListObject.pushPeriod!= null && playListObject.pushPeriod.length()>0)?(long)(60*Double.parseDouble(playListObject.pushPeriod)) * 1000L : 120000L));
        return tmpCyPhyDat;
    }
//find the cover media's .dat file path under the drag folder
    public static String findFilePath( List<NewBeaconData.Step> steps, String coverId, String dragXValue){
        // Stays "" when no step matches the cover id.
        String filepath = "";
        // A null or empty dragX is replaced by "361" before it is used in the path.
        if (dragXValue!= null && dragXValue.length()>0){

        }else{
            dragXValue = "361";
        }
        // For a step with nested steps, only its first nested step is compared; otherwise the
        // step's own mediaId is used, and the first match ends the loop. Example: coverId "m7" on
        // a step with imgId "77" and no dragX gives PATH_DRAG + "77_361.dat".
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).steps != null && steps.get(i).steps.size() > 0) {
                if (coverId.equals(steps.get(i).steps.get(0).mediaId)) {
                    filepath = new StringBuilder(Constants.PATH_DRAG).append(steps.get(i).steps.get(0).imgId).append("_").append(dragXValue).append(".dat").toString();
                    break;
                }
            }else{
                if (coverId.equals(steps.get(i).mediaId)) {
                    filepath = new StringBuilder(Constants.PATH_DRAG).append(steps.get(i).imgId).append("_").append(dragXValue).append(".dat").toString();
                    break;
                }
            }
        }
        return filepath;
    }

    /**
     * Walks the steps the same way as findFilePath but returns a stored CPMedia row keyed
     * eventId_imgId_dragX. Example: eventId "E1", imgId "77" and an empty dragX give the key
     * "E1_77_361"; a null eventId puts the text "null" at the front. steps and coverId must not be
     * null.
     */
    public static CPMedia findDat(Context context, List<NewBeaconData.Step> steps, String coverId, String dragXValue, String eventId){
        // Empty or null dragX falls back to "361", the same default findFilePath uses, so both
        // build the same size suffix.
        if (dragXValue!= null && dragXValue.length()>0){

        }else{
            dragXValue = "361";
        }
        // A lookup that throws is swallowed and the loop moves on to later steps. A lookup that
        // returns, even with null, ends the search at once. Null is returned when nothing matches
        // or every matching lookup threw.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).steps != null && steps.get(i).steps.size() > 0) {
                if (coverId.equals(steps.get(i).steps.get(0).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, new StringBuilder().append(eventId).append("_").append(steps.get(i).steps.get(0).imgId).append("_").append(dragXValue).toString());
                    } catch (Exception e) {

                    }
                }
            }else{
                if (coverId.equals(steps.get(i).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, new StringBuilder().append(eventId).append("_").append(steps.get(i).imgId).append("_").append(dragXValue).toString());
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

//find the cover media's .dat file path under the project's drag folder
    public static String findFilePath(String beaconId, List<NewBeaconData.Step> steps, String coverId, String dragXValue){
        // tempPath stays empty, so rootPath starts directly with basePath.
        String tempPath = "";
        String filepath = "";
        // external storage when mounted, otherwise a root-relative folder
        String basePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/com.pelvinor.sdk/").toString()
                : "/com.pelvinor.sdk/";
        // basePath already ends in "/", so the result looks like
        // "<external>/com.pelvinor.sdk//drag/B1/77_361.dat".
        String rootPath = new StringBuilder(tempPath).append(basePath).append("/drag/").append(beaconId).append("/").toString();
        // Same "361" default as the other lookups, so the file name matches the size part of the
        // media record keys.
        if (dragXValue!= null && dragXValue.length()>0){

        }else{
            dragXValue = "361";
        }
        // The matching rule is the same as in the two-argument findFilePath, including the
        // first-nested-step rule; only the folder prefix differs.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).steps != null && steps.get(i).steps.size() > 0) {
                if (coverId.equals(steps.get(i).steps.get(0).mediaId)) {
                    filepath = new StringBuilder(rootPath).append(steps.get(i).steps.get(0).imgId).append("_").append(dragXValue).append(".dat").toString();
                    break;
                }
            }else{
                if (coverId.equals(steps.get(i).mediaId)) {
                    filepath = new StringBuilder(rootPath).append(steps.get(i).imgId).append("_").append(dragXValue).append(".dat").toString();
                    break;
                }
            }
        }
        return filepath;
    }
//find the cover media record by image id and drag width, without the event id prefix
    public static CPMedia findDat(String beaconId, Context context, List<NewBeaconData.Step> steps, String coverId, String dragXValue){
        // The size default and the first-nested-step matching mirror the other findDat, but the
        // key here is just imgId_dragX, for example "77_361", with no event or beacon prefix.
        if (dragXValue!= null && dragXValue.length()>0){

        }else{
            dragXValue = "361";
        }
        // Exceptions from a lookup are swallowed and the loop continues; null is returned if no
        // lookup succeeds.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).steps != null && steps.get(i).steps.size() > 0) {
                if (coverId.equals(steps.get(i).steps.get(0).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, new StringBuilder().append(steps.get(i).steps.get(0).imgId).append("_").append(dragXValue).toString());
                    } catch (Exception e) {

                    }
                }
            }else{
                if (coverId.equals(steps.get(i).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, new StringBuilder().append(steps.get(i).imgId).append("_").append(dragXValue).toString());
                    } catch (Exception e) {
                    }

                }
            }
        }
        return null;
    }

    /**
     * Returns prefix + drag for the step whose imgId equals the second "_" part of targetId (the
     * image id of eventId_imgId_size), for example "a_b_c" gives "b". It returns "" when the record is missing, its data is
     * empty, area1 is an empty array, any lookup throws, or nothing matches. A null prefix turns
     * into the text "null".
     */
    private static String getImgUrlPath(Context context, String targetId, String beaconId){
        // Only the record read sits inside the try. A null record gives a null playlist and so the
        // empty result below.
        CPList playListRecord ;
        String cppPlaylist;
        try {
            playListRecord = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context,beaconId.toLowerCase(Locale.US));
            if (playListRecord==null){
                cppPlaylist =null;
            }else{
                cppPlaylist = playListRecord.getData();
            }

        }catch(Exception e){
            return "";
        }
        if (cppPlaylist == null || cppPlaylist.length() <=0 || cppPlaylist.contains("\"area1\":[]") ){
            return "";
        }
        Gson mGson = new Gson();
        // Parsing and the walk below sit outside the try, so a null parse result or a missing
        // area1 or slideshow raises a runtime exception to the caller instead of returning "".
        NewBeaconData playListObject = mGson.fromJson(cppPlaylist, NewBeaconData.class);
        // Without an underscore the whole targetId is compared, so "77" is matched as "77".
        if (targetId.contains("_")){
            targetId = targetId.split("_")[1];
        }

        // Only the first slideshow is walked. A step with a null nested list is matched by its own
        // imgId, otherwise by its first nested step, and the first match returns.
        for (int i = 0; i < playListObject.area1.slideshow.get(0).steps.size(); i++) {
            if(playListObject.area1.slideshow.get(0).steps.get(i).steps == null){
                if (playListObject.area1.slideshow.get(0).steps.get(i).imgId.equals(targetId)){
                    return new StringBuilder(String.valueOf(playListObject.area1.slideshow.get(0).steps.get(i).prefix)).append(playListObject.area1.slideshow.get(0).steps.get(i).drag).toString();
                }
            }else{
                if (playListObject.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(targetId)){
                    return new StringBuilder(String.valueOf(playListObject.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix)).append(playListObject.area1.slideshow.get(0).steps.get(i).steps.get(0).drag).toString();
                }
            }
        }
        return "";
    }

    /**
     * Same lookup and matching as getImgUrlPath, but joins prefix with the step's img field
     * instead of drag, giving the large preview path. Here a null record makes getData throw
     * inside the try, which also returns "".
     */
    private static String getLargeImgUrlPath(Context context, String targetId, String beaconId){
        CPList playListRecord;
        String cppPlaylist;
        try {
            playListRecord = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context,beaconId.toLowerCase(Locale.US));
            cppPlaylist = playListRecord.getData();

        }catch(Exception e){
            return "";
        }
        if (cppPlaylist == null || cppPlaylist.length() <=0 || cppPlaylist.contains("\"area1\":[]") ){
            return "";
        }
        Gson mGson = new Gson();
        // As in getImgUrlPath, parsing and the walk sit outside the try, so a malformed playlist
        // raises a runtime exception to the caller.
        NewBeaconData playListObject = mGson.fromJson(cppPlaylist, NewBeaconData.class);
        if (targetId.contains("_")){
            targetId = targetId.split("_")[1];
        }

        for (int i = 0; i < playListObject.area1.slideshow.get(0).steps.size(); i++) {
            if(playListObject.area1.slideshow.get(0).steps.get(i).steps == null){
                if (playListObject.area1.slideshow.get(0).steps.get(i).imgId.equals(targetId)){
                    return new StringBuilder(String.valueOf(playListObject.area1.slideshow.get(0).steps.get(i).prefix)).append(playListObject.area1.slideshow.get(0).steps.get(i).img).toString();
                }
            }else{
                if (playListObject.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(targetId)){
                    return new StringBuilder(String.valueOf(playListObject.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix)).append(playListObject.area1.slideshow.get(0).steps.get(i).steps.get(0).img).toString();
                }
            }
        }
        return "";
    }

    /**
     * Runs in three phases. First, if a playlist is stored, it asks the cloud for the current
     * device data and decides whether the stored copy is stale. Next, when stale or missing, it
     * fetches device details and rewrites the local playlists and media records. Last, it builds
     * the content from the store, as getPushContent does. Network and parse errors in the first
     * two phases are swallowed, so only the last phase reports failure, through IOException.
     */
    public static CyPhyDat getDragContent2(Context context, ScannedEddystone eddystone) throws IOException {
        // Stays -1 if the lookup throws, which sends the flow straight to the refresh phase.
        Long cpListId = -1L;
        try {
            cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context,eddystone.id.toLowerCase(Locale.US));
        } catch (Exception e) {
        }

        // Defaults to true, so any early exit or swallowed exception in the comparison phase leads
        // to a refresh.
        boolean ifUpdateList = true;
        String currentMediaId = null;
        // Only a positive id triggers the comparison; 0 or a negative id skips it and forces a
        // refresh.
        if (cpListId>0) {
            CustomHttpURLConnection connection = null;
            String apiUrl = new StringBuilder(String.valueOf(cloudName[CyPhy.getCurrentDomain()])).append("cms/api/cpp2.php").toString();
            String mBeaconId = eddystone.id;
            String mAction = "get";
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ibeaconId", mBeaconId);
                params.put("action", mAction);
                params.put("type", "android");
                params.put("user_mac", Tools.getMacAddress(context));
                params.put("mode", "1");
                // Battery is sent with a trailing comma, so "87" goes out as "87,".
                params.put("battery", eddystone.battery + ",");
                params.put("sdk_version", "android_" + CyPhy.getVersion());
                try {
                    // Taken from the first stored user record; if there is none, or the lookup
                    // throws, the projectId parameter is simply left out.
                    params.put("projectId", CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0).getProjectId());
                } catch (Exception e) {
                }

                connection = new CustomHttpURLConnection(apiUrl, "GET", params);
                connection.establish();
                // Any status other than 200 skips the comparison and leaves ifUpdateList at true.
                if (connection.getResponseCode() == 200) {
                    String mRawJSONData = connection.getResponse();
                    if (mRawJSONData != null && mRawJSONData.length() > 0 && !mRawJSONData.equals("")) {
                        // A body that contains "\"code\":\"404\"" anywhere is treated as having no
                        // data, which keeps the refresh.
                        if ((!mRawJSONData.contains("\"code\":\"404\"")) && (mRawJSONData.trim().length() > 0)) {
                            Gson mGson = new Gson();
                            // replaceAll takes a regex, hence the escaped brackets. Empty url
                            // pairs are removed and an empty area1 array becomes "{}" so Gson can
                            // map area1 to an object.
                            DeviceDetailsObject mDetailData = mGson.fromJson(mRawJSONData.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                            if (mDetailData != null && mDetailData.devices != null && mDetailData.devices.size() > 0) {
                                for (DeviceDetailsObject.Device device : mDetailData.devices) {
                                    // Devices without a slideshow or a beacon id are skipped
                                    // without touching ifUpdateList.
                                    if (device == null || device.area1 == null || device.area1.slideshow == null || device.area1.slideshow.size() <= 0 || device.ibeaconId == null || device.ibeaconId.length() <= 0) {
                                        continue;
                                    }
                                    String cppBid = device.ibeaconId;
                                    String cppPlaylist = device.area1.slideshow.get(0).playlistId;
                                    String cppUpdateTime = device.area1.slideshow.get(0).playlistUpdatedTime;
                                    String cppBreakTime = device.area1.slideshow.get(0).breakTime;
                                    String cppRepushTime = device.repushMins;
                                    String cppRepushCount = device.rePushTimes;
                                    String cppDeviceUpdateTime = device.lastUpdate;
                                    String cppRange = device.ibRange;
                                    // currentMediaId comes from the first step of the first
                                    // slideshow, using its first nested step when there is one.
                                    // The last device processed wins. An empty steps list throws,
                                    // and the outer catch swallows it.
                                    if (device.area1.slideshow.get(0).steps.get(0).steps == null ){
                                        currentMediaId = device.area1.slideshow.get(0).steps.get(0).mediaId;
                                    }else{
                                        currentMediaId = device.area1.slideshow.get(0).steps.get(0).steps.get(0).mediaId;
                                    }

                                    String[] bids = null;
                                    // A device may list several beacons, comma-separated: "b1,b2"
                                    // gives two passes of the inner loop.
                                    if (cppBid.contains(",")) {
                                        bids = cppBid.split(",");
                                    } else {
                                        bids = new String[]{cppBid};
                                    }
                                    if (bids != null && bids.length > 0) {
                                        for (String targetPointId : bids) {
                                            if (cpListId < 0) {
                                                ifUpdateList = true;
                                            } else {
                                                // This always reads the stored record for eddystone.id, not
                                                // targetPointId. ifUpdateList ends with the result
                                                // of the last device and id checked.
                                                CPList playListRecord = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, eddystone.id.toLowerCase(Locale.US));
                                                String localCPPplaylist;
                                                if (playListRecord != null) {
                                                    localCPPplaylist = playListRecord.getData();
                                                } else {
                                                    localCPPplaylist = null;
                                                }
                                                // A missing, blank or empty-area1 stored playlist
                                                // marks the list for refresh.
                                                if (localCPPplaylist == null || localCPPplaylist.trim().length() <= 0 || localCPPplaylist.contains("\"area1\":[]")) {
                                                    ifUpdateList = true;
                                                } else {
                                                    NewBeaconData playListObject = mGson.fromJson(localCPPplaylist, NewBeaconData.class);
                                                    if (playListObject != null && playListObject.area1 != null && playListObject.area1.slideshow != null && playListObject.area1.slideshow.size() > 0) {
                                                        String currentDomain = playListObject.domain;
                                                        String currentCPPUpdateTime = playListObject.area1.slideshow.get(0).playlistUpdatedTime;
                                                        String currentRepushTime = playListObject.pushPeriod;
                                                        String currentRepushCount = playListObject.counter;
                                                        String currentRangeDistance = playListObject.ibRange;
                                                        String currentDeviceUpdateTime = playListObject.lastUpdate;
                                                        String currentCPPUpdateTime2 = playListObject.area1.slideshow.get(0).playlistUpdatedTime;
                                                        String currentPlaylistIdInput = playListObject.area1.slideshow.get(0).playlistId;
                                                        String currentBreakTime = playListObject.area1.slideshow.get(0).breakTime;

                                                        // a stored playlist is kept only when it is from domain "1" and matches the cloud copy
                                                        if (currentDomain.equals("1")) {
                                                            // Checked in order: lastUpdate, then
                                                            // playlistUpdatedTime, then playlistId must equal
                                                            // the cloud values exactly. breakTime, push period,
                                                            // counter and range count as changed only when both
                                                            // sides are non-null and differ. Example: stored
                                                            // pushPeriod "2" against repushMins "3" forces a
                                                            // refresh, but a null stored value against "3" does
                                                            // not. A null stored domain or lastUpdate throws,
                                                            // and the outer catch swallows it.
                                                            if (!currentDeviceUpdateTime.equals(cppDeviceUpdateTime)) {
                                                                ifUpdateList = true;
                                                            } else {
                                                                if (!currentCPPUpdateTime2.equals(cppUpdateTime)) {
                                                                    ifUpdateList = true;
                                                                } else {
                                                                    if (!currentPlaylistIdInput.equals(cppPlaylist)) {
                                                                        ifUpdateList = true;
                                                                    } else {
                                                                        if (currentBreakTime != null && cppBreakTime != null && !currentBreakTime.equals(cppBreakTime)) {
                                                                            ifUpdateList = true;
                                                                        } else {
                                                                            if (currentRepushTime != null && cppRepushTime != null && !currentRepushTime.equals(cppRepushTime)) {
                                                                                ifUpdateList = true;
                                                                            } else {
                                                                                if (currentRepushCount != null && cppRepushCount != null && !currentRepushCount.equals(cppRepushCount)) {
                                                                                    ifUpdateList = true;
                                                                                } else {
                                                                                    if (currentRangeDistance != null && cppRange != null && !currentRangeDistance.equals(cppRange)) {
                                                                                        ifUpdateList = true;
                                                                                    } else {
                                                                                        // The only place the flag turns false: every
                                                                                        // compared field agreed for this device and id.
                                                                                        ifUpdateList = false;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }

                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            ifUpdateList = true;
                                                        }
                                                    } else {
                                                        ifUpdateList = true;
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
            } finally {
                // Released in finally, so the connection is freed whether the request succeeded,
                // failed or threw.
                if (connection != null) {
                    connection.release();
                }
            }
        }else{
            // No stored playlist, or a failed lookup, always leads to a fetch.
            ifUpdateList = true;
        }


        // The refresh request always goes to cloudName[0], whatever the current domain index.
        // Errors are swallowed and leave responseData null, in which case nothing is saved.
        if (ifUpdateList) {
            CustomHttpURLConnection connection = null;
            HashMap<String, String> params;
            DeviceDetailsObject responseData = null;
            try {
                params = new HashMap<String, String>();
                params.put("ibeaconId", eddystone.id);
                params.put("action", "get");
                params.put("sdk_version", "android_" + CyPhy.getVersion());
                try {
                    params.put("projectId", CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0).getProjectId());
                } catch (Exception e) {
                }
                String dest = new StringBuilder(String.valueOf(cloudName[0])).append("cms/api/deviceDetailsApi2.php").toString();
                connection = new CustomHttpURLConnection(dest, "GET", params);
                // The same parameter map is passed to the constructor and again through addParams.
                connection.addParams(params);
                connection.establish();
                if (connection.getResponseCode() == 200) {
                    String mRawJSONData = connection.getResponse();
                    Gson mGson = new Gson();
                    // Same cleanup as the comparison response. A null body throws here, the
                    // exception is swallowed, and responseData stays null.
                    responseData = mGson.fromJson(mRawJSONData.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                }
            } catch (Exception ex) {
            } finally {
                if (connection != null) {
                    connection.release();
                }
            }
            //if response not empty, loop through each entries and call the parseDat function

            if (responseData != null && responseData.devices != null && responseData.devices.size() > 0) {
                for (DeviceDetailsObject.Device device : responseData.devices) {
                    // Devices without area1 are skipped before anything is stored.
                    if (device.area1 == null){
                        continue;
                    }
                    String targetBeacons = device.ibeaconId;

                    // The device is serialized back to JSON, without empty url pairs, and stored
                    // as the playlist text that the last phase parses as NewBeaconData.
                    String tempPlaylist = new Gson().toJson(device).replaceAll(",\"url\":\"\"", "");

                    //save the playlist into local DB here
                    if ((targetBeacons!= null) && (targetBeacons.length() > 0)){
                        // Each listed beacon id is lowercased for the storage key, matching the
                        // lookups that lowercase eddystone.id. "B1,B2" writes rows "b1" and "b2",
                        // and parseDat runs once per id with the same arguments.
                        String[] targetBeaconsArray = targetBeacons.split(",");
                        if ((targetBeaconsArray!= null) && (targetBeaconsArray.length > 0)){
                            for (String currentTargetBeaconId : targetBeaconsArray){
                                if (device.area1!= null && device.area1.slideshow != null && device.area1.slideshow.size()>0){
                                    Tools.insertCPList(context, tempPlaylist, currentTargetBeaconId.toLowerCase(Locale.US));
                                    // This loop sits outside any try, so a runtime exception from
                                    // insertCPList or parseDat leaves this method. The third
                                    // argument is true exactly when device.cpp is present.
                                    Tools.parseDat(context, device.area1.slideshow.get(0).steps,  device.dragX, device.cpp != null, device.device, device.area1.slideshow.get(0).eventId, device.area1.slideshow.get(0).event,device.area1.slideshow.get(0).eventTime,device.area1.slideshow.get(0).eventType,device.area1.slideshow.get(0).eventGps,
                                            device.domain,device.area1.slideshow.get(0).deviceGps, device.area1.slideshow.get(0).breakTime);
                                }
                            }
                        }
                    }
                }
            }
        }

        try {
            // If this lookup throws, cpListId keeps its value from before the refresh, so a
            // previously positive id still passes the check below.
            cpListId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context,eddystone.id.toLowerCase(Locale.US));
        } catch (Exception e) {
        }

        if (cpListId<0){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" not exist in your project / content not found in cloud").toString());
        }
        CPList record = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context,eddystone.id.toLowerCase(Locale.US));
        String beaconCPPplaylist;
        if (record != null){
            beaconCPPplaylist = record.getData();
        } else{

            beaconCPPplaylist = null;
        }

        if (beaconCPPplaylist == null || beaconCPPplaylist.length()<=0 || beaconCPPplaylist.contains("\"area1\":[]")){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" playlist file invalid").toString());
        }
        Gson mGson = new Gson();
        NewBeaconData playListObject = mGson.fromJson(beaconCPPplaylist, NewBeaconData.class);
        if (playListObject == null ){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" playlist data not parsable").toString());
        }
        // The stored cover is required only when the comparison phase found no cloud media id.
        if (currentMediaId == null && (playListObject.playlistCover== null || playListObject.playlistCover.mediaId==null)){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" playlist cover not set").toString());
        }
        CPMedia mediaCoverDatRow;
        // The cloud's first-step media id takes priority over the stored playlistCover, so the
        // content follows the cloud's current first step.
        if (currentMediaId != null){
            mediaCoverDatRow = findDat(context, playListObject.area1.slideshow.get(0).steps, currentMediaId, playListObject.dragX, playListObject.area1.slideshow.get(0).eventId);
        }else{
            mediaCoverDatRow = findDat(context, playListObject.area1.slideshow.get(0).steps, playListObject.playlistCover.mediaId, playListObject.dragX, playListObject.area1.slideshow.get(0).eventId);
        }

        if (mediaCoverDatRow == null){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" playlist cover file not found").toString());
        }

        String mediaCoverDat = mediaCoverDatRow.getData();
        String mediaDatDataStr = mediaCoverDat.replace("\"url\":\"\"",  "\"url\":{}");
        LogMedia mediaData = mGson.fromJson(mediaDatDataStr, LogMedia.class);
        if (mediaData == null ){
            throw new IOException(new StringBuilder("Beacon#").append(eddystone.id).append(" media data not parsable").toString());
        }
        CyPhyDat tmpCyPhyDat = new CyPhyDat();
        tmpCyPhyDat.physicalContent_es=eddystone;
        DraggedMedia tmpDraggedMedia= new DraggedMedia();
        // Same playlist path rule as getPushContent: PATH_DRAG plus the uppercased id plus
        // ".playlist".
        tmpDraggedMedia.setFilePath(new StringBuilder(Constants.PATH_DRAG).append(eddystone.id.toUpperCase(Locale.US)).append(".playlist").toString());
        tmpDraggedMedia.mediaType= "Beacon";

        // Unlike getPushContent, this path builds no popup list, so mediaPopupArray is not
        // assigned here.
        tmpDraggedMedia.mediaDesc= mediaData.getDesc();
        tmpDraggedMedia.mediaEvent= mediaData.getEvent();
        tmpDraggedMedia.mediaEventId= mediaData.getEventId();
        tmpDraggedMedia.mediaEventType= mediaData.getEventType();
        tmpDraggedMedia.mediaEventGps= mediaData.getEventGps();
        tmpDraggedMedia.mediaDeviceGps= mediaData.getDeviceGps();
        tmpDraggedMedia.mediaGPSLat= mediaData.getGPSLat();
        tmpDraggedMedia.mediaGPSLong= mediaData.getGPSLong();
        tmpDraggedMedia.mediaDel= mediaData.getDel();
        tmpDraggedMedia.setHash(mediaData.getHash());
        tmpDraggedMedia.mediaInfoEmail= mediaData.getInfoEmail();
        tmpDraggedMedia.mediaInfoLink= mediaData.getInfoLink();
        tmpDraggedMedia.mediaInfoSMS= mediaData.getInfoSMS();
        tmpDraggedMedia.mediaLoc= mediaData.getLoc();
        // The id is passed lowercased, and the helpers lowercase it again before their lookup.
        tmpDraggedMedia.mediaPreviewImagePath= getImgUrlPath(context, mediaCoverDatRow.getDatId(), eddystone.id.toLowerCase(Locale.US));
        tmpDraggedMedia.mediaPreviewLargeImagePath= getLargeImgUrlPath(context, mediaCoverDatRow.getDatId(), eddystone.id.toLowerCase(Locale.US));
        tmpDraggedMedia.mediaShMode= mediaData.getShMode();
        tmpDraggedMedia.mediaTag= mediaData.getTag();
        tmpDraggedMedia.mediaTelNo= mediaData.getTelNo();
        tmpDraggedMedia.mediaURL = Tools.parseUrl(context, mediaData.getURL());
        tmpDraggedMedia.mMediaId= mediaData.getMediaId();
        tmpDraggedMedia.mDevice= mediaData.getDevice();
        tmpDraggedMedia.mDatPath= mediaCoverDatRow.getDatId();
        tmpDraggedMedia.mDestination= mediaData.getDestination();
        tmpDraggedMedia.mShareId= mediaData.getShareId();
        tmpDraggedMedia.mImageId= mediaData.getImageId();
        tmpDraggedMedia.mediaEventBreakTime= mediaData.getBreakTime();

        tmpDraggedMedia.action= mediaData.getDragAction();
        tmpDraggedMedia.actionTime= mediaData.getDragActionAfterSec();

        tmpCyPhyDat.mediaContent=tmpDraggedMedia;
        tmpCyPhyDat.range= playListObject.ibRange;
        // counter rule as in getPushContent: parsed as an int, "99999" when missing or empty.
        tmpCyPhyDat.repushLimitPerDay= String.valueOf(((playListObject.counter!= null && playListObject.counter.length()>0)?Integer.parseInt(playListObject.counter) : 99999));
        // The arithmetic stays in double and keeps fractions, so the text carries a decimal point:
        // "2.5" gives 150000.0, stored as "150000.0", and a missing value gives "120000.0". This
        // differs in form from getPushContent's "150000".
        tmpCyPhyDat.repushTimeInMs= String.valueOf(((playListObject.pushPeriod!= null && playListObject.pushPeriod.length()>0)?(60*Double.parseDouble(playListObject.pushPeriod)) * 1000.0 : 120000.0));
        return tmpCyPhyDat;
    }

    /**
     * Builds the content straight from one POST response, with no local store involved. Non-200
     * statuses and empty bodies become IOExceptions. Null members inside the response raise
     * runtime exceptions, which pass through after the connection is released.
     */
    @RequiresPermission(value = "android.permission.INTERNET")
    public static CyPhyDat getDragContent(Context context, ScannedEddystone eddystone) throws IOException {
        CustomHttpURLConnection connection = null;
        String apiUrl = new StringBuilder(String.valueOf(cloudName[CyPhy.getCurrentDomain()])).append("cms/api/d.php").toString();
        String mBeaconId = eddystone.id;
        String mAction = "get";

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ibeaconId", mBeaconId);
            params.put("action", mAction);
            params.put("sdk_version", "android_" + CyPhy.getVersion());

            connection = new CustomHttpURLConnection(apiUrl, "POST");
            connection.addParams(params);
            connection.establish();
            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {
                String mRawJSONData = connection.getResponse();

                if (mRawJSONData != null && mRawJSONData.length() > 0) {

                    String tempJSONData = mRawJSONData;
                    // drop empty url entries before parsing
                    if (tempJSONData.contains(",\"url\":\"\"")) {
                        // Uses plain replace, not a regex, and removes every ",\"url\":\"\"" pair
                        // before both parses.
                        tempJSONData = tempJSONData.replace(",\"url\":\"\"", "");
                    }

                    // The body is parsed twice: once as a generic tree used only to read ibRange,
                    // and once as ResponseDragDat for every other field. A body without ibRange
                    // makes jObject.get return null, and the later getAsString throws.
                    JsonObject jObject = new JsonParser().parse(tempJSONData).getAsJsonObject();
                    Gson mGson = new Gson();
                    ResponseDragDat mCurrentObject = mGson.fromJson(tempJSONData, ResponseDragDat.class);

                    CyPhyDat tmpCyPhyDat = new CyPhyDat();
                    tmpCyPhyDat.physicalContent_es=eddystone;
                    DraggedMedia tmpDraggedMedia= new DraggedMedia();
                    tmpDraggedMedia.setFilePath(new StringBuilder(Constants.PATH_DRAG).append(eddystone.id.toUpperCase(Locale.US)).append(".playlist").toString());
                    tmpDraggedMedia.mediaType= "Beacon";
                    tmpDraggedMedia.mediaDesc= mCurrentObject.detail.getContent().getDetails().getCurrent().description;
                    tmpDraggedMedia.mediaDel= mCurrentObject.detail.getContent().getDetails().getCurrent().del;
                    tmpDraggedMedia.mediaEvent= mCurrentObject.detail.getContent().eventName;
                    tmpDraggedMedia.mediaEventId= mCurrentObject.detail.getContent().eventId;
                    tmpDraggedMedia.mediaEventType= mCurrentObject.detail.getContent().eventType;

                    String currentLat = "";
                    String currentLon = "";
                    // gps is read as "lat:lon": "22.3:114.2" gives "22.3" and "114.2". Without a
                    // colon both stay empty strings.
                    if (mCurrentObject.detail.getContent().getDetails().getCurrent().gps!= null && mCurrentObject.detail.getContent().getDetails().getCurrent().gps.contains(":")){
                        currentLat = mCurrentObject.detail.getContent().getDetails().getCurrent().gps.split(":")[0];
                        currentLon = mCurrentObject.detail.getContent().getDetails().getCurrent().gps.split(":")[1];
                    }
                    tmpDraggedMedia.mediaGPSLat= currentLat;
                    tmpDraggedMedia.mediaGPSLong= currentLon;
                    // A null or empty hashDrag is stored as "".
                    tmpDraggedMedia.setHash((mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag!= null && mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag.length() > 0 )? mCurrentObject.detail.getContent().getDetails().getCurrent().hashDrag : "");

                    String currentInfoEmail = "";
                    String currentInfoLink = "";
                    String currentInfoSms = "";
                    // Checked in order: "mailto:" fills only the email, then "sms:" fills only the
                    // SMS number, and anything else becomes the link. "mailto:x" gives email "x",
                    // and at most one of the three is non-empty.
                    if (mCurrentObject.detail.getContent().getDetails().getCurrent().info!= null) {
                        if (mCurrentObject.detail.getContent().getDetails().getCurrent().info.contains("mailto:")) {
                            currentInfoEmail = mCurrentObject.detail.getContent().getDetails().getCurrent().info.replace("mailto:", "");
                        } else if (mCurrentObject.detail.getContent().getDetails().getCurrent().info.contains("sms:")) {
                            currentInfoSms = mCurrentObject.detail.getContent().getDetails().getCurrent().info.replace("sms:", "");
                        } else {
                            currentInfoLink = mCurrentObject.detail.getContent().getDetails().getCurrent().info;
                        }
                    }
                    tmpDraggedMedia.mediaInfoEmail= currentInfoEmail;
                    tmpDraggedMedia.mediaInfoLink= currentInfoLink;
                    tmpDraggedMedia.mediaInfoSMS= currentInfoSms;
                    tmpDraggedMedia.mediaLoc= mCurrentObject.detail.getContent().getDetails().getCurrent().loc;
                    tmpDraggedMedia.mediaPreviewImagePath= mCurrentObject.detail.getContent().getDetails().getCurrent().getUrlIconLink();
                    tmpDraggedMedia.mediaPreviewLargeImagePath= mCurrentObject.detail.getContent().getDetails().getCurrent().getDetailUrlIconLink();
                    // Share mode is the fixed value "01", since this response is not read for one.
                    tmpDraggedMedia.mediaShMode= "01";
                    tmpDraggedMedia.mediaTag= mCurrentObject.detail.getContent().getDetails().getCurrent().tag;
                    tmpDraggedMedia.mediaTelNo= mCurrentObject.detail.getContent().getDetails().getCurrent().telNo;
                    // Removes the "\"url\":" label from the url text before Tools.parseUrl handles
                    // it; a null url throws here.
                    tmpDraggedMedia.mediaURL = Tools.parseUrl(context, mCurrentObject.detail.getContent().getDetails().getCurrent().getUrl().replace("\"url\":",""));
                    tmpDraggedMedia.mMediaId= mCurrentObject.detail.getContent().getDetails().getCurrent().mediaId;
                    tmpDraggedMedia.mDevice= mCurrentObject.bindedDevice;
                    // No local media record is involved, so the dat path, destination and share id
                    // are set to empty strings.
                    tmpDraggedMedia.mDatPath= "";
                    tmpDraggedMedia.mDestination= "";
                    tmpDraggedMedia.mShareId= "";

                    tmpDraggedMedia.action= mCurrentObject.detail.getContent().getDetails().getCurrent().dragAction;
                    tmpDraggedMedia.actionTime= mCurrentObject.detail.getContent().getDetails().getCurrent().dragActionAfterSec;

                    tmpCyPhyDat.mediaContent=tmpDraggedMedia;
                    tmpCyPhyDat.range= jObject.get("ibRange").getAsString();
                    // Repush limits are left empty here, unlike the stored paths, which fill them
                    // in.
                    tmpCyPhyDat.repushLimitPerDay= "";
                    tmpCyPhyDat.repushTimeInMs= "";
                    return tmpCyPhyDat;
                } else {
                    throw new IOException(new StringBuilder("Fail to retrieve drag content, response = ").append("null").toString());
                }
            } else {
                throw new IOException(new StringBuilder("Fail to retrieve drag content, connection response code = ").append(responseCode).toString());
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (connection != null) {
                connection.release();
            }
        }
    }

    @Override
    public String toString() {
        // Gson serializes the instance fields only; by default it skips static fields, so
        // cloudName never appears in the output.
        Gson mGson = new Gson();
        return mGson.toJson(this);
    }
}
