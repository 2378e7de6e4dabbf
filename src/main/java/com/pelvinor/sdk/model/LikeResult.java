package com.pelvinor.sdk.model;

/**
 * Encapsulates the responses for the api calls for the like/unlike functions.
 */
public class LikeResult {
    /**
     * Shareid as identifier of the item visible to the user
     */
    public String shareId;

    /**
     * Like or unlike string in the response to the given API call.
     */
    public String like;

    /**
     * Current like count visible to the user after the API call.
     */
    public int likeCount;
}
