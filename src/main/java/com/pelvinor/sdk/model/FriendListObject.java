/*
 * Gson target for a response that carries a status code, an error message and three user lists.
 * Each entry in those lists holds an id, a name and a profile image URL. isValid checks only the
 * code, so a valid response can still leave a list null when its key is absent.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendListObject {
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    @SerializedName("myfriend")
    public List<Myfriend> myfriend = null;

    @SerializedName("myApply")
    public List<MyApply> myApply = null;

    @SerializedName("applyToMe")
    public List<ApplyToMe> applyToMe = null;

    public boolean isValid() {
        return (code != null && code.equals("0"));
    }

    /**
     * Myfriend, MyApply and ApplyToMe have identical fields but are separate types, so an entry
     * cannot be placed into another list without copying it.
     */
    public class Myfriend {
        @SerializedName("userId")
        public String userId;

        @SerializedName("username")
        public String username;

        @SerializedName("profileImgURL")
        public String profileImgURL;
    }

    public class MyApply {
        @SerializedName("userId")
        public String userId;

        @SerializedName("username")
        public String username;

        @SerializedName("profileImgURL")
        public String profileImgURL;
    }

    public class ApplyToMe {
        @SerializedName("userId")
        public String userId;

        @SerializedName("username")
        public String username;

        @SerializedName("profileImgURL")
        public String profileImgURL;
    }
}
