/*
 * Gson model of a device details response, with one class per JSON object shape. The root holds a
 * list of Device. Each Device carries a Cpp, Message entries, a PlaylistCover and an Area1 whose
 * Slideshow entries hold Steps. A Step can contain further Steps, so step lists nest to any depth.
 * Scalars are mostly strings; the exceptions are dummy, videoLength and transitionMode, which are
 * boxed types and so stay null when their key is absent. Device also serves as the element type of
 * AuthenticationData.devices.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailsObject {

    /**
     * One action inside a slideshow; besides scalar attributes it can hold a Url object and a
     * nested list of Steps.
     */
    public class Step {

        /**
         * destination and sms start as "" rather than null; these field initializers only take
         * effect for instances built through a constructor.
         */
        @SerializedName("destination")
        public String destination = "";

        @SerializedName("data")
        public String data;
        @SerializedName("mediaId")
        public String mediaId;
        @SerializedName("type")
        public String type;
        @SerializedName("img")
        public String img;
        @SerializedName("hash")
        public String hash;
        @SerializedName("tel")
        public String tel;
        @SerializedName("desc")
        public String desc;
        @SerializedName("del")
        public String del;
        @SerializedName("share_mode")
        public String shareMode;
        /**
         * An object whose fields are the keys "_0", "_1" and "_2", not a plain string.
         */
        @SerializedName("url")
        public Url url;
        @SerializedName("dup")
        public String dup;
        @SerializedName("imageid")
        public String imageid;
        @SerializedName("prefix")
        public String prefix;
        @SerializedName("dragAction")
        public String dragAction;
        @SerializedName("imgId")
        public String imgId;
        @SerializedName("gps")
        public String gps;
        @SerializedName("hashDrag")
        public String hashDrag;
        @SerializedName("loc")
        public String loc;
        @SerializedName("drag")
        public String drag;
        @SerializedName("dragActionAfterSec")
        public String dragActionAfterSec;
        @SerializedName("allowLoc")
        public String allowLoc;
        @SerializedName("prefix_social")
        public String prefixSocial;
        @SerializedName("info")
        public String info;
        @SerializedName("sh")
        public String sh;
        @SerializedName("shTm")
        public String shTm;
        /**
         * Holds child Steps of this same type, so steps can nest to any depth.
         */
        @SerializedName("steps")
        public List<Step> steps = new ArrayList<>();
        @SerializedName("shareid")
        public String shareid;
        @SerializedName("tag")
        public String tag;
        @SerializedName("sms")
        public String sms = "";
        /**
         * Boxed, so it is null when "videoLength" is missing rather than 0.
         */
        @SerializedName("videoLength")
        public Integer videoLength;
        @SerializedName("stretch")
        public String stretch;
        @SerializedName("playlistId")
        public String playlistId;

    }

    /**
     * Entry of Device.message, with url, type and period all kept as strings.
     */
    public class Message {

        @SerializedName("url")
        public String url;
        @SerializedName("type")
        public String type;
        @SerializedName("period")
        public String period;

    }


    /**
     * Gson matches JSON keys to these fields by name, so their order here does not matter.
     */
    public class Url {

        @SerializedName("_0")
        public String _0;
        @SerializedName("_2")
        public String _2;
        @SerializedName("_1")
        public String _1;

    }

    /**
     * Wraps the slideshow list of a Device.
     */
    public class Area1 {

        @SerializedName("slideshow")
        public List<Slideshow> slideshow = new ArrayList<>();

    }

    /**
     * Strings naming a media item and its playlists, plus a reported time.
     */
    public class Cpp {
        @SerializedName("mediaId")
        public String mediaId;
        @SerializedName("parentPlaylistId")
        public String parentPlaylistId;
        @SerializedName("playlistItem")
        public String playlistItem;
        @SerializedName("reportedTime")
        public String reportedTime;
        @SerializedName("subPlaylistId")
        public String subPlaylistId;
    }

    /**
     * Identifies a device, a media item and its parent and sub playlists.
     */
    public class PlaylistCover {
        @SerializedName("deviceId")
        public String deviceId;
        @SerializedName("mediaId")
        public String mediaId;
        @SerializedName("parentPlaylistId")
        public String parentPlaylistId;
        @SerializedName("subPlaylistId")
        public String subPlaylistId;
    }

    /**
     * One device entry, with its nested cpp, message list, area1 and playlistCover objects.
     */
    public class Device {

        @SerializedName("cpp")
        public Cpp cpp;
        @SerializedName("dragY")
        public String dragY;
        @SerializedName("rePushTimes")
        public String rePushTimes;
        /**
         * Boolean, unlike the other scalar fields of Device, which are strings.
         */
        @SerializedName("dummy")
        public Boolean dummy;
        @SerializedName("senderName")
        public String senderName;
        @SerializedName("domain")
        public String domain;
        @SerializedName("ibRefresh")
        public String ibRefresh;
        @SerializedName("pushStatus")
        public String pushStatus;
        /**
         * May hold several Message entries for one device.
         */
        @SerializedName("message")
        public List<Message> message = new ArrayList<>();
        @SerializedName("ibeaconId")
        public String ibeaconId;
        @SerializedName("device")
        public String device;
        @SerializedName("errMsg")
        public String errMsg;
        @SerializedName("ibRange")
        public String ibRange;
        @SerializedName("code")
        public String code;
        @SerializedName("senderId")
        public String senderId;
        @SerializedName("area1")
        public Area1 area1;
        @SerializedName("lastUpdate")
        public String lastUpdate;
        @SerializedName("playlistCover")
        public PlaylistCover playlistCover;
        @SerializedName("dragX")
        public String dragX;
        @SerializedName("repushMins")
        public String repushMins;

    }

    /**
     * One event in an Area1 slideshow; its steps use the same Step type, nesting included.
     */
    public class Slideshow {
        @SerializedName("eventId")
        public String eventId;


        @SerializedName("eventType")
        public String eventType;


        @SerializedName("steps")
        public List<Step> steps = new ArrayList<>();


        @SerializedName("event")
        public String event;


        @SerializedName("eventTime")
        public String eventTime;


        @SerializedName("breakTime")
        public String breakTime;


        @SerializedName("eventDragOnce")
        public String eventDragOnce;


        /**
         * Boxed, so it is null when the key is missing.
         */
        @SerializedName("transitionMode")
        public Integer transitionMode;


        @SerializedName("eventGps")
        public String eventGps;

        @SerializedName("playlistId")
        public String playlistId;
        @SerializedName("playlistUpdatedTime")
        public String playlistUpdatedTime;
        @SerializedName("scheduleGps")
        public String scheduleGps;
        @SerializedName("deviceGps")
        public String deviceGps;
        /**
         * The field name keeps the capital G so that it matches the JSON key exactly.
         */
        @SerializedName("GpsTriggerRange")
        public String GpsTriggerRange;
    }

    /**
     * Root list of devices, starting empty when the object is built through its constructor.
     */
    public List<Device> devices = new ArrayList<>();
}
