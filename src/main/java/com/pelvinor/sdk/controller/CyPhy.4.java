package com.pelvinor.sdk.controller;
import android.Manifest;
import android.content.Context;
import android.util.Log;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.LogMedia;
import com.pelvinor.sdk.model.NewBeaconData;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.RecommendEventObject;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pelvinor.sdk.utility.Constants.CYPHY_TAG;
import static com.pelvinor.sdk.utility.Constants.DEBUG;

/**
 * Entry point for the SDK's server calls. Key, context, domain index and beacon list are static,
 * so every instance shares them.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback {

    /**
     * cloudName and domainName are both indexed by mDomain, so the two arrays must keep the same
     * length and the same order.
     */
    private static String[] cloudName = {"https://cloud.vendor.example/", "https://alt-cloud.vendor.example/", "https://cloud.partner.example/"};
    private static String[] domainName = {"https://api.vendor.example/", "https://alt-api.vendor.example/", "https://api.partner.example/"};
    private static int mDomain = 0;
    private static String mKey;
    private static boolean isSelf = true;
    private static Context mContext;
    private static List<ProjectBeaconData.ProjectBeacon> projectBeaconList = new ArrayList<>();

    @SuppressWarnings({"ConstantConditions","RedundantSuppression"})
    @RequiresPermission(Manifest.permission.INTERNET)
    public String getProjectAd2(Double latitude, Double longitude, Double distance) throws IOException, JSONException {
        CustomHttpURLConnection result = null;
        // A missing network permission is reported as NullPointerException, not SecurityException,
        // so callers catching one type will not see the other.
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (DEBUG) {
            Log.d(CYPHY_TAG, "Start Get Collection Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("sdk_key", mKey);
            // Null coordinates and distance are sent as empty strings rather than left out.
            params.put("long", longitude == null ? "" : String.valueOf(longitude));
            params.put("lat", latitude == null ? "" : String.valueOf(latitude));
            params.put("dist", distance == null ? "" : String.valueOf(distance));
            params.put("sdk_version", "android_" + getVersion());
            String urlString = domainName[mDomain] + "my/collectionad";
            result = new CustomHttpURLConnection(urlString, "POST");
            result.addParams(params);
            result.establish();
            int resCode = result.getResponseCode();
            // Only 404 and 502 get their own message; any other non-200 status is reported as an
            // invalid SDK key.
            if (resCode != HttpURLConnection.HTTP_OK) {
                if (resCode == 502 || resCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    // invalid sdk key
                    throw new IOException("SDK Key Invalid Error");
                }
            }
            String htmlResponse = result.getResponse();
            result.release();     // After done with connection, close it to free resources
            if (DEBUG) {
                Log.d(CYPHY_TAG, "Complete Get Collection Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            // This is a plain text match, so the body must contain "code":"0" exactly, with a
            // quoted zero and no spaces, or the method returns null without parsing.
            if (!htmlResponse.contains("\"code\":\"0\"")) {
                return null;
            }
            JSONObject adObj = new JSONObject(htmlResponse);
            if (!adObj.has("url") || !adObj.has("show")) {
                return null;
            }
            // getString coerces values, so both a boolean true and the string "true" pass;
            // anything else returns null.
            if (!adObj.getString("show").equals("true")) {
                return null;
            }
            JSONArray paths = adObj.getJSONArray("url");
            if (paths.length() <= 0) {
                return null;
            }
            // Only the first URL is returned, and it must be a JSON string for the cast to
            // succeed.
            return (String) paths.get(0);
        } catch (JSONException | IOException e) {
            if (result != null) {
                result.release();
            }
            if (DEBUG) {
                Log.d(CYPHY_TAG, "Complete Get Collection Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @RequiresPermission(Manifest.permission.INTERNET)
    public List<DraggedMedia> getProjectBuildInMedia(Context context, Integer major, Integer minor) throws Exception {
        CustomHttpURLConnection result = null;
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        // Null or negative major/minor values are rejected before any database or network work.
        if (major == null || minor == null || major < 0 || minor < 0)
            throw new NullPointerException("Please fill in the correct major & minor");

        // A null or -1 id means no stored user, and the call stops before going to the network.
        Long first_id = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
        if (first_id == null || first_id == -1)
            throw new IOException("Please authenticate before retrieving project data");

        if (DEBUG) {
            Log.d(CYPHY_TAG, "Start Get Project Build-in Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        List<DraggedMedia> projList = new ArrayList<>();
        try {
            HashMap<String, String> params = new HashMap<>();
            // The beacon id is the fixed prefix, then "_", major, "_" and minor, so major 3 and
            // minor 12 end in "_3_12".
            String b_id = "43795068-794D-6564-6961-426561636F6E_" + major + "_" + minor;
            params.put("ibeaconId", b_id);
            params.put("action", "get");
            params.put("sdk_version", "android_" + getVersion());
            // projectId is optional. If no user record is stored, get(0) throws, and the request
            // goes out without it.
            try {
                UserRecord obj = CyPhyDatabaseHandler.getInstance().getAllUserRecord("DB_PASSWORD_PLACEHOLDER", mContext).get(0);
                params.put("projectId", obj.getProjectId());
            } catch (Exception e) {
                //ignore
            }
            result = new CustomHttpURLConnection(cloudName[mDomain] + "cms/api/deviceDetailsApi2.php", "GET", params);
            result.establish();
            int resCode = result.getResponseCode();
            if (resCode != HttpURLConnection.HTTP_OK) {
                if (resCode == 502 || resCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Response Error Code = " + resCode);
                }
            }
            String htmlResponse = result.getResponse();

            Gson gson = new Gson();
            // Empty "url" strings are stripped so Gson leaves the url object null instead of
            // trying to bind a string to it. Only matches preceded by a comma are removed.
            htmlResponse = htmlResponse.replaceAll(",\"url\":\"\"", "");
            // An empty area1 may arrive as [], which is rewritten to {} so it binds to an object
            // field.
            htmlResponse = htmlResponse.replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}");
            DeviceDetailsObject details = gson.fromJson(htmlResponse, DeviceDetailsObject.class);
            if (details == null) {
                throw new IOException("Data Retrieved Invalid");
            }
            if (details.devices != null && details.devices.size() > 0) {
                for (DeviceDetailsObject.Device device : details.devices) {
                    if (device.area1 != null) {
                        // The device is serialized and parsed again as NewBeaconData, with the
                        // same empty-url stripping on the way.
                        String betterJson = new Gson().toJson(device);
                        betterJson = betterJson.replaceAll(",\"url\":\"\"", "");
                        NewBeaconData beaconData = new Gson().fromJson(betterJson, NewBeaconData.class);
                        if (beaconData != null) {
                            // Only the first slideshow is read. An empty slideshow list throws
                            // IndexOutOfBoundsException, which the IOException handler below does
                            // not catch.
                            for (NewBeaconData.Step objMedia : beaconData.area1.slideshow.get(0).steps) {
                                // Here an empty url becomes {} instead of being removed, with no
                                // comma required, so LogMedia always gets an object.
                                LogMedia media = new Gson().fromJson(new Gson().toJson(objMedia).replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
                                if (media == null) {
                                    throw new Exception("Beacon#" + b_id + " media data not parsable");
                                }
                                DraggedMedia projMed = new DraggedMedia();
                                projMed.setFilePath("");
                                projMed.mediaType = "Beacon";
                                projMed.mediaDesc = objMedia.desc;
                                projMed.mediaDel = objMedia.del;
                                // Event and GPS fields come from slideshow 0, so every step of a
                                // device carries the same values.
                                projMed.mediaEvent = beaconData.area1.slideshow.get(0).event;
                                projMed.mediaEventId = beaconData.area1.slideshow.get(0).eventId;
                                projMed.mediaEventType = beaconData.area1.slideshow.get(0).eventType;
                                projMed.mediaEventGps = beaconData.area1.slideshow.get(0).eventGps;
                                projMed.mediaDeviceGps = beaconData.area1.slideshow.get(0).scheduleGps;
                                projMed.mediaGPSLat = media.getGPSLat();
                                projMed.mediaGPSLong = media.getGPSLong();
                                projMed.setHash(media.getHash());
                                projMed.mediaInfoEmail = media.getInfoEmail();
                                projMed.mediaInfoLink = media.getInfoLink();
                                projMed.mediaInfoSMS = media.getInfoSMS();
                                projMed.mediaLoc = media.getLoc();
                                projMed.mediaPreviewImagePath = objMedia.prefix + objMedia.drag;
                                projMed.mediaPreviewLargeImagePath = objMedia.prefix + objMedia.img;
                                projMed.mediaShMode = media.getShMode();
                                projMed.mediaTag = media.getTag();
                                projMed.mediaTelNo = media.getTelNo();
                                projMed.action = media.getDragAction();
                                projMed.actionTime = media.getDragActionAfterSec();

                                // url _0 if present, else url _2, else empty
                                projMed.mediaURL = Tools.parseUrl(context, objMedia.url != null && objMedia.url._0 != null && objMedia.url._0.length() > 0 ? objMedia.url._0 : objMedia.url != null && objMedia.url._2 != null && objMedia.url._2.length() > 0 ? objMedia.url._2 : "");
                                projMed.mMediaId = media.getMediaId();
                                projMed.mDevice = media.getDevice();
                                projMed.mDatPath = "";
                                projMed.mDestination = objMedia.destination;
                                projMed.mShareId = media.getShareId();
                                projMed.mImageId = media.getImageId();
                                projMed.mediaEventBreakTime = media.getBreakTime();

                                // Each media gets its own list holding every message of the
                                // beacon, so popups are repeated across all steps.
                                projMed.mediaPopupArray = new ArrayList<>();
                                if (beaconData.message != null && beaconData.message.size() > 0) {
                                    for (NewBeaconData.Message message : beaconData.message) {
                                        // Popup is an inner class, so each instance is tied to
                                        // this projMed.
                                        DraggedMedia.Popup popup = projMed.new Popup();
                                        popup.period = message.period;
                                        popup.type = message.type;
                                        popup.url = message.url;
                                        projMed.mediaPopupArray.add(popup);
                                    }
                                }
                                projList.add(projMed);
                            }
                        } else {
                            // One device whose area1 cannot be parsed fails the whole call, and no
                            // partial list is returned.
                            throw new Exception("Beacon#" + b_id + " playlist data not found or not parsable");
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (result != null) {
                result.release();
            }
            // Cleared so the finally block does not release the connection a second time.
            result = null;
            if (DEBUG) {
                Log.d(CYPHY_TAG, "CompleteGet Project Build-in Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        } finally {
            if (result != null) {
                result.release();
            }
        }
        if (DEBUG) {
            Log.d(CYPHY_TAG, "Complete Get Project Build-in Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return projList;
    }

    @SuppressWarnings("unused")
    public List<ProjectBeaconData.ProjectBeacon> getProjectDragBeacon() {
        // Returns null both when isSelf is false and when no beacons are loaded, but an empty list
        // when none match. Callers must handle both.
        if (!isSelf) return null;

        List<ProjectBeaconData.ProjectBeacon> result = new ArrayList<>();
        if (projectBeaconList != null && projectBeaconList.size() > 0) {
            for (ProjectBeaconData.ProjectBeacon obj : projectBeaconList) {
                // ibType must be non-null. Only type "d" entries with at least one beacon id are
                // kept.
                if (obj.ibType.equals("d") && obj.getBeaconId() != null && obj.getBeaconId().size() > 0) {
                    result.add(obj);
                }
            }
        } else {
            return null;
        }
        return result;
    }

    @SuppressWarnings("unused")
    public List<ProjectBeaconData.ProjectBeacon> getProjectPushBeacon() {
        if (!isSelf) return null;

        List<ProjectBeaconData.ProjectBeacon> result = new ArrayList<>();
        if (projectBeaconList != null && projectBeaconList.size() > 0) {
            for (ProjectBeaconData.ProjectBeacon obj : projectBeaconList) {
                // Same filter as getProjectDragBeacon, but for type "p".
                if (obj.ibType.equals("p") && obj.getBeaconId() != null && obj.getBeaconId().size() > 0) {
                    result.add(obj);
                }
            }
        } else {
            return null;
        }
        return result;
    }

    @SuppressWarnings({"ConstantConditions","RedundantSuppression"})
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendEventObject getRecommendEventList(Integer after, Integer offset, Integer limit) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long first_id = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext, first_id);
        if (first_id == null || first_id == -1)
            throw new IOException("Please authenticate before retrieving recommend event data");

        if (DEBUG) {
            Log.d(CYPHY_TAG, "Start Get Event List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        CustomHttpURLConnection result = null;
        RecommendEventObject obj;
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", mUserRecord.getUserId());
            // Null paging arguments are sent as empty strings, and the "" prefix turns integers
            // into text.
            params.put("after", "" + (after != null ? after : ""));
            params.put("offset", "" + (offset != null ? offset : ""));
            params.put("limit", "" + (limit != null ? limit : ""));
            params.put("sdk_version", "android_" + getVersion());

            String urlString = domainName[mDomain] + "event/recommend";
            result = new CustomHttpURLConnection(urlString, "POST");
            result.addParams(params);
            result.establish();
            int resCode = result.getResponseCode();
            if (resCode != HttpURLConnection.HTTP_OK) {
                if (resCode == 502 || resCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + resCode);
                }
            }
            String htmlResponse = result.getResponse();
            Gson gson = new Gson();
            obj = gson.fromJson(htmlResponse, RecommendEventObject.class);
            // A response that parses but fails isValid is reported as an IOException, so the
            // connection is released in the handler.
            if (!obj.isValid()) throw new IOException("Recommend Event Object not valid");
        } catch (IOException e) {
            if (result != null) {
                result.release();
            }
            result = null;
            if (DEBUG) {
                Log.d(CYPHY_TAG, "Complete Get Event List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        } finally {
            if (result != null) {
                result.release();
            }
        }
        if (DEBUG) {
            Log.d(CYPHY_TAG, "Complete Get Event List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return obj;
    }

}
