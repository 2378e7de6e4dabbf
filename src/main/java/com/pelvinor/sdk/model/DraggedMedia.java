/*
 * A mutable record of a dragged media item. Callers fill its public fields directly, and toString
 * turns the whole object into JSON, including the popup list, through one shared Gson instance.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * Encapsulates data of a dragged media item.
 */
public final class DraggedMedia {
    /**
     * Static and shared by every instance. Gson skips static fields, so this field never appears
     * in the JSON.
     */
    private static Gson mGson = new Gson();
    /**
     * Private and write-only through setFilePath, but toString still serializes it, because Gson
     * reads private fields. Gson leaves out null values by default, so an unset path produces no
     * key.
     */
    private String mFilePath = null;
    public String mediaDesc = null;
    public String mediaDeviceGps = null;
    public String mediaEvent = null;
    public String mediaEventId = null;
    public String mediaEventType = null;
    public String mediaEventGps = null;
    public String mediaGPSLat = null;
    public String mediaGPSLong = null;
    public String mediaHash = null;
    public String mediaInfoEmail = null;
    public String mediaInfoLink = null;
    public String mediaInfoSMS = null;
    public String mediaLoc = null;
    public String mediaPreviewImagePath = null;
    public String mediaPreviewLargeImagePath = null;
    public String mediaShMode = null;
    public String mediaTag = null;
    public String mediaTelNo = null;
    public String mediaType = null;
    public String mediaURL = null;
    public String mMediaId = null;
    public String mDevice = null;
    public String mDatPath = null;
    public String mDestination = null;
    public String mShareId = null;
    public String mImageId = null;
    public String mediaEventBreakTime = null;
    public String action = null;
    public String actionTime = null;
    public String mediaDel = null;
    public List<Popup> mediaPopupArray = null;


    /**
     * @return Description of this instance as a JSON string.
     */
    @Override
    public String toString() { return mGson.toJson(this); }

    public void setHash(String hash) {
        this.mediaHash = hash;
    }

    public void setFilePath(String filePath) { this.mFilePath = filePath; }


    /**
     * Popup is a non-static inner class, so constructing one with new needs an enclosing
     * DraggedMedia instance.
     */
    public class Popup {
        public String type;
        public String url;
        public String period;
    }
}
