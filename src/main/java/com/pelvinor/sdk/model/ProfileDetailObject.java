/*
 * Gson model of a profile response. Public fields hold follow and friend counts plus contact and
 * identity details, and isValid accepts the response only when code is "0". notif, location,
 * imgUploaded, isFollow and the two list-update times are private and have no accessors in this
 * class.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

public class ProfileDetailObject {

    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    /**
     * The counts are boxed Integers, so any count missing from the response is null rather than 0.
     */
    @SerializedName("followMeNum")
    public Integer followMeNum;

    @SerializedName("followOtherNum")
    public Integer followOtherNum;

    @SerializedName("friendNum")
    public Integer friendNum;

    @SerializedName("friendWaitNum")
    public Integer friendWaitNum;

    @SerializedName("birthday")
    public String birthday;

    @SerializedName("gender")
    public String gender;

    @SerializedName("loginEmail")
    public String loginEmail;

    @SerializedName("mobileNo")
    public String mobileNo;

    @SerializedName("organization")
    public String organization;

    /**
     * The Java name differs from the JSON key "mobileNoCtry".
     */
    @SerializedName("mobileNoCtry")
    public String mobileCountryPrefix;

    @SerializedName("numid")
    public String numid;

    @SerializedName("tags")
    public String tags;

    @SerializedName("title")
    public String title;

    @SerializedName("username")
    public String username;

    @SerializedName("email")
    public String email;

    @SerializedName("profileImgURL")
    public String profileImgURL;

    @SerializedName("website")
    public String website;

    @SerializedName("profileImgBigUrl")
    public String profileImgBigUrl;

    /**
     * A null code counts as invalid. The string must equal "0" exactly, so "00" or " 0" is
     * rejected.
     */
    public boolean isValid() {
        return code != null && code.equals("0");
    }

    /**
     * Pairs a device token with its OS string, under the JSON key "notif".
     */
    public class Notif {
        @SerializedName("devToken")
        private String devToken;

        @SerializedName("devTokenOs")
        private String devTokenOs;
    }

    @SerializedName("notif")
    private Notif notif;

    @SerializedName("location")
    private String location;

    @SerializedName("imgUploaded")
    private Integer imgUploaded;

    @SerializedName("isFollow")
    private Boolean isFollow;

    @SerializedName("fdListLastUpdate")
    private String fdListLastUpdate;

    @SerializedName("fansListLastUpdate")
    private String fansListLastUpdate;
}
