/*
 * Gson model of a list of recommended events. Each event has an id, a url, a name, a type and an
 * image count, and isValid accepts the response only when code is "0".
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendEventObject {
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    /**
     * Boxed Integer, so it is null when the response omits "after".
     */
    @SerializedName("after")
    public Integer after;

    /**
     * Null, not an empty list, when the response has no "events" key.
     */
    @SerializedName("events")
    public List<RecommendEventObject.Event> events = null;

    public class Event {
        @SerializedName("eventId")
        public String eventId;

        @SerializedName("url")
        public String url;

        @SerializedName("event")
        public String event;

        @SerializedName("eventType")
        public String eventType;

        @SerializedName("imageCount")
        public Integer imageCount;
    }

    /**
     * A null code is invalid, and only the exact string "0" is valid.
     */
    public boolean isValid() {
        return code != null && code.equals("0");
    }
}
