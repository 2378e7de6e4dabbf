/*
 * Gson model of a beacon content response. It has header fields for the device, error code, range
 * and refresh, plus push settings, and it holds the playlist as area1 → slideshows → steps. Steps
 * can nest further steps to any depth. playlistCover and cpp each identify a playlist and a media
 * item, and message carries a list of period/type/url entries. The top-level class has a
 * no-argument constructor, so its initializers (the dragX value and the empty message list) apply
 * when Gson parses a response without those keys.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for new web cpp beacon
 */
public class NewBeaconData
{
    @SerializedName("device")
    public String device;

    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    @SerializedName("ibRange")
    public String ibRange;

    @SerializedName("ibRefresh")
    public String ibRefresh;

    @SerializedName("lastUpdate")
    public String lastUpdate;

    @SerializedName("senderId")
    public String senderId;

    @SerializedName("domain")
    public String domain;

    @SerializedName("senderName")
    public String senderName;

    @SerializedName("area1")
    public Area1 area1;

    @SerializedName("playlistCover")
    public PlaylistCover playlistCover;

    /**
     * These three fields have Java names that differ from their JSON keys: counter maps
     * "rePushTimes", pushPeriod maps "repushMins" and mode maps "pushStatus". Search by the JSON
     * key when tracing data.
     */
    @SerializedName("rePushTimes")
    public String counter;

    @SerializedName("repushMins")
    public String pushPeriod;

    @SerializedName("pushStatus")
    public String mode;

    @SerializedName("dragY")
    public String dragY;

    /**
     * Keeps "361" when the response has no "dragX" key. dragY has no initial value and stays null
     * in the same case.
     */
    @SerializedName("dragX")
    public String dragX = "361";

    @SerializedName("cpp")
    public Cpp cpp;

    /**
     * Has the same shape as LogMedia.Message: one entry of the "message" array, with all three
     * fields as strings.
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

    @SerializedName("message")
    public List<Message> message = new ArrayList<>();

    /**
     * Wrapper for the "slideshow" array. Each Slideshow holds its own list of steps.
     */
    public class Area1
    {
        @SerializedName("slideshow")
        public List<Slideshow> slideshow = new ArrayList<>();
    }

    public class PlaylistCover
    {
        @SerializedName("subPlaylistId")
        public String subPlaylistId;

        @SerializedName("parentPlaylistId")
        public String parentPlaylistId;

        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("mediaId")
        public String mediaId;
    }

    public class Cpp
    {
        @SerializedName("reportedTime")
        public String reportedTime;

        @SerializedName("playlistItem")
        public String playlistItem;

        @SerializedName("subPlaylistId")
        public String subPlaylistId;

        @SerializedName("parentPlaylistId")
        public String parentPlaylistId;

        @SerializedName("mediaId")
        public String mediaId;
    }

    /**
     * One schedule entry. It carries event metadata as strings, a GPS trigger range, and the steps
     * to show. transitionMode is an Integer, so it reads as null rather than 0 when the key is
     * missing.
     */
    public class Slideshow
    {
        @SerializedName("breakTime")
        public String breakTime;

        @SerializedName("scheduleGps")
        public String scheduleGps;

        @SerializedName("eventId")
        public String eventId = "";

        @SerializedName("steps")
        public List<Step> steps = new ArrayList<>();

        @SerializedName("playlistUpdatedTime")
        public String playlistUpdatedTime;

        @SerializedName("playlistId")
        public String playlistId;

        @SerializedName("event")
        public String event = "";

        @SerializedName("eventType")
        public String eventType = "";

        @SerializedName("eventTime")
        public String eventTime = "";

        @SerializedName("eventGps")
        public String eventGps = "";

        @SerializedName("GpsTriggerRange")
        public String GpsTriggerRange;

        @SerializedName("transitionMode")
        public Integer transitionMode;

        @SerializedName("eventDragOnce")
        public String eventDragOnce;
    }

    /**
     * One item of a slideshow. Its own "steps" list holds child Step objects of the same type, so
     * the structure is a tree of any depth.
     */
    public class Step
    {
        @SerializedName("type")
        public String type = "jpg";

        @SerializedName("steps")
        public List<Step> steps = new ArrayList<>();

        @SerializedName("playlistId")
        public String playlistId;

        @SerializedName("imgId")
        public String imgId;

        @SerializedName("domain")
        public String domain = "";

        @SerializedName("mediaId")
        public String mediaId = "";

        @SerializedName("prefix")
        public String prefix = "";

        @SerializedName("img")
        public String img = "";

        @SerializedName("drag")
        public String drag = "";

        @SerializedName("data")
        public String data = "";

        @SerializedName("desc")
        public String desc = "";

        @SerializedName("tel")
        public String tel = "";

        @SerializedName("info")
        public String info = "";

        @SerializedName("tag")
        public String tag = "";

        @SerializedName("loc")
        public String loc = "";

        @SerializedName("gps")
        public String gps = "";

        @SerializedName("allowLoc")
        public String allowLoc = "";

        @SerializedName("dragAction")
        public String dragAction = "";

        @SerializedName("dragActionAfterSec")
        public String dragActionAfterSec = "";

        @SerializedName("sh")
        public String sh = "";

        @SerializedName("shTm")
        public String shTm = "";

        @SerializedName("dup")
        public String dup = "";

        @SerializedName("del")
        public String del = "";

        @SerializedName("hash")
        public String hash = "";

        @SerializedName("hashDrag")
        public String hashDrag = "";

        /**
         * Unlike the string fields around it, this starts as null. It refers to a Url object keyed
         * "_0" and "_2", not the "0"/"2" keys that LogMedia uses.
         */
        @SerializedName("url")
        public Url url = null;

        @SerializedName("sms")
        public String sms = "";

        @SerializedName("destination")
        public String destination;

        /**
         * Boxed Integer, so a missing "videoLength" is null rather than 0.
         */
        @SerializedName("videoLength")
        public Integer videoLength;

        @SerializedName("shareid")
        public String shareId = "";

        @SerializedName("imageid")
        public String imageId = "";

        // for socialshare
        @SerializedName("prefix_social")
        public String social_prefix = "";

        @SerializedName("share_mode")
        public String share_mode = "";

    }

    /**
     * Two alternative paths keyed "_0" and "_2", both initialised to empty strings.
     */
    public class Url
    {
        @SerializedName("_0")
        public String _0 = "";

        @SerializedName("_2")
        public String _2 = "";
    }
}
