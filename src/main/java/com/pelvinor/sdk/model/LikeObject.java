/*
 * Gson target for a paged list of images. It holds a status code and message, a header image URL,
 * an after value, and image entries with ids, URLs, a description, event data and display data.
 * isValid checks only the code, so a valid response may still carry an empty imgs list.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LikeObject {
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    @SerializedName("imgHeaderUrl")
    public String imgHeaderUrl;

    /**
     * after is boxed, so a missing key leaves it null rather than 0.
     */
    @SerializedName("after")
    public Integer after;

    @SerializedName("imgs")
    public List<Img> imgs = new ArrayList<>();

    /**
     * Img has the same keys as LikeObjectWithEventGrouping.Content, except that it has no
     * collectTime.
     */
    public class Img {
        @SerializedName("heightScale")
        public Float heightScale;

        @SerializedName("shareid")
        public String shareid;

        @SerializedName("userid")
        public String userid;

        @SerializedName("url")
        public String url;

        @SerializedName("desc")
        public String desc;

        @SerializedName("bigurl")
        public String bigurl;

        @SerializedName("event")
        public String event;

        @SerializedName("eventId")
        public String eventId;

        @SerializedName("imageid")
        public String imageid;

        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("shMode")
        public String shMode;
    }

    /**
     * Only code "0" counts as valid; a null code is invalid.
     */
    public boolean isValid() {
        return code != null && code.equals("0");
    }

}
