/*
 * Same response shape as LikeObject, except that the images arrive grouped. Each imgs entry pairs
 * an event id with a list of image records. That list is named imgList in Java but read from the
 * JSON key "contents".
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LikeObjectWithEventGrouping {
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    @SerializedName("imgHeaderUrl")
    public String imgHeaderUrl;

    @SerializedName("after")
    public Integer after;

    @SerializedName("imgs")
    public List<Img> imgs = new ArrayList<>();

    public class Img {
        @SerializedName("eventId")
        public String eventId; // "", no eventid is "" or null

        @SerializedName("contents")
        public List<Content> imgList = new ArrayList<>();
    }

    public class Content {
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

        /**
         * collectTime is kept as the raw string from the response; nothing here parses it.
         */
        @SerializedName("collectTime")
        public String collectTime;
    }

    /**
     * Only code "0" counts as valid; a null code is invalid.
     */
    public boolean isValid() {
        return code != null && code.equals("0");
    }
}
