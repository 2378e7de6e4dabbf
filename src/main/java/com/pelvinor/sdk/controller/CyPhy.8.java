package com.pelvinor.sdk.controller;

import android.content.Context;
import android.util.Log;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.RecommendUserObject;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Each public call follows the same order: check network permission, look up the stored user, POST
 * form parameters to domainName[mDomain] plus a path, then release the connection. A permission
 * failure is reported as an unchecked NullPointerException, so callers catching only IOException
 * will not see it.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback,
        CPMultiBeaconDetector.CPMultiBeaconCallback {

    private static String locale;
    private static Context mContext;
    private static String[] domainName = new String[]{"https://api.service-main.example/", "https://api2.service-main.example/", "https://api.partner-host.example/"};
    // Index into domainName of the server in use
    private static int mDomain = 0;

    /**
     * Updates the profile information of the current user
     * such as name, mobile no, organization name and other information
     *
     * @param username            Username
     * @param mobileNo            Mobile No
     * @param mobileCountryPrefix Mobile Country Prefix
     * @param organization        Organization
     * @param title               Title
     * @param website             Website url
     * @param email               email address
     * @param tags                tags
     * @return true if success
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public boolean setProfileInfo(String username, String mobileNo, String mobileCountryPrefix, String organization,
                                  String title,
                                  String website, String email, String tags) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        // A null or -1 id means no user has been stored yet. The call then stops with an
        // IOException before any request is sent.
        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please initialize before setting profile info");
        }

        if (Constants.DEBUG)
            Log.d(Constants.CYPHY_TAG, "Start Set Profile Info process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));


        int responseCode;
        CustomHttpURLConnection customHttpClient = null;

        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("userId", mUserRecord.getUserId());
            // The same locale value is sent twice, under both "location" and "locale".
            data.put("location", locale);
            data.put("token", mUserRecord.getToken());
            data.put("username", username);
            data.put("mobileNo", mobileNo);
            data.put("mobileNoCtry", mobileCountryPrefix);
            data.put("organization", organization);
            data.put("title", title);
            data.put("website", website);
            data.put("email", email);
            data.put("tags", tags);
            data.put("locale", locale);
            data.put("sdk_version", "android_" + getVersion());

            // The order matters: parameters must be added before establish(), and the response
            // code is read only after the connection is established.
            customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "profile/modify", "POST");
            customHttpClient.addParams(data);
            customHttpClient.establish();
            responseCode = customHttpClient.getResponseCode();

            if (responseCode == 200) {
                String recvdata = customHttpClient.getResponse();
                // A body that is not a JSON object, or that lacks "code" or "errMsg", fails here
                // with an unchecked exception. The IOException handler below does not catch that,
                // so the connection is not released on that path.
                JsonObject jObj = new JsonParser().parse(recvdata).getAsJsonObject();
                String code = jObj.get("code").getAsString();
                String errMsg = jObj.get("errMsg").getAsString();

                // Only the code "0" counts as success. Any other code is raised as an IOException
                // carrying the server's errMsg text.
                if (code.equals("0")) {
                    if (Constants.DEBUG)
                        Log.d(Constants.CYPHY_TAG, "Complete Set Profile Info process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    customHttpClient.release();
                    return true;
                } else
                    throw new IOException(errMsg);
            } else if (responseCode == 502 || responseCode == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("Server Error Code = " + responseCode);
            }

        } catch (IOException ex) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Set Profile Info process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        }
    }

    /**
     * Shares a media
     *
     * @param dat     data contain media content
     * @param comment Comment on the media
     * @return true if the server accepted the share, false otherwise
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public boolean shareMedia(CyPhyDat dat, String comment) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        // The input check runs before the user check, so a null dat or null mediaContent is
        // reported as invalid input even when no user is stored.
        if (dat == null || dat.mediaContent == null) {
            throw new IOException("Input data invalid");
        }

        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please initialize before sharing media");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        int responseCode;
        CustomHttpURLConnection customHttpClient = null;

        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("userId", mUserRecord.getUserId());
            data.put("token", mUserRecord.getToken());
            data.put("step", "1");
            // Null and empty fields are both sent as "", so every key is always present in the
            // request.
            data.put("hash", (dat.mediaContent.mediaHash != null && dat.mediaContent.mediaHash.length() > 0) ? dat.mediaContent.mediaHash : "");
            data.put("event", (dat.mediaContent.mediaEvent != null && dat.mediaContent.mediaEvent.length() > 0) ? dat.mediaContent.mediaEvent : "");
            data.put("tags", (dat.mediaContent.mediaTag != null && dat.mediaContent.mediaTag.length() > 0) ? dat.mediaContent.mediaTag : "");
            data.put("tagsUser", "");

            data.put("loc", (dat.mediaContent.mediaLoc != null && dat.mediaContent.mediaLoc.length() > 0) ? dat.mediaContent.mediaLoc : "");
            data.put("tel", (dat.mediaContent.mediaTelNo != null && dat.mediaContent.mediaTelNo.length() > 0) ? dat.mediaContent.mediaTelNo : "");
            data.put("sms", (dat.mediaContent.mediaInfoSMS != null && dat.mediaContent.mediaInfoSMS.length() > 0) ? dat.mediaContent.mediaInfoSMS : "");

            // Only one contact goes into "info", chosen in this order: email, then link, then SMS.
            // Email gets a "mailto:" prefix and SMS an "sms:" prefix. The SMS number is also sent
            // on its own under "sms".
            String info = "";
            if (dat.mediaContent.mediaInfoEmail != null && dat.mediaContent.mediaInfoEmail.length() > 0) {
                info = "mailto:" + dat.mediaContent.mediaInfoEmail;
            } else if (dat.mediaContent.mediaInfoLink != null && dat.mediaContent.mediaInfoLink.length() > 0) {
                info = dat.mediaContent.mediaInfoLink;
            } else if (dat.mediaContent.mediaInfoSMS != null && dat.mediaContent.mediaInfoSMS.length() > 0) {
                info = "sms:" + dat.mediaContent.mediaInfoSMS;
            }

            data.put("info", info);
            // A non-empty URL is sent with the literal prefix "0": added. For example, a URL value
            // x becomes "0":x.
            data.put("relLink", (dat.mediaContent.mediaURL != null && dat.mediaContent.mediaURL.length() > 0) ? "\"0\":" + dat.mediaContent.mediaURL : "");
            data.put("restrictLocation", "");

            data.put("desc", (dat.mediaContent.mediaDesc != null && dat.mediaContent.mediaDesc.length() > 0) ? dat.mediaContent.mediaDesc : "");
            data.put("eventId", (dat.mediaContent.mediaEventId != null && dat.mediaContent.mediaEventId.length() > 0) ? dat.mediaContent.mediaEventId : "");
            data.put("eventType", (dat.mediaContent.mediaEventType != null && dat.mediaContent.mediaEventType.length() > 0) ? dat.mediaContent.mediaEventType : "");
            data.put("shMode", (dat.mediaContent.mediaShMode != null && dat.mediaContent.mediaShMode.length() > 0) ? dat.mediaContent.mediaShMode : "");

            data.put("gpsLat", (dat.mediaContent.mediaGPSLat != null && dat.mediaContent.mediaGPSLat.length() > 0) ? dat.mediaContent.mediaGPSLat : "");
            data.put("gpsLong", (dat.mediaContent.mediaGPSLong != null && dat.mediaContent.mediaGPSLong.length() > 0) ? dat.mediaContent.mediaGPSLong : "");

            data.put("domain", "1");
            data.put("comment", comment == null ? "" : comment);
            data.put("shOther", "");
            data.put("locale", locale);
            // This overload sends the destination under the key "dist". The DraggedMedia overload
            // sends it under "destination".
            data.put("dist", (dat.mediaContent.mDestination != null) ? dat.mediaContent.mDestination : "");
            data.put("deviceId", dat.mediaContent.mDevice);
            data.put("sdk_version", "android_" + getVersion());

            customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "image/upload", "POST");
            customHttpClient.addParams(data);
            customHttpClient.establish();
            responseCode = customHttpClient.getResponseCode();

            if (responseCode == 200) {
                String retData = customHttpClient.getResponse();
                // Success is decided by a plain text match on "code":"0" with no spaces around the
                // colon; the body is not parsed. Any other 200 body returns false instead of
                // throwing.
                if (retData.contains("\"code\":\"0\"")) {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    return true;
                } else {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    return false;
                }
            } else if (responseCode == 502 || responseCode == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("Server Error Code = " + responseCode);
            }

        } catch (IOException ex) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        }
    }

    /**
     * Shares a dragged media
     *
     * @param dat     dragged media
     * @param comment Comment on the media
     * @return true if the server accepted the share, false otherwise
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public boolean shareMedia(DraggedMedia dat, String comment) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        // This overload checks only dat itself, because the media fields sit directly on
        // DraggedMedia.
        if (dat == null) {
            throw new IOException("Input data invalid");
        }

        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please initialize before sharing media");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        int responseCode;
        CustomHttpURLConnection customHttpClient = null;

        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("userId", mUserRecord.getUserId());
            data.put("token", mUserRecord.getToken());
            data.put("step", "1");
            data.put("hash", (dat.mediaHash != null && dat.mediaHash.length() > 0) ? dat.mediaHash : "");
            data.put("event", (dat.mediaEvent != null && dat.mediaEvent.length() > 0) ? dat.mediaEvent : "");
            data.put("tags", (dat.mediaTag != null && dat.mediaTag.length() > 0) ? dat.mediaTag : "");
            data.put("tagsUser", "");

            data.put("loc", (dat.mediaLoc != null && dat.mediaLoc.length() > 0) ? dat.mediaLoc : "");
            data.put("tel", (dat.mediaTelNo != null && dat.mediaTelNo.length() > 0) ? dat.mediaTelNo : "");
            data.put("sms", (dat.mediaInfoSMS != null && dat.mediaInfoSMS.length() > 0) ? dat.mediaInfoSMS : "");

            String info = "";
            if (dat.mediaInfoEmail != null && dat.mediaInfoEmail.length() > 0) {
                info = "mailto:" + dat.mediaInfoEmail;
            } else if (dat.mediaInfoLink != null && dat.mediaInfoLink.length() > 0) {
                info = dat.mediaInfoLink;
            } else if (dat.mediaInfoSMS != null && dat.mediaInfoSMS.length() > 0) {
                info = "sms:" + dat.mediaInfoSMS;
            }

            data.put("info", info);
            data.put("relLink", (dat.mediaURL != null && dat.mediaURL.length() > 0) ? "\"0\":" + dat.mediaURL : "");
            data.put("restrictLocation", "");

            data.put("desc", (dat.mediaDesc != null && dat.mediaDesc.length() > 0) ? dat.mediaDesc : "");
            data.put("eventId", (dat.mediaEventId != null && dat.mediaEventId.length() > 0) ? dat.mediaEventId : "");
            data.put("eventType", (dat.mediaEventType != null && dat.mediaEventType.length() > 0) ? dat.mediaEventType : "");
            data.put("shMode", (dat.mediaShMode != null && dat.mediaShMode.length() > 0) ? dat.mediaShMode : "");

            data.put("gpsLat", (dat.mediaGPSLat != null && dat.mediaGPSLat.length() > 0) ? dat.mediaGPSLat : "");
            data.put("gpsLong", (dat.mediaGPSLong != null && dat.mediaGPSLong.length() > 0) ? dat.mediaGPSLong : "");

            data.put("domain", "1");
            data.put("comment", comment == null ? "" : comment);
            data.put("shOther", "");
            data.put("locale", locale);

            data.put("destination", (dat.mDestination != null) ? dat.mDestination : "");
            data.put("deviceId", dat.mDevice);
            data.put("sdk_version", "android_" + getVersion());

            customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "image/upload", "POST");
            customHttpClient.addParams(data);
            customHttpClient.establish();
            responseCode = customHttpClient.getResponseCode();

            if (responseCode == 200) {
                String retData = customHttpClient.getResponse();
                if (retData.contains("\"code\":\"0\"")) {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    return true;
                } else {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    }
                    return false;
                }
            } else if (responseCode == 502 || responseCode == 404) {
                throw new IOException("404/502 Error");
            } else {
                // Unlike the other calls, any status other than 200, 404 or 502 is reported here
                // as "SDK Key Invalid Error" rather than with the numeric code.
                throw new IOException("SDK Key Invalid Error");
            }

        } catch (IOException ex) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        }
    }

    /**
     * Retrieves the Recommend User Search List
     *
     * @param searchText the user text input
     * @param after      value sent as the after parameter
     * @param offset     retrieve data with offset index
     * @param limit      limit of list to be retrieved
     * @return the search result
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendUserObject userSearch(String searchText, Integer after, Integer offset, Integer limit) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);

        if (userId == null || userId == -1) {
            throw new IOException("Please authenticate before retrieving recommend user search data");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        Gson gson = new Gson();
        int responseCode;
        CustomHttpURLConnection customHttpClient = null;
        RecommendUserObject robj;

        try {
            // The nested try blocks split the cleanup. The inner catch releases the connection and
            // sets it to null on IOException. The outer catch then releases only for other
            // throwables, such as a Gson parse error, so no path releases twice.
            try {
                HashMap<String, String> data = new HashMap<>();
                data.put("userId", mUserRecord.getUserId());
                data.put("token", mUserRecord.getToken());
                data.put("searchText", (searchText != null) ? searchText : "");
                // A null paging value is sent as an empty string, and a number is sent as its
                // decimal text. For example, an offset of 20 is sent as "20".
                data.put("after", ((after != null) ? after : "") + "");
                data.put("offset", ((offset != null) ? offset : "") + "");
                data.put("limit", ((limit != null) ? limit : "") + "");
                data.put("sdk_version", "android_" + getVersion());

                customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "user/search", "POST");
                customHttpClient.addParams(data);
                customHttpClient.establish();
                responseCode = customHttpClient.getResponseCode();

                if (responseCode == 200) {
                    String retData = customHttpClient.getResponse();

                    // A JSON syntax error here, or a null result from fromJson, raises an
                    // unchecked exception. The outer catch releases the connection and rethrows
                    // it.
                    robj = gson.fromJson(retData, RecommendUserObject.class);

                    // A response that parses but fails isValid() is treated like a transport
                    // failure and raised as an IOException.
                    if (!robj.isValid()) {
                        throw new IOException("Recommend User Search Object not valid");
                    }
                } else if (responseCode == 502 || responseCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (customHttpClient != null) {
                    customHttpClient.release();
                }
                customHttpClient = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Complete Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw ex;
            }
        } catch (Throwable e) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            throw e;
        }

        // This line is reached only after a 200 response with a valid object, so the connection is
        // non-null here.
        customHttpClient.release();
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return robj;
    }

    /**
     * Fills in the large preview image path of the given media from the server
     *
     * @param data Dragged Media Object
     * @return the same object with its large preview path set
     * @throws IOException if any errors occurs
     */
    @RequiresPermission("android.permission.INTERNET")
    public DraggedMedia wifiDataFillInLargePreviewPath(DraggedMedia data) throws IOException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Only the existence of a stored user is checked. No user record is read, and the request
        // below carries no userId or token.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);

        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving wifi large preview path");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Retrieve Wifi Large Preview Path Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        int responseCode;
        CustomHttpURLConnection customHttpClient = null;

        try {
            try {
                HashMap<String, String> input = new HashMap<>();
                // Only the part of the hash before the first "_" is sent. For example, "abc_2" is
                // sent as "abc", and a hash with no "_" is sent whole. A null data or null
                // mediaHash fails here before any connection is opened, and the outer catch
                // rethrows it.
                input.put("hash", data.mediaHash.split("_")[0]);
                input.put("sdk_version", "android_" + getVersion());

                customHttpClient = new CustomHttpURLConnection(domainName[mDomain] + "image/getbigimage", "POST");
                customHttpClient.addParams(input);
                customHttpClient.establish();
                responseCode = customHttpClient.getResponseCode();

                if (responseCode == 200) {
                    String retData = customHttpClient.getResponse();
                    JsonObject jObject = new JsonParser().parse(retData).getAsJsonObject();
                    // Both a "0" code and a "bigurl" field are required. The passed object is
                    // changed in place, and that same instance is returned.
                    if (jObject.get("code").getAsString().equals("0") && jObject.has("bigurl")) {
                        data.mediaPreviewLargeImagePath = jObject.get("bigurl").getAsString();
                    } else {
                        throw new IOException("Retrieve Large Preview Path Fail, please check input");
                    }
                } else if (responseCode == 502 || responseCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (customHttpClient != null) {
                    customHttpClient.release();
                }
                customHttpClient = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Complete Retrieve Wifi Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw ex;
            }
        } catch (Throwable e) {
            if (customHttpClient != null) {
                customHttpClient.release();
            }
            throw e;
        }

        // This line is reached only after the large preview path has been stored, so the
        // connection is non-null here.
        customHttpClient.release();
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Retrieve Wifi Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return data;
    }
}
