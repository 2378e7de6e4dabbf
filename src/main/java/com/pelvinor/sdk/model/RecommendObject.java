/*
 * Wraps a RecommendResponseObject by copying its fields through the superclass copy constructor.
 * The overridden getters and isValid only delegate to the superclass, and toString writes the
 * object's fields as JSON.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;

import java.util.List;

public class RecommendObject extends RecommendResponseObject {
    /**
     * The superclass constructor copies references, so this object shares the same imgs list as
     * rro. A change to the list through one object is seen through the other.
     */
    public RecommendObject(RecommendResponseObject rro) {
        super(rro);
    }

    @Override
    public Integer getAfter() {
        return super.getAfter();
    }

    @Override
    public String getImgHeaderUrl() {
        return super.getImgHeaderUrl();
    }

    @Override
    public List<Img> getImgs() {
        return super.getImgs();
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
