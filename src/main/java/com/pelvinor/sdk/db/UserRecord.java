/*
 * Plain holder of a stored user's settings: package name, user id, token, project, the auto-notify
 * flag, scanning mode, the service scan and rest intervals, expiry, auth date and a default
 * beacon. Only the two interval getters do more than return the field, substituting -1 when the
 * value is absent.
 */
package com.pelvinor.sdk.db;

/**
 * 
 * Userdata.
 *
 */
public class UserRecord {

    /**
     * Stays null until assigned through a constructor or setId.
     */
    private Long id;
    private String packageName;
    private String userId;
    private String token;
    private String projectId;
    private Boolean autoNotify;
    private Integer scanningMode;
    /**
     * Both intervals are stored as given, null included; the getters below map null to -1.
     */
    private Long serviceRestIx;
    private Long serviceScanIx;
    private Long expiry;
    private Long authDate;
    private String defaultBeacon;
    public UserRecord() {
    }

    public UserRecord(Long id) {
        this.id = id;
    }

    /**
     * Assigns each argument to the field of the same name; callers must pass them in exactly this
     * order, since several neighbouring arguments share a type.
     */
    public UserRecord(Long id, String packageName, String userId, String token, String projectId, Boolean autoNotify,
        Integer scanningMode, Long serviceRestIx, Long serviceScanIx, Long expiry, Long authDate, String defaultBeacon) {
        this.id = id;
        this.packageName = packageName;
        this.userId = userId;
        this.token = token;
        this.projectId = projectId;
        this.autoNotify = autoNotify;
        this.scanningMode = scanningMode;
        this.serviceRestIx = serviceRestIx;
        this.serviceScanIx = serviceScanIx;
        this.expiry = expiry;
        this.authDate = authDate;
        this.defaultBeacon = defaultBeacon;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public Boolean getAutoNotify() {
        return autoNotify;
    }

    public void setAutoNotify(Boolean autoNotify) {
        this.autoNotify = autoNotify;
    }

    public Integer getScanningMode() {
        return scanningMode;
    }

    public void setScanningMode(Integer scanningMode) {
        this.scanningMode = scanningMode;
    }

    public Long getServiceRestIx() {
        // Returns the stored value, or -1 when it is null; the inner test returns -1 for -1 as
        // well, so it changes nothing. For example, null gives -1 and 5000 gives 5000.
        return serviceRestIx != null ? serviceRestIx != -1 ? serviceRestIx : -1 : -1;
    }

    public void setServiceRestIx(Long serviceRestIx) {
        this.serviceRestIx = serviceRestIx;
    }

    public Long getServiceScanIx() {
        // Same mapping as getServiceRestIx: null becomes -1, and any other value, -1 included, is
        // returned as stored.
        return serviceScanIx != null ? serviceScanIx != -1 ? serviceScanIx : -1 : -1;
    }

    public void setServiceScanIx(Long serviceScanIx) {
        this.serviceScanIx = serviceScanIx;
    }

    public Long getExpiry() {
        return expiry;
    }

    public void setExpiry(Long expiry) {
        this.expiry = expiry;
    }

    public Long getAuthDate() {
        return authDate;
    }

    public void setAuthDate(Long authDate) {
        this.authDate = authDate;
    }

    public String getDefaultBeacon() {
        return defaultBeacon;
    }

    public void setDefaultBeacon(String defaultBeacon) {
        this.defaultBeacon = defaultBeacon;
    }


}
