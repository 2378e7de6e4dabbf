package com.pelvinor.sdk.controller;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.model.RecommendUserObject;
import com.pelvinor.sdk.model.SharedObject;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Main class of the SDK.
 */

public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback
{

    /** Context object, use for various module */
    private static Context mContext;

    private static String[] domainName = {"https://api1.platform.example/", "https://api2.platform.example/", "https://api3.platform.example/"};
    private static String[] shareName = {"https://share1.platform.example/", "https://share2.platform.example/", "https://share3.platform.example/"};
    /**
     * Index into both domainName and shareName, so it must stay within 0 to 2 or every request and
     * share link fails with ArrayIndexOutOfBoundsException.
     */
    private static int mDomain = 0;

    /**
     * Get recommend list from the server
     * @param after pagination parameter, sent empty when null
     * @param offset pagination parameter, sent empty when null
     * @param limit maximum number of records to fetch, sent empty when null
     * @param tags tags to search, sent empty when null
     * @param locationString location text sent as the nearby query
     * @param latitude Latitude for nearby query, only sent when within -85.05115 and 85.05115
     * @param longitude Longitude for nearby query, only sent when within -180 and 180
     * @param distance Distance for nearby query, only sent when not negative
     * @param options additional data options
     * @param filterTags Filter tags
     * @param isExactLocationString use the "nearby" function instead of "recommend"
     * @return Recommended data, media content
     * @throws IOException operation error
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendObject getRecommendList(Integer after, Integer offset, Integer limit, String tags, String locationString, Double latitude, Double longitude, Double distance, String options, String filterTags, boolean isExactLocationString) throws IOException, NullPointerException {
        // A missing permission is reported as NullPointerException, not IOException, so callers
        // have to catch both to handle every failure of this method.
        if(!checkNetworkPermission())
            throw new NullPointerException("Permission not granted");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext, mUserId);

        // A null or -1 id means no stored user, so nothing is sent to the server.
        if(mUserId == null || mUserId == -1)
            throw new IOException("Please authenticate before retrieving recommend data");

        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get Recommend Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        CustomHttpURLConnection mConn = null;
        RecommendObject ro;
        try{

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            // Null pagination values are sent as empty strings, so the key is always present in
            // the request.
            param.put("after", after != null ? String.valueOf(after) : "");
            param.put("offset", offset != null ? String.valueOf(offset) : "");
            param.put("limit", limit != null ? String.valueOf(limit) : "");
            param.put("restrictLocation", "");
            param.put("tags", tags != null ? tags : "");
            param.put("nearBy", locationString != null ? locationString : "");
            // Out-of-range or null coordinates are left out entirely rather than sent empty, so
            // the server receives no lat key at all.
            if(latitude != null && latitude.doubleValue() >= -85.05115 && latitude.doubleValue() <= 85.05115)
                param.put("lat", String.valueOf(latitude));
            if(longitude != null && longitude.doubleValue() >= -180 && longitude.doubleValue() <= 180)
                param.put("long", String.valueOf(longitude));
            // Zero is a valid distance. Only negative or null values are dropped.
            if(distance != null && distance.doubleValue() >= 0)
                param.put("dist", String.valueOf(distance));
            param.put("option", options == null ? "" : options);
            param.put("filter", filterTags == null ? "" : filterTags);
            // The flag only switches the server function name; the other parameters are the same
            // either way.
            param.put("func", isExactLocationString ? "nearby" : "recommend");
            param.put("sdk_version", "android_" + CyPhy.getVersion());

            mConn = new CustomHttpURLConnection(domainName[mDomain]+"image/recommend", "POST");
            mConn.addParams(param);

            int code = mConn.getResponseCode();
            if(code == 200) {
                String json = mConn.getResponse();
                // Gson returns null for an empty body, so the isValid() call then throws
                // NullPointerException, which the catch below rethrows as is.
                RecommendResponseObject tmp = new Gson().fromJson(json, RecommendResponseObject.class);

                // A 200 reply whose body fails isValid() is still an error and surfaces as
                // IOException.
                if(tmp.isValid()) {
                    ro = tmp.toRecommendObject();

                    // Resolve each image URL
                    for (RecommendResponseObject.Img img : ro.getImgs()) {
                        // Image URLs are rewritten in place before the object is returned, so
                        // callers get resolved URLs.
                        img.setUrl(Tools.parseUrl(mContext, img.getUrl()));
                    }
                } else {
                    throw new IOException("Your project does not contain any beacons");
                }
            }
            else if(code == 502 || code == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("SDK Key Invalid Error");
            }
        } catch (IOException | NullPointerException e) {
            if(mConn!=null) mConn.release();
            // Nulled after release so the finally block does not release the same connection a
            // second time; on success only the finally block releases it.
            mConn = null;
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Recommend Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            throw e;
        } finally {
            if(mConn!=null) mConn.release();
        }
        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Recommend Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        return ro;
    }


    /**
     * Get recommend user list
     * @param after pagination parameter, sent empty when null
     * @param offset pagination parameter, sent empty when null
     * @param limit maximum number of users to fetch, sent empty when null
     * @return Recommended user data
     * @throws IOException operation error
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendUserObject getRecommendUserList(Integer after, Integer offset, Integer limit) throws IOException {
        if(!checkNetworkPermission())
            throw new NullPointerException("Permission not granted");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext, mUserId);

        // Same precondition as getRecommendList: a stored user must exist before any request is
        // made.
        if(mUserId == null || mUserId == -1)
            throw new IOException("Please authenticate before retrieving recommend user data");

        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get User List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        CustomHttpURLConnection mConn = null;
        RecommendUserObject tmp;
        try{

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            param.put("after", after != null ? String.valueOf(after) : "");
            param.put("offset", offset != null ? String.valueOf(offset) : "");
            param.put("limit", limit != null ? String.valueOf(limit) : "");
            param.put("sdk_version", "android_" + CyPhy.getVersion());

            mConn = new CustomHttpURLConnection(domainName[mDomain]+"user/recommend", "POST");
            mConn.addParams(param);
            // This request opens the connection explicitly before reading the response code.
            mConn.establish();

            int code = mConn.getResponseCode();
            if(code == 200) {
                String json = mConn.getResponse();
                tmp = new Gson().fromJson(json, RecommendUserObject.class);
                // A 200 reply with an invalid body is turned into IOException.
                if(!tmp.isValid())
                    throw new IOException("Recommend User Object not valid");
            } else if(code == 502 || code == 404) {
                throw new IOException("404/502 Error");
            } else {
                // Unlike getRecommendList, other codes are reported with their numeric value.
                throw new IOException("Server Error Code = " + code);
            }
        } catch (Exception e) {
            if(mConn!=null) mConn.release();
            mConn = null;
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get User List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            // The catch takes any Exception, yet only IOException is declared; this rethrow still
            // compiles because the try body throws only IOException and unchecked exceptions,
            // which pass through unchanged.
            throw e;
        } finally {
            if(mConn!=null) mConn.release();
        }
        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get User List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        return tmp;
    }

    /*------------------ Deep Link Parameter Function ----------------------*/

    public String getShareLink(Context context, CyPhyDat obj) {

        String url;

        // When both ids are non-empty the link just names them and j is left empty. Otherwise the
        // content itself is packed into j below.
        if(obj.mediaContent.mShareId!=null && obj.mediaContent.mShareId.length()>0 && obj.mediaContent.mImageId!=null && obj.mediaContent.mImageId.length()>0)
            url = String.format(shareName[mDomain]+"sharing.php?imgID=%s&shareID=%s&j=%s", obj.mediaContent.mImageId, obj.mediaContent.mShareId, "");
        else {

            String desc = "";
            String tel = "";
            String info = "";
            String gps = "";
            String Url = "";
            String event = "";
            String eventId = "";
            String bigurl = "";
            String relLink = "";
            String exp = "";

            if (obj.mediaContent.mediaDesc != null)
                desc = obj.mediaContent.mediaDesc;
            if (obj.mediaContent.mediaTelNo != null)
                tel = obj.mediaContent.mediaTelNo;
            // Only one contact goes into info, in this priority: email with "mailto:", then link
            // as is, then SMS with "sms:". Empty strings are skipped like nulls.
            if (obj.mediaContent.mediaInfoEmail != null && obj.mediaContent.mediaInfoEmail.length() > 0)
                info = "mailto:" + obj.mediaContent.mediaInfoEmail;
            else if (obj.mediaContent.mediaInfoLink != null && obj.mediaContent.mediaInfoLink.length() > 0)
                info = obj.mediaContent.mediaInfoLink;
            else if (obj.mediaContent.mediaInfoSMS != null && obj.mediaContent.mediaInfoSMS.length() > 0)
                info = "sms:" + obj.mediaContent.mediaInfoSMS;
            // Set only when both coordinates exist, joined with a colon, e.g. 22.3 and 114.1 give
            // "22.3:114.1".
            if (obj.mediaContent.mediaGPSLat != null && obj.mediaContent.mediaGPSLong != null)
                gps = obj.mediaContent.mediaGPSLat + ":" + obj.mediaContent.mediaGPSLong;
            if (obj.mediaContent.mediaPreviewImagePath != null) {
                Url = obj.mediaContent.mediaPreviewImagePath;
            }
            if (obj.mediaContent.mediaEvent != null) {
                event = obj.mediaContent.mediaEvent;
            }
            if (obj.mediaContent.mediaEventId != null) {
                eventId = obj.mediaContent.mediaEventId;
            }
            if (obj.mediaContent.mediaPreviewLargeImagePath != null) {
                bigurl = obj.mediaContent.mediaPreviewLargeImagePath;
            }
            if (obj.mediaContent.mediaURL != null) {
                relLink = obj.mediaContent.mediaURL;
            }
            if (obj.mediaContent.mediaDel != null) {
                exp = obj.mediaContent.mediaDel;
            }

            // Empty values are still written as empty strings, so every key is always present.
            // relLink always gets the "0:" prefix, so an empty mediaURL yields "0:".
            String str = "{\"desc\":\"" + desc +
                                "\",\"expiry\":\"" + exp +
                                "\",\"tel\":\"" + tel +
                                "\",\"info\":\"" + info +
                                "\",\"gps\":\"" + gps +
                                "\",\"url\":\"" + Url +
                                "\",\"event\":\"" + event +
                                "\",\"eventId\":\"" + eventId +
                                "\",\"bigurl\":\"" + bigurl +
                                "\",\"relLink\":\"" + 0 + ":" + relLink +
                                "\"}";

            byte[] ba = str.getBytes(StandardCharsets.UTF_8);
            // The fallback link carries no ids and always uses the first share host. The content
            // travels in j as Base64 of the UTF-8 JSON, and NO_WRAP keeps line breaks out of the
            // query string.
            url = String.format(shareName[0]+"sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(ba, Base64.NO_WRAP));

        }

        return url;
    }

    public String getShareLink(Context context, DraggedMedia obj) {

        String url;

        // Same rule as the CyPhyDat overload: both ids must be non-empty to link by id.
        if(obj.mShareId!=null && obj.mShareId.length()>0 && obj.mImageId!=null && obj.mImageId.length()>0)
            url = String.format(shareName[mDomain]+"sharing.php?imgID=%s&shareID=%s&j=%s", obj.mImageId, obj.mShareId, "");
        else {

            String desc = "";
            String tel = "";
            String info = "";
            String gps = "";
            String Url = "";
            String event = "";
            String eventId = "";
            String bigurl = "";
            String relLink = "";
            String exp = "";

            if (obj.mediaDesc != null)
                desc = obj.mediaDesc;
            if (obj.mediaTelNo != null)
                tel = obj.mediaTelNo;
            if (obj.mediaInfoEmail != null && obj.mediaInfoEmail.length() > 0)
                info = "mailto:" + obj.mediaInfoEmail;
            else if (obj.mediaInfoLink != null && obj.mediaInfoLink.length() > 0)
                info = obj.mediaInfoLink;
            else if (obj.mediaInfoSMS != null && obj.mediaInfoSMS.length() > 0)
                info = "sms:" + obj.mediaInfoSMS;
            if (obj.mediaGPSLat != null && obj.mediaGPSLong != null)
                gps = obj.mediaGPSLat + ":" + obj.mediaGPSLong;
            // The url field here is filled from the large preview path, the same source as bigurl
            // below.
            if (obj.mediaPreviewLargeImagePath != null) {
                Url = obj.mediaPreviewLargeImagePath;
            }
            if (obj.mediaEvent != null) {
                event = obj.mediaEvent;
            }
            if (obj.mediaEventId != null) {
                eventId = obj.mediaEventId;
            }
            if (obj.mediaPreviewLargeImagePath != null) {
                bigurl = obj.mediaPreviewLargeImagePath;
            }
            if (obj.mediaURL != null) {
                relLink = obj.mediaURL;
            }
            if (obj.mediaDel != null) {
                exp = obj.mediaDel;
            }

            String str = "{\"desc\":\"" + desc +
                    "\",\"expiry\":\"" + exp +
                    "\",\"tel\":\"" + tel +
                    "\",\"info\":\"" + info +
                    "\",\"gps\":\"" + gps +
                    "\",\"url\":\"" + Url +
                    "\",\"event\":\"" + event +
                    "\",\"eventId\":\"" + eventId +
                    "\",\"bigurl\":\"" + bigurl +
                    "\",\"relLink\":\"" + 0 + ":" + relLink +
                    "\"}";

            byte[] ba = str.getBytes(StandardCharsets.UTF_8);
            url = String.format(shareName[0]+"sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(ba, Base64.NO_WRAP));

        }

        return url;
    }

    public String getShareLink(ImageDetailObject obj) {
        String url;

        // Same id rule as the other overloads, read through getters.
        if(obj.getShareid()!=null && obj.getShareid().length()>0 && obj.getImageid()!=null && obj.getImageid().length()>0)
            url = String.format(shareName[mDomain]+"sharing.php?imgID=%s&shareID=%s&j=%s", obj.getImageid(), obj.getShareid(), "");
        else {

            String desc = "";
            String tel = "";
            String info = "";
            String gps = "";
            String Url = "";
            String event = "";
            String eventId = "";
            String bigurl = "";
            String relLink = "";

            if (obj.getDesc() != null)
                desc = obj.getDesc();
            if (obj.getTel() != null)
                tel = obj.getTel();
            if (obj.getInfo() != null)
                info = obj.getInfo();
            if (obj.getGpsLat() != null && obj.getGpsLong() != null)
                gps = obj.getGpsLat() + ":" + obj.getGpsLong();
            if (obj.getUrl() != null) {
                Url = obj.getUrl();
            }
            if (obj.getEvent() != null) {
                event = obj.getEvent();
            }
            if (obj.getEventId() != null) {
                eventId = obj.getEventId();
            }
            if (obj.getBigurl() != null) {
                bigurl = obj.getBigurl();
            }
            if (obj.getRelLink() != null) {
                relLink = obj.getRelLink();
            }

            // Unlike the other overloads, this JSON has no expiry key, and info is copied as is
            // with no scheme prefix.
            String str = "{\"desc\":\"" + desc +
                    "\",\"tel\":\"" + tel +
                    "\",\"info\":\"" + info +
                    "\",\"gps\":\"" + gps +
                    "\",\"url\":\"" + Url +
                    "\",\"event\":\"" + event +
                    "\",\"eventId\":\"" + eventId +
                    "\",\"bigurl\":\"" + bigurl +
                    "\",\"relLink\":\"" + 0 + ":" + relLink +
                    "\"}";
            byte[] ba = str.getBytes(StandardCharsets.UTF_8);
            url = String.format(shareName[0]+"sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(ba, Base64.NO_WRAP));
        }

        return url;
    }

    /**
     * Get the share list of a user.
     * @param after pagination parameter, sent empty when null
     * @param limit maximum number of records to fetch, sent empty when null
     * @param targetUserId if not null indicate use the userId to fetch the share list, otherwise fetch own list with default user
     * @return Share list data
     * @throws IOException operation error
     */
    @RequiresPermission("android.permission.INTERNET")
    public SharedObject getShareList(Integer after, Integer limit, String targetUserId) throws IOException {
        if(!checkNetworkPermission())
            throw new NullPointerException("Permission not granted");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext, mUserId);

        // The share list also needs the stored token, which is sent below.
        if(mUserId == null || mUserId == -1)
            throw new IOException("Please authenticate before retrieving like data");

        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get Share List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        CustomHttpURLConnection mConn = null;
        SharedObject so;
        try{

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            param.put("token", mUserRecord.getToken());
            // A null target fetches the caller's own list by reusing the stored user id.
            param.put("userIdTarget", targetUserId!=null?targetUserId:mUserRecord.getUserId()); // target User
            param.put("limit", limit != null ? String.valueOf(limit) : "");
            param.put("after", after != null ? String.valueOf(after) : "");
            // The locale is always sent as "zh_TW", whatever the device locale is.
            param.put("locale", "zh_TW");
            param.put("sdk_version", "android_" + CyPhy.getVersion());

            mConn = new CustomHttpURLConnection(domainName[mDomain]+"my/images", "POST");
            mConn.addParams(param);
            mConn.establish();

            int code = mConn.getResponseCode();
            if(code == 200) {
                String json = mConn.getResponse();
                so = new Gson().fromJson(json, SharedObject.class);
                if(!so.isValid()) {
                    // so.code is the server's own status from the body, not the HTTP code, which
                    // was 200 here.
                    throw new IOException("Get Share list fail, response code = " + so.code);
                }
            } else if(code == 502 || code == 404) {
                throw new IOException("404/502 Error");
            } else {
                throw new IOException("Server Error Code = " + code);
            }
        } catch (IOException e) {
            if(mConn!=null) mConn.release();
            mConn = null;
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Share List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            throw e;
        } finally {
            if(mConn!=null) mConn.release();
        }
        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Share List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        return so;
    }

    /**
     * Get the id of current logged user
     * @return userId of the first user record in the database, or null if there is none or it cannot be read
     */
    public String getUserId() {
        // Checked before use, because getInstance() may return null here.
        if(CyPhyDatabaseHandler.getInstance() == null) return null;

        try {
            List<UserRecord> mList = CyPhyDatabaseHandler.getInstance().getAllUserRecord("DB_PASSWORD_PLACEHOLDER", mContext);

            if (mList != null && mList.size() > 0)
                return mList.get(0).getUserId();
            else return null;

        } catch (Exception e) {
            return null;
        }
    }

}
