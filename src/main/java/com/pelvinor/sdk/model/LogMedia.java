/*
 * Holds one media record that Gson parses from a JSON file, and turns some of its raw strings into
 * ready-to-use values. initWithFileName reads the whole file through getJSON, rewrites an empty
 * "url" string into an empty object, and then lets Gson fill the fields. mPreviewImagePath and
 * mType have no @SerializedName; the caller sets them through setPreviewImagePath and setType. The
 * derived getters parse on every call: the GPS pair comes from "gps" or "loc", the email, SMS and
 * link values come from "info", and getURL chooses between the two paths of the nested Url object.
 */
package com.pelvinor.sdk.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class LogMedia {


    /**
     * Mode codes: WIFI_MODE is 1 and BEACON_MODE is 2.
     */
    static class TYPE {
        static int WIFI_MODE = 1;
        static int BEACON_MODE = 2;
    }

    /**
     * Target of the JSON "url" object, keyed "0" and "2". getURL returns mCommonPath when it is
     * non-empty and otherwise falls back to mAndroidPath.
     */
    private class Url {
        @SerializedName("0")
        private String mCommonPath = null;

        @SerializedName("2")
        private String mAndroidPath = null;

    }

    public String getBreakTime() {
        return mBreakTime;
    }

    public String getDeviceGps() {
        return mDeviceGps;
    }

    public String getEventGps() {
        return mEventGps;
    }

    /**
     * One entry of the JSON "message" array. period, type and url are all kept as the raw strings
     * from the JSON.
     */
    public class Message {
        public Message() {

        }


        @SerializedName("period")
        public String period;

        @SerializedName("type")
        public String type;

        @SerializedName("url")
        public String url;
    }

    @SerializedName("allowLoc")
    private String mAllowLoc = null;

    @SerializedName("desc")
    private String mDesc = null;

    @SerializedName("device")
    private String mDevice = null;

    /**
     * LogMedia has an implicit no-argument constructor, so Gson runs this initializer first. The
     * value stays -1 when the JSON has no "domain" key.
     */
    @SerializedName("domain")
    private int mDomain = -1;

    @SerializedName("event")
    private String mEvent = null;

    @SerializedName("eventId")
    private String mEventId = null;

    @SerializedName("breakTime")
    private String mBreakTime = null;

    @SerializedName("eventType")
    private String mEventType = null;

    @SerializedName("eventGps")
    private String mEventGps = null;
    @SerializedName("deviceGps")
    private String mDeviceGps = null;

    @SerializedName("hash")
    private String mHash = null;

    @SerializedName("info")
    private String mInfo = null;

    @SerializedName("loc")
    private String mLoc = null;

    private String mPreviewImagePath = null;

    @SerializedName("del")
    private String mDel = null;

    @SerializedName("dragAction")
    private String dragAction = null;

    @SerializedName("dragActionAfterSec")
    private String dragActionAfterSec = null;

    @SerializedName("sh")
    private String mShMode = null;

    @SerializedName("tags")
    private String mTag = null;

    @SerializedName("tel")
    private String mTelNo = null;

    @SerializedName("gps")
    private String mGPS = null;

    /**
     * Stays -1 until setType is called. Values can be compared with the TYPE codes 1 and 2.
     */
    private int mType = -1;

    @SerializedName("url")
    private Url mURL = null;

    @SerializedName("mediaId")
    private String mMediaId = null;

    @Nullable
    public String getImageId() {
        return mImageId;
    }

    public void setImageId(@NonNull String imageid) {
        this.mImageId = imageid;
    }

    @Nullable
    public String getShareId() {
        return mShareId;
    }

    public void setShareId(@NonNull String shareid) {
        this.mShareId = shareid;
    }

    @Nullable
    public String getDestination() {
        return mDestination;
    }

    public void setDestination(@NonNull String destination) {
        this.mDestination = destination;
    }

    @SerializedName("destination")
    private String mDestination = null;

    @SerializedName("shareid")
    private String mShareId = null;
    @SerializedName("imageid")
    private String mImageId = null;

    /**
     * Starts as an empty list, so a JSON without "message" still gives an empty list. An explicit
     * "message": null replaces it with null, so getMessages can return null.
     */
    @SerializedName("message")
    private List<Message> message = new ArrayList<>();



    /**
     * Reads the whole file as a UTF-8 string, or returns null on read failure.
     */
    @Nullable
    private static String getJSON(@NonNull String fileName) {
        String json = null;
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            // On a stream that has just been opened, available() reports the bytes left in the
            // file. That count is used as the buffer size for the whole file.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            // The charset is named as a string. Its UnsupportedEncodingException is an IOException
            // and is handled by the catch below.
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            // A missing or unreadable file yields null, and initWithFileName passes that null on
            // to its caller.
            return null;
        } finally {
            // Runs on both success and failure so the stream is always closed. A failure while
            // closing is ignored, so text that was already read is still returned.
            try {
                if (is != null)
                    is.close();
            } catch (IOException ex) {
                ;
            }
        }
        return json;
    }

    /**
     * static method for read a media content form json file .
     */
    @Nullable
    public static LogMedia initWithFileName(@NonNull String fileAbsolutePath) throws JsonSyntaxException {
        // A null result here (missing or unreadable file) makes this method return null. Text that
        // is not valid JSON instead makes Gson throw JsonSyntaxException, which is declared above.
        String result = getJSON(fileAbsolutePath);
        if (result != null) {
            // Gson maps "url" onto the Url object, so an empty string there is rewritten to an
            // empty object first. "url":"" becomes "url":{}, and getURL then returns null. Only
            // this exact compact spelling is matched; "url": "" with a space is left as it is.
            // Gson returns null for empty input, so an empty file also ends up as null.
            return new Gson().fromJson(result.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
        } else
            return null;
    }

    public String getDragAction() {
        return dragAction;
    }

    public void setDragAction(String dragAction) {
        this.dragAction = dragAction;
    }

    public String getDragActionAfterSec() {
        return dragActionAfterSec;
    }

    public void setDragActionAfterSec(String dragActionAfterSec) {
        this.dragActionAfterSec = dragActionAfterSec;
    }

    @Nullable
    public List<Message> getMessages() {
        return message;
    }
    @Nullable
    public String getDesc() {
        return mDesc;
    }

    @Nullable
    public String getEvent() {
        return mEvent;
    }

    @Nullable
    public String getMediaId() {
        return mMediaId;
    }

    @Nullable
    public String getDevice() {
        return mDevice;
    }

    @Nullable
    public String getEventId() {
        return mEventId;
    }

    @Nullable
    public String getDel() {
        return mDel;
    }

    @Nullable
    public String getEventType() {
        return mEventType;
    }

    /**
     * Returns the part before the first separator. It tries mGPS split on ':' first, then mGPS
     * split on ',', then mLoc split on ':'. Example: "25.03,121.56" has no ':', so the second rule
     * returns "25.03". split drops trailing empty strings, so "25.03:" gives only one part and
     * falls through to the later rules.
     */
    @Nullable
    public String getGPSLat() {
        // handle usual case
        if (mGPS != null && mGPS.length() > 0 && mGPS.contains(":") && mGPS.split(":").length > 1)
            return mGPS.split(":")[0];

        // handle usual case
        if (mGPS != null && mGPS.length() > 0 && mGPS.contains(",") && mGPS.split(",").length > 1)
            return mGPS.split(",")[0];

        // handle special case.
        if (mLoc != null && mLoc.length() > 0 && mLoc.contains(":") && mLoc.split(":").length > 1)
            return mLoc.split(":")[0];

        return null;
    }

    /**
     * Checks the same three rules in the same order as getGPSLat, but returns the second part.
     * Example: "25.03:121.56" gives "121.56". Anything after a second separator is ignored, so
     * "1:2:3" gives "2".
     */
    @Nullable
    public String getGPSLong() {
        // handle usual case
        if (mGPS != null && mGPS.length() > 0 && mGPS.contains(":") && mGPS.split(":").length > 1)
            return mGPS.split(":")[1];

        // handle usual case
        if (mGPS != null && mGPS.length() > 0 && mGPS.contains(",") && mGPS.split(",").length > 1)
            return mGPS.split(",")[1];
        // handle special case.
        if (mLoc != null && mLoc.length() > 0 && mLoc.contains(":") && mLoc.split(":").length > 1)
            return mLoc.split(":")[1];

        return null;
    }

    @Nullable
    public String getHash() {
        return mHash;
    }

    @Nullable
    public String getInfoEmail() {

        // The check uses contains, not a prefix test, and replace removes every "mailto:" found.
        // So "mailto:x" gives "x", and the marker is also stripped from the middle of the text.
        if (mInfo != null && mInfo.contains("mailto:")) {
            return mInfo.replace("mailto:", "");
        } else return null;

    }

    @Nullable
    public String getInfoLink() {
        // Looks only at the first 4 or 6 characters, so this is a starts-with test for "http" or
        // "coupon". The length must be strictly greater than the keyword's length, so "http" alone
        // returns null. A match returns mInfo unchanged, with no prefix removed.
        if (mInfo != null && ((mInfo.length() > 4 && mInfo.substring(0, 4).contains("http")) ||
                (mInfo.length() > 6 && mInfo.substring(0, 6).contains("coupon")))) {
            return mInfo;
        }

        return null;
    }

    @Nullable
    public String getInfoSMS() {
        // Like getInfoEmail, this matches "sms:" anywhere in the text and removes every occurrence
        // of it, so "sms:123" gives "123".
        if (mInfo != null && mInfo.contains("sms:")) {
            return mInfo.replace("sms:", "");
        }

        return null;

    }

    @Nullable
    public String getLoc() {
        return mLoc;
    }

    @Nullable
    public String getPreviewImagePath() {
        return mPreviewImagePath;
    }

    @Nullable
    public String getShMode() {
        return mShMode;
    }

    @Nullable
    public String getTag() {
        return mTag;
    }

    @Nullable
    public String getTelNo() {
        return mTelNo;
    }

    /**
     * Returns a primitive, so it never returns null despite the annotation. The value is -1 until
     * setType is called.
     */
    @Nullable
    public int getType() {
        return mType;
    }


    /**
     * Empty strings count as missing. After initWithFileName rewrites "url":"" to "url":{}, both
     * paths are null and this returns null.
     */
    @Nullable // return common url, else android url
    public String getURL() {
        if (mURL != null && mURL.mCommonPath != null && mURL.mCommonPath.length() > 0)
            return mURL.mCommonPath;

        if (mURL != null && mURL.mAndroidPath != null && mURL.mAndroidPath.length() > 0)
            return mURL.mAndroidPath;

        return null;
    }

    public void setPreviewImagePath(@NonNull String previewImagePath) {
        mPreviewImagePath = previewImagePath;
    }

    public void setType(@NonNull int type) {
        mType = type;
    }
}
