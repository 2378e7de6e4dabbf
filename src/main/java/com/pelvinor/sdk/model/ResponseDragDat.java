/*
 * Gson maps a JSON reply onto this class and its inner classes, and the getters turn it into
 * values the caller can use directly. Data runs from area1 (Detail) to the first slideshow
 * Content, then to that Content's first step (ContentDetail), whose getters build icon names,
 * links and a url fragment. The drag size dragx sits on the outer object, and both getDragx and
 * ContentDetail.getUrlIconName read it, each falling back to "361" when it is empty. isValid gates
 * the rest, and message holds a separate list of typed entries.
 */
package com.pelvinor.sdk.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResponseDragDat {
    /**
     * response code
     * - 0 : valid
     */
    private @SerializedName("code")
    String state;

    /**
     * Raw drag size; read it through getDragx, which supplies the default.
     */
    private @SerializedName("dragX")
    String dragx;

    public @SerializedName("ibRefresh")
    String refresh;

    public @SerializedName("ibRange")
    String range;

    public @SerializedName("device")
    String bindedDevice;

    public @SerializedName("area1") Detail detail;

    /**
     * Starts as an empty list, so a reply without a message key leaves getMessage returning an
     * empty list.
     */
    private @SerializedName("message")
    List<Message> message = new ArrayList<>();

    //=========================================
    // getters
    //=========================================
    public List<Message> getMessage() {
        return message;
    }

    /**
     * Valid only when code is exactly "0"; a missing code is invalid.
     */
    @NonNull public boolean isValid() {
        return state != null && state.equals("0");
    }

    /**
     * @return the drag size, "361" when none is set
     */
    @NonNull public String getDragx() {
        // A null value and a zero-length value both count as unset: "" gives "361", while "480" is
        // returned unchanged.
        if(dragx!=null && dragx.length()>0)
            return dragx;
        else
            return "361";
    }

    //=========================================
    // Model
    //=========================================
    public class Content {
        public @SerializedName("eventId")
        String eventId;
        public @SerializedName("event")
        String eventName;
        public @SerializedName("eventType")
         String eventType;
        public @SerializedName("eventTime")
        String eventTime;

        public @SerializedName("eventGps")
        String eventGps;

        private @SerializedName("steps")
        ContentDetail[] details;

        //=========================================
        // getters
        //=========================================
        @Nullable
        public ContentDetail getDetails() {
            // Only the first step is exposed; a missing or empty array gives null.
            if(details!=null && details.length>0)
                return details[0];
            else return null;
        }
    }

    public class ContentDetail {


        public @SerializedName("imgId")
        String imgId;

        public @SerializedName("hash")
        String hash;

        public @SerializedName("mediaId")
        String mediaId;

        public @SerializedName("format")
        String type;

        public @SerializedName("desc")
        String description;

        private @SerializedName("prefix")
        String prefix;

        private @SerializedName("img")
        String detailSuffix;
        public @SerializedName("dragAction")
        String dragAction;
        public @SerializedName("dragActionAfterSec")
        String dragActionAfterSec;
        private @SerializedName("drag")
        String dragSuffix;

        /**
         * Nested steps of this step; getCurrent descends one level into them.
         */
        private @SerializedName("steps")
        ContentDetail[] details;

        public @SerializedName("shTm")
        String shTm;
        public @SerializedName("del")
        String del;

        public @SerializedName("hashDrag")
        String hashDrag = "";
        public @SerializedName("tel")
        String telNo;

        public @SerializedName("allowLoc")
        String allowLoc;

        public @SerializedName("loc")
        String loc;
        public @SerializedName("gps")
        String gps;

        public @SerializedName("info")
        String info;

        public @SerializedName("tag")
        String tag;

        public @SerializedName("domain")
        String domain;

        @Nullable
        public ContentDetail getCurrent() {
            // Returns the first nested step if there is one, otherwise this detail itself, so a
            // step with no nested steps stands for itself.
            if(details!=null&& details.length>0)
                return details[0];
            else
                return this;
        }
        //=========================================
        // Model
        //=========================================
        private @SerializedName("url")
        Url url;

        @NonNull
        public String getUrl() {
            // An empty string comes back both when url is absent and when Url.toString finds no
            // path.
            if(url != null)
                return url.toString();
            return "";
        }

        @NonNull
        public String getEncryptedHash() {
            // Joins hash and mediaId with an underscore: hash "ab" and mediaId "7" give "ab_7". A
            // null part appears as the text null.
            return hash+"_"+mediaId;
        }

        //=========================================
        // getters & setters
        //=========================================
        /**
         *  return: {imgId}_{dragx}
         */
        @NonNull
        public String getUrlIconName() {
            // dragx here is the enclosing response's field, read with the same "361" fallback as
            // getDragx; imgId "p1" with an empty dragx gives "p1_361".
            return imgId + "_" + ((dragx != null && dragx.length()>0)? dragx:"361");

        }

        @NonNull
        public String getImgId() { return imgId;}

        /**
         * @return <prefix><drag>
         */
        @NonNull
        public String getUrlIconLink() {
            // Plain concatenation of the prefix and drag keys; a null part becomes the text null.
            return prefix +
                    dragSuffix;
        }

        /**
         * @return <prefix><img>
         */
        @NonNull
        public String getDetailUrlIconLink() {
            // Same as getUrlIconLink, but with the img key as suffix.
            return prefix +
                    detailSuffix;
        }

        /**
         * Holds up to three paths from the url object, keyed _0, _1 and _2 in JSON but written out
         * as 0, 1 and 2.
         */
        public class Url {
            public @SerializedName("_0")
            String commonPath; //原始

            public @SerializedName("_1")
            String iosPath; //IOS

            public @SerializedName("_2")
            String androidPath; //Android

            @Override
            public String toString() {
                // 1.回傳原始檔網址
                // "{"_0":"http://","_1":"http://","_2":"http://"}"
                if(commonPath!=null && commonPath.length()>0) return "\"url\":{\"0\":\""+commonPath+"\"}";
                // 2.回傳 iOS / Android 格式檔網址
                boolean hadIosPath = false;
                boolean hadAndroidPath = false;
                // Reached only when commonPath is empty. Each platform path is added only when
                // non-empty, and the comma goes in only when both are present: ios "x" with
                // android "y" gives "url":{"1":"x","2":"y"}, and android alone gives
                // "url":{"2":"y"}.
                if((iosPath!=null && iosPath.length()>0)
                        || (androidPath!=null && androidPath.length()>0)) {
                    String fragment = "\"url\":{";
                    if (iosPath != null && iosPath.length() > 0) {
                        fragment += "\"1\":\"" + iosPath + "\"";
                        hadIosPath = true;
                    }
                    if (androidPath != null && androidPath.length() > 0) {
                        hadAndroidPath = true;
                        if(hadIosPath && hadAndroidPath) fragment+=",";
                        fragment += "\"2\":\"" + androidPath + "\"";
                    }
                    return fragment+"}";
                }

                // With no path at all the result is an empty string, which getUrl passes on
                // unchanged.
                return "";
            }
        }

    }

    /**
     * One entry of the message list; its fields are private and read only through the getters.
     */
    public class Message {

        private @SerializedName("type")
        String type;
        private @SerializedName("period")
        String period;
        private @SerializedName("url")
        String url;

        public String getPeriod() {
            return period;
        }

        public String getUrl() {
            return url;
        }
        public String getType(){return type;}

    }

    /**
     * Target of the area1 key; its only data is the slideshow array.
     */
    public class Detail {
        //=========================================
        // getters
        //=========================================
        @Nullable
        public Content getContent() {
            // Only the first slideshow entry is exposed; a missing or empty array gives null.
            if(contents!=null && contents.length>0)
            return contents[0];
            else return null;
        }

        //=========================================
        // Model
        //=========================================
        private @SerializedName("slideshow")
        Content[] contents;
    }
}
