/*
 * Wraps an ImageDetailResponseObject by taking over all of its fields through the parent's copy
 * constructor. It adds a toString that renders the object as JSON with Gson. Each getter override
 * only delegates to the parent, so its results match the parent's. The parent's
 * toImageDetailObject builds an instance of this class.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;

import java.util.List;

public class ImageDetailObject extends ImageDetailResponseObject {
    @Override
    public String getHash() {
        return super.getHash();
    }

    @Override
    public String getShareid() {
        return super.getShareid();
    }

    @Override
    public String getImageid() {
        return super.getImageid();
    }

    @Override
    public Integer getCollectCount() {
        return super.getCollectCount();
    }

    @Override
    public String getDesc() {
        return super.getDesc();
    }

    @Override
    public String getDate() {
        return super.getDate();
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public String getBigurl() {
        return super.getBigurl();
    }

    @Override
    public String getTel() {
        return super.getTel();
    }

    @Override
    public String getSms() {
        return super.getSms();
    }

    @Override
    public String getRelLink() {
        return super.getRelLink();
    }

    @Override
    public String getInfo() {
        return super.getInfo();
    }

    @Override
    public Boolean getIsLike() {
        return super.getIsLike();
    }

    @Override
    public String getGpsLat() {
        return super.getGpsLat();
    }

    @Override
    public String getGpsLong() {
        return super.getGpsLong();
    }

    @Override
    public String getEvent() {
        return super.getEvent();
    }

    @Override
    public String getEventId() {
        return super.getEventId();
    }

    @Override
    public String getEventType() {
        return super.getEventType();
    }

    @Override
    public String getDeviceId() {
        return super.getDeviceId();
    }

    @Override
    public List<User> getUsers() {
        return super.getUsers();
    }

    @Override
    public String getErrMsg() {
        return super.getErrMsg();
    }

    /**
     * Delegates to the parent, which accepts only the code "0".
     */
    @Override
    public boolean isValid() {
        return super.isValid();
    }

    /**
     * The only constructor. It takes idro's values as they are and shares the same users list
     * rather than copying it.
     */
    public ImageDetailObject(ImageDetailResponseObject idro) {
        super(idro);
    }

    @Override
    public String toString() {
        // Builds a new Gson on every call. Gson also reads the inherited private fields, such as
        // code and viewCount, so their values appear in the output; null fields are left out.
        return new Gson().toJson(this);
    }
}
