/*
 * Gson target for an image detail response: share and image ids, counts, description, links,
 * location, event data, a list of users and a status code. viewCount, commentNum, heightScale,
 * shMode and code have no getters, and code is read only by isValid. The copy constructor copies
 * every field into a new instance, which toImageDetailObject uses to build the subclass that has a
 * JSON toString.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ImageDetailResponseObject {
    @SerializedName("shareid")
    protected String shareid;
    @SerializedName("imageid")
    protected String imageid;
    @SerializedName("viewCount")
    private Integer viewCount;
    @SerializedName("commentNum")
    private Integer commentNum;
    @SerializedName("collectCount")
    protected Integer collectCount;
    @SerializedName("desc")
    protected String desc;
    @SerializedName("heightScale")
    private Float heightScale;
    @SerializedName("date")
    protected String date;
    @SerializedName("url")
    protected String url;
    @SerializedName("bigurl")
    protected String bigurl;
    @SerializedName("tel")
    protected String tel;
    @SerializedName("sms")
    protected String sms;
    @SerializedName("relLink")
    protected String relLink;
    @SerializedName("info")
    protected String info;
    @SerializedName("isLike")
    protected Boolean isLike;
    @SerializedName("gpsLat")
    protected String gpsLat;
    @SerializedName("gpsLong")
    protected String gpsLong;
    @SerializedName("event")
    protected String event;
    @SerializedName("eventId")
    protected String eventId;
    @SerializedName("eventType")
    private String eventType;
    @SerializedName("shMode")
    private String shMode;
    @SerializedName("users")
    public List<User> users = new ArrayList<>();
    @SerializedName("code")
    private String code;
    @SerializedName("errMsg")
    protected String errMsg;
    @SerializedName("hash")
    protected String hash;
    @SerializedName("deviceId")
    protected String deviceId;

    public String getHash() {
        return hash;
    }

    public String getShareid() {
        return shareid;
    }

    public String getImageid() {
        return imageid;
    }

    public Integer getCollectCount() {
        return collectCount;
    }

    public String getDesc() {
        return desc;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public String getBigurl() {
        return bigurl;
    }

    public String getTel() {
        return tel;
    }

    public String getSms() {
        return sms;
    }

    /**
     * relLink is the only field that has a setter.
     */
    public void setRelLink(String link) {
        relLink = link;
    }

    public String getRelLink() {
        return relLink;
    }

    public String getInfo() {
        return info;
    }

    public Boolean getIsLike() {
        return isLike;
    }

    public String getGpsLat() {
        return gpsLat;
    }

    public String getGpsLong() {
        return gpsLong;
    }

    public String getEvent() {
        return event;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventType() {
        return eventType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<User> getUsers() {
        return users;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Only code "0" counts as valid. A null code counts as invalid, as in FollowResult.
     */
    public boolean isValid() {
        return code != null && code.equals("0");
    }

    /**
     * Copies field by field without checking idro, so a null idro throws NullPointerException on
     * the first read. The users list and other objects are shared rather than cloned, so a change
     * made to users through one instance shows in the other.
     */
    public ImageDetailResponseObject(ImageDetailResponseObject idro) {
        shareid = idro.shareid;
        imageid = idro.imageid;
        viewCount = idro.viewCount;
        commentNum = idro.commentNum;
        collectCount = idro.collectCount;
        desc = idro.desc;
        heightScale = idro.heightScale;
        date = idro.date;
        url = idro.url;
        bigurl = idro.bigurl;
        tel = idro.tel;
        sms = idro.sms;
        relLink = idro.relLink;
        info = idro.info;
        isLike = idro.isLike;
        gpsLat = idro.gpsLat;
        gpsLong = idro.gpsLong;
        event = idro.event;
        eventId = idro.eventId;
        eventType = idro.eventType;
        shMode = idro.shMode;
        users = idro.users;
        code = idro.code;
        errMsg = idro.errMsg;
        hash = idro.hash;
        deviceId = idro.deviceId;
    }

    public ImageDetailObject toImageDetailObject() {
        // Returns a new subclass instance that holds this object's field values; this object
        // itself is not changed.
        return new ImageDetailObject(this);
    }

    /**
     * Reads the key "userid" in lower case, unlike the "userId" key used by the FriendListObject
     * entry types. Its toString renders just this user as JSON.
     */
    public class User {
        @SerializedName("userid")
        public String userid;
        @SerializedName("username")
        public String username;
        @SerializedName("profileImgURL")
        public String profileImgURL;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
