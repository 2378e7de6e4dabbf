/*
 * Gson model of an authentication response. Every scalar arrives as a string and is converted only
 * in the getters: the scan and rest intervals go from seconds to milliseconds, with -1 when
 * missing or unparsable. isValid checks the response code, and getAuthCache supplies a default
 * when the value is absent. The devices list reuses DeviceDetailsObject.Device.
 */
package com.pelvinor.sdk.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthenticationData {

    /**
     * Token
     */
    @SerializedName("token")
    private String token;

    /**
     * Scan interval in seconds
     */
    @SerializedName("scan_val")
    private String serviceScanIx;

    /**
     * Rest interval in seconds
     */
    @SerializedName("rest_val")
    private String serviceRestIx;


    /**
     * Cache interval in milliseconds
     */
    @SerializedName("auth_cache")
    private String authCache;

    /**
     * Username
     */
    @SerializedName("username")
    public String username;

    /**
     * User Id
     */
    @SerializedName("userId")
    private String userId;

    /**
     * Profile URL
     */
    @SerializedName("profileImgURL")
    private String profileImgURL;

    /**
     * Fans list last update time
     */
    @SerializedName("fansListLastUpdate")
    private String fansListLastUpdate;

    /**
     * Client Code - 0: Success, else error
     */
    @SerializedName("code")
    private String code;

    /**
     * Enable Address Book
     */
    @SerializedName("enableAddrBk")
    private String enableAddrBk;

    /**
     * Location
     */
    @SerializedName("location")
    private String location;

    /**
     * Numeric id
     */
    @SerializedName("numid")
    private String id;

    /**
     * Last Fan details update time
     */
    @SerializedName("fdListLastUpdate")
    private String fdListLastUpdateTime;

    /**
     * UUID
     **/
    @SerializedName("uuid")
    private String uuid;

    /**
     * Notification push interval
     **/
    @SerializedName("push_interval")
    private String pushInterval;

    /**
     * Push limit
     */
    @SerializedName("push_limit")
    private String pushLimit;

    /**
     * Project id
     */
    @SerializedName("projectId")
    private String projectId;

    /**
     * Public and read directly rather than through a getter, as are username and devices.
     */
    @SerializedName("errMsg")
    public String errorMessage;

    public String getToken() {
        return token;
    }

    @NonNull
    public Long getServiceScanIx() {
        // -1 is the result for a missing, empty or non-numeric value.
        Long retVal = -1L;
        if ((serviceScanIx != null) && (serviceScanIx.length() > 0)) {
            try {
                // For example, "30" gives 30000 and "abc" throws NumberFormatException, which is
                // caught and leaves -1; a number near Long.MAX_VALUE overflows on the multiply
                // without an error.
                retVal = Long.parseLong(serviceScanIx) * 1000; //In Milliseconds
            } catch (Exception e) {
                // Unparsable value: keep -1
            }
        }
        return retVal;
    }

    @NonNull
    public Long getServiceRestIx() {
        Long retVal = -1L;
        if ((serviceRestIx != null) && (serviceRestIx.length() > 0)) {
            try {
                // Same conversion as the scan interval: "60" gives 60000, and an empty or
                // unparsable value gives -1.
                retVal = Long.parseLong(serviceRestIx) * 1000; //In Milliseconds
            } catch (Exception e) {
                // Unparsable value: keep -1
            }
        }
        return retVal;
    }

    @NonNull
    public boolean isValid() {
        // Valid only when code is exactly "0"; the JSON must contain "code", because a null code
        // makes equals throw.
        return code.equals("0");
    }

    /**
     * Returns userId, not the username field.
     */
    public String getUser() {
        return userId;
    }

    public String getPushInterval() {
        return pushInterval;
    }

    public String getPushLimit() {
        return pushLimit;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getAuthCache() {
        // A null or empty value falls back to "3600000", which at milliseconds is 3600 seconds,
        // one hour; any other string is returned unparsed.
        return (authCache == null || authCache.length() <= 0) ? "3600000" : authCache;
    }
    /**
     * Stays null when the response has no "devices" key.
     */
    @SerializedName("devices")
    public List<DeviceDetailsObject.Device> devices = null;
}
