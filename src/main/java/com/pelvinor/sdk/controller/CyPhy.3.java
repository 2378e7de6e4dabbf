package com.pelvinor.sdk.controller;
import android.Manifest.permission;
import android.content.Context;
import android.util.Log;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.FriendListObject;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.ImageDetailResponseObject;
import com.pelvinor.sdk.model.LikeObject;
import com.pelvinor.sdk.model.LikeObjectWithEventGrouping;
import com.pelvinor.sdk.model.ProfileDetailObject;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pelvinor.sdk.utility.Constants.CYPHY_TAG;
import static com.pelvinor.sdk.utility.Constants.DEBUG;

/**
 * All public calls below follow one pattern: check the network permission, then, except for the ad
 * call, require a stored user. Each then POSTs a parameter map to domainName[mDomain] plus a path
 * and releases the connection on every exit path, success or failure.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback,
        CPMultiBeaconDetector.CPMultiBeaconCallback {

    /**
     * Indexed by mDomain, which starts at 0. Any value outside 0..2 makes every request throw
     * ArrayIndexOutOfBoundsException when the URL is built.
     */
    private static String[] domainName = {
            "https://api.sdk-backend.example/",
            "https://alt-api.sdk-backend.example/",
            "https://partner-api.sdk-backend.example/",
        };

    private static String locale;
    private static Context mContext;

    private static String mKey = null;
    private static int mDomain = 0;

    /*
     *
     *
     * Public Method(s)
     *
     *
     */

    @RequiresPermission(permission.INTERNET)
    public String getProjectAd(Double lat, Double lng, Double dis) throws IOException, JSONException {
        // A missing permission surfaces as an unchecked NullPointerException, not the declared
        // IOException. Callers that catch only IOException will not see it.
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        // The timestamped start and complete logs are written only when DEBUG is set. The same
        // applies to every method below.
        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Project Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;

        try {
            HashMap<String, String> param = new HashMap<>();
            param.put("sdk_key", mKey);
            // Null coordinates or distance are sent as empty strings, not left out. A value such
            // as 22.3 is sent as "22.3".
            param.put("long", lng == null ? "" : String.valueOf(lng));
            param.put("lat", lat == null ? "" : String.valueOf(lat));
            param.put("dist", dis == null ? "" : String.valueOf(dis));
            param.put("sdk_version", "android_" + getVersion());

            conn = new CustomHttpURLConnection(domainName[mDomain] + "my/ad", "POST");
            conn.addParams(param);
            conn.establish();

            int responseCode = conn.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK) {
                String response = conn.getResponse();

                // On a 200 response the connection is released before parsing. The JSON work below
                // does not need it open.
                conn.release();
                if (DEBUG)
                    Log.d(CYPHY_TAG, "Complete Get Project Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));

                // A plain text match runs before any JSON parsing. A body without the exact
                // "code":"0" substring returns null without parsing. This includes a numeric 0
                // written without quotes.
                if (response.contains("\"code\":\"0\"")) {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.has("url") && jObj.has("show")) {
                        // Only a "show" value read as the string "true" passes. Any other value
                        // returns null.
                        if (jObj.getString("show").equals("true")) {
                            JSONArray jArr = jObj.getJSONArray("url");
                            if (jArr.length() > 0) {
                                // Only the first URL is returned. For "url":["a","b"] the result
                                // is "a". A non-string element throws ClassCastException, which
                                // the catch below does not handle.
                                return (String)jArr.get(0);
                            }
                        }
                    }
                }
                return null;
            } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                // 404 and 502 share one message. Every other non-200 code is reported as an
                // invalid key.
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("SDK Key Invalid Error");
            }
        }catch (JSONException | IOException exception) {
            // The connection is released on every failure so it is not left open while the
            // exception propagates.
            if (conn != null) conn.release();

            if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Project Ad process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            throw exception;
        }
    }

    @RequiresPermission(permission.INTERNET)
    public FriendListObject getFdList(@Nullable String userId, @Nullable Integer after,
                                      @Nullable Integer offset, @Nullable Integer limit) throws IOException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        // Both null and -1 from the lookup mean no stored user. The record fields are read only
        // after the check below passes.
        Long userIDLong = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER", mContext, userIDLong);

        if(userIDLong == null || userIDLong == -1) {
            // not authenticated yet, throw the error as IO Exception
            throw new IOException("Please authenticate before retrieving Friend List data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        FriendListObject friendListObject;

        // The inner catch releases the connection and nulls it. The outer catch therefore releases
        // it only for failures the inner one did not handle, such as runtime exceptions from Gson,
        // and never twice.
        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                // With no target given, the request is for the caller's own friend list.
                param.put("userIdTarget", userId != null ? userId : mUserRecord.getUserId());
                // Paging values are sent as decimal strings. For example, limit 20 becomes "20".
                // Null values become empty strings.
                param.put("after", after != null ? after + "" : "");
                param.put("offset", offset != null ? offset + "" : "");
                param.put("limit", limit != null ? limit + "" : "");
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "my/fd", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    // Gson returns null for an empty body. The isValid call then throws
                    // NullPointerException, which only the outer catch releases for.
                    friendListObject = gson.fromJson(response, FriendListObject.class);

                    if (!friendListObject.isValid()) {
                        throw new IOException("Friend List Object not valid");
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        // Reached only on success. conn is non-null here because it is nulled only on the
        // exception path.
        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return friendListObject;
    }

    /**
     * Method to obtain the user like list in CyPhy system.
     *
     */
    @RequiresPermission(permission.INTERNET)
    public LikeObject getLikeList(@Nullable Integer after, @Nullable Integer limit, @Nullable String userId) throws Exception {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving like data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        LikeObject likeObject;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                // A null userId targets the signed-in user's own likes.
                param.put("userIdTarget", userId == null ? mUserRecord.getUserId() : userId);
                param.put("limit", limit != null ? limit + "" : "");
                param.put("after", after != null ? after + "" : "");
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "my/fav", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();


                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    likeObject = gson.fromJson(response, LikeObject.class);

                    if (!likeObject.isValid()) {
                        // The server's own code is put in the message so a rejected request can be
                        // told apart from an HTTP failure.
                        throw new IOException("Get like list fail, response code = " + likeObject.code);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        // Only the success path reaches here, so conn was never nulled.
        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return likeObject;
    }

    @RequiresPermission(permission.INTERNET)
    public LikeObjectWithEventGrouping getLikeListWithEventGrouping(@Nullable Integer after, @Nullable Integer limit, @Nullable String userId) throws IOException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        // A null or -1 user id aborts before any request is made.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving like data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        LikeObjectWithEventGrouping grouping;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("userIdTarget", userId == null ? mUserRecord.getUserId() : userId);
                param.put("limit", limit != null ? limit + "" : "");
                param.put("after", after != null ? after + "" : "");
                param.put("sdk_version", "android_" + getVersion());

                // Same endpoint as the tagged variant below. This call sends no tags, option or
                // filter keys at all, while that one sends them as empty strings when null.
                conn = new CustomHttpURLConnection(domainName[mDomain] + "my/groupfavbytag", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    grouping = gson.fromJson(response, LikeObjectWithEventGrouping.class);

                    if (!grouping.isValid()) {
                        throw new IOException("Get like list fail, response code = " + grouping.code);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        // Success path only. Failures have already released and rethrown.
        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return grouping;
    }

    @RequiresPermission(permission.INTERNET)
    public LikeObjectWithEventGrouping getLikeListWithEventGroupingWithTag(@Nullable Integer after, @Nullable Integer limit, @Nullable String userId, @Nullable String tags, @Nullable String option, @Nullable String filter) throws IOException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving like data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        LikeObjectWithEventGrouping grouping;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("userIdTarget", userId == null ? mUserRecord.getUserId() : userId);
                param.put("limit", limit != null ? limit + "" : "");
                param.put("after", after != null ? after + "" : "");
                // Null tag, option and filter values are sent as empty strings so the keys are
                // always present.
                param.put("tags", tags != null ? tags : "");
                param.put("option", option != null ? option : "");
                param.put("filter", filter != null ? filter : "");

                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "my/groupfavbytag", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    grouping = gson.fromJson(response, LikeObjectWithEventGrouping.class);

                    if (!grouping.isValid()) {
                        throw new IOException("Get like list fail, response code = " + grouping.code);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (Exception exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the exception
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        // Reached only when parsing and validation succeeded.
        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return grouping;
    }

    /**
     * Get Image Details
     *
     */
    @RequiresPermission(permission.INTERNET)
    public ImageDetailObject getImageDetails(String shareImageId, String imageId, String eventId) throws Exception {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        // The stored user supplies both the id and the token sent below. No request is made
        // without them.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving image detail data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get ImagerDetail#" + imageId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        ImageDetailObject imageDetailObject;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                // The three ids are passed through as given, without null defaults, unlike the
                // paging values in the list calls.
                param.put("shareId", shareImageId);
                param.put("imgId", imageId);
                param.put("eventId", eventId);
                param.put("locale", locale);
                param.put("token", mUserRecord.getToken());
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/detail", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();

                    ImageDetailResponseObject imageDetailResponseObject = gson.fromJson(response, ImageDetailResponseObject.class);

                    if (!imageDetailResponseObject.isValid()) {
                        throw new IOException("Your project does not contain any beacons");
                    }

                    // The relative link is rewritten with Tools.parseUrl before conversion, so the
                    // returned object carries the parsed form. A null link is left as is.
                    if (imageDetailResponseObject.getRelLink() != null) {
                        imageDetailResponseObject.setRelLink(Tools.parseUrl(mContext, imageDetailResponseObject.getRelLink()));
                    }

                    imageDetailObject = imageDetailResponseObject.toImageDetailObject();
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    // Any non-200 code other than 404 or 502 is reported as an invalid key here.
                    throw new IOException("SDK Key Invalid Error");
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get ImagerDetail#" + imageId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        // Success path only. The inner catch nulls conn before rethrowing.
        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get ImagerDetail#" + imageId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return imageDetailObject;
    }

    /**
     * Get Profile data
     *
     */
    @RequiresPermission(permission.INTERNET)
    public ProfileDetailObject getProfileData(Context context, String userId, Double latitude, Double longtitude) throws IOException {
        if(checkNetworkPermission() == false) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER", mContext, mUserId);

        if(mUserId == null || mUserId == -1) {
            // no user record found. abort
            throw new IOException("Please authenticate before retrieving profile data");
        }

        if (DEBUG) Log.d(CYPHY_TAG, "Start Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        // A null context yields "-1" without calling Tools. That value, or a "-1" returned by
        // Tools, aborts with NullPointerException before any connection exists, so there is
        // nothing to release. A null address passes this check and is sent as null.
        String ipAddr = mContext == null ? "-1" : Tools.getUserIPAddress(mContext);
        if (ipAddr != null && ipAddr.equals("-1")) {
            throw new NullPointerException("Application Context = null");
        }

        CustomHttpURLConnection conn = null;
        ProfileDetailObject profileDetailObject;

        try {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                // With no target given, the signed-in user's own profile is requested.
                param.put("userIdTarget", userId != null ? userId : mUserRecord.getUserId());
                param.put("locale", locale);
                param.put("token", mUserRecord.getToken());
                // Null coordinates are sent as empty strings.
                param.put("lat", latitude != null ? String.valueOf(latitude)  : "");
                param.put("long", longtitude != null ? String.valueOf(longtitude)  : "");
                param.put("ipAddr", ipAddr);
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "profile/info", "POST");
                conn.addParams(param);
                conn.establish();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();

                    Gson gson = new Gson();
                    profileDetailObject = gson.fromJson(response, ProfileDetailObject.class);

                    // A 200 response that fails validation is still treated as an IOException. The
                    // connection is released in the catch below.
                    if (!profileDetailObject.isValid()) {
                        throw new IOException("Your profile fails to be retrieved");
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            }catch (IOException exception) {
                if (conn != null) conn.release();
                conn = null;

                if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                // throwing the IOException
                throw exception;
            }
        } catch (Throwable throwable) {
            // any other failure still releases the connection
            if (conn != null) conn.release();
            throw throwable;
        }

        // Only the success path gets here, so conn still holds the open connection.
        conn.release();

        if (DEBUG) Log.d(CYPHY_TAG, "Complete Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return profileDetailObject;
    }
}
