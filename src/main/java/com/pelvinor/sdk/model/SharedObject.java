/*
 * Gson fills these public fields from a JSON reply holding a list of Img records, an after value,
 * a code, an error message and a header image URL; isValid accepts only the code "0".
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SharedObject {

    public class Img {
        @SerializedName("url")
        public String url;
        @SerializedName("shareid")
        public String shareid;
        @SerializedName("imageid")
        public String imageid;
        @SerializedName("bigurl")
        public String bigurl;
        @SerializedName("heightScale")
        public Float heightScale;
        @SerializedName("userid")
        public String userid;
        @SerializedName("eventId")
        public String eventId;
    }

    @SerializedName("imgs")
    public List<Img> imgs = new ArrayList<>();
    @SerializedName("after")
    public Integer after;
    @SerializedName("code")
    public String code;
    @SerializedName("errMsg")
    public String errMsg;
    @SerializedName("imgHeaderUrl")
    public String imgHeaderUrl;

    public boolean isValid() {
        return code.equals("0");
    }
}
