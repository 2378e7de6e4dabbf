/*
 * Gson model of a recommendation response. It holds a result code, an error message, an "after"
 * value, a header image url and a list of images. Each Img carries counts, like state, location
 * and distance, plus its own list of User entries. The copy constructor and toRecommendObject turn
 * a parsed response into a RecommendObject that shares the same field values. Img has setters for
 * commentNum, collectCount, isLike and url, so those values can be changed after parsing.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RecommendResponseObject {
    /**
     * code and errMsg are private, so subclasses reach code only through isValid. after,
     * imgHeaderUrl and imgs are protected.
     */
    @SerializedName("code") private String code;

    @SerializedName("errMsg") private String errMsg;

    @SerializedName("after") protected Integer after;
    @SerializedName("imgHeaderUrl") protected String imgHeaderUrl;
    @SerializedName("imgs") protected List<RecommendResponseObject.Img> imgs = new ArrayList<>();

    /**
     * Copies field by field. imgs is assigned by reference, not cloned, so the new object and rro
     * share one list and one set of Img objects. A null rro throws NullPointerException on the
     * first access.
     */
    public RecommendResponseObject(RecommendResponseObject rro) {
        this.code = rro.code;
        this.errMsg = rro.errMsg;
        this.after = rro.after;
        this.imgHeaderUrl = rro.imgHeaderUrl;
        this.imgs = rro.imgs;
    }

    public Integer getAfter() {
        return after;
    }

    public String getImgHeaderUrl() {
        return imgHeaderUrl;
    }

    public List<RecommendResponseObject.Img> getImgs() {
        return imgs;
    }

    public boolean isValid() {
        // A null code counts as invalid. Only "0" counts as valid.
        return this.code != null && this.code.equals("0");
    }

    /**
     * Creates the subclass from this object through the copy constructor above, so the result
     * shares this object's imgs list.
     */
    public RecommendObject toRecommendObject() {
        return new RecommendObject(this);
    }

    /**
     * A user attached to an image, with id, name and profile image url. toString gives its JSON
     * form.
     */
    public class User {
        @SerializedName("userid") protected String userid;
        @SerializedName("username") protected String username;
        @SerializedName("profileImgURL") protected String profileImgURL;

        public String getProfileImgURL() {
            return profileImgURL;
        }
        public String getUserid() {
            return userid;
        }
        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * One recommended image. The JSON keys are lowercase ("bigurl", "imageid", "shareid",
     * "nearbymedistance"), and the getter names follow them. Numeric fields are boxed, so keys
     * that are missing read as null.
     */
    public class Img {
        @SerializedName("heightScale") private Float heightScale;
        @SerializedName("bigurl") protected String bigurl;
        @SerializedName("collectCount") protected Integer collectCount;
        @SerializedName("commentNum") private Integer commentNum;
        @SerializedName("desc") protected String desc;
        @SerializedName("deviceId") protected String deviceId;
        @SerializedName("eventId") private String eventId;
        @SerializedName("hash") protected String hash;
        @SerializedName("imageid") protected String imageid;
        @SerializedName("isLike") protected Boolean isLike;
        @SerializedName("shareid") protected String shareid;
        @SerializedName("url") protected String url;
        @SerializedName("userid") protected String userid;
        @SerializedName("users") protected List<User> users = new ArrayList<>();
        @SerializedName("event") protected String event;
        @SerializedName("dist") protected String dist;
        @SerializedName("location") protected String location;
        /**
         * Double, unlike dist just above, which stays a String. Read it through
         * getNearbymedistance.
         */
        @SerializedName("nearbymedistance") private Double  nearbymedistance;
        @SerializedName("time") protected Integer time;

        /**
         * This setter, setCollectCount and setIsLike change parsed values in place. If the Img
         * came through toRecommendObject, the RecommendObject sees the same change because it
         * shares the list.
         */
        public void setCommentNum(Integer commentNum) {
            this.commentNum = commentNum;
        }

        public void setCollectCount(Integer collectCount) {
            this.collectCount = collectCount;
        }

        public void setIsLike(Boolean isLike) {
            this.isLike = isLike;
        }

        public Double getNearbymedistance() {
            return nearbymedistance;
        }

        public String getLocation() {
            return location;
        }

        public String getDist() {
            return dist;
        }

        public String getEvent() {
            return event;
        }

        public Integer getTime() {
            return time;
        }

        public String getBigurl() {
            return bigurl;
        }

        public Integer getCollectCount() {
            return collectCount;
        }

        public Integer getCommentNum() {
            return commentNum;
        }

        public String getDesc() {
            return desc;
        }

        public String getEventId() {
            return eventId;
        }

        public String getImageid() {
            return imageid;
        }

        public Boolean getIsLike() {
            return isLike;
        }

        public String getShareid() {
            return shareid;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String getUserid() {
            return userid;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public List<User> getUsers() {
            return users;
        }

        /**
         * Builds a new Gson on each call and writes every field, including private ones such as
         * heightScale and eventId.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
