/*
 * Gson fills these public fields from a JSON reply holding a users list, an after value, a code
 * and an error message. Each User keeps userId and userid as separate fields because their JSON
 * keys differ in case.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendUserObject {

    public class User {

        @SerializedName("userId")
        public String userId;
        @SerializedName("username")
        public String username;
        @SerializedName("matchCode")
        public String matchCode;
        @SerializedName("tags")
        public String tags;
        @SerializedName("profileImgURL")
        public String profileImgURL;
        @SerializedName("isFollow")
        public Boolean isFollow;
        @SerializedName("rating")
        public String rating;
        @SerializedName("userid")
        public String userid;
    }

    @SerializedName("users")
    public List<User> users = null;
    @SerializedName("after")
    public Integer after;
    @SerializedName("code")
    public String code;
    @SerializedName("errMsg")
    public String errMsg;

    /**
     * A null code counts as invalid instead of throwing.
     */
    public boolean isValid() {
        return code != null && code.equals("0");
    }
}
