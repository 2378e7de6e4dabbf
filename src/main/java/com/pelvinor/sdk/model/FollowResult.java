/*
 * Gson-mapped result carrying code and errMsg. isValid accepts only the code "0", so a missing
 * code counts as invalid.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

public class FollowResult {
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    public boolean isValid() {
        return (code != null && code.equals("0"));
    }
}
