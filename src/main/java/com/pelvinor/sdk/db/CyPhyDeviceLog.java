/*
 * Plain mutable holder for one device-log row: three constructors (empty, key only, every column)
 * and one getter/setter pair per field, with no validation or logic, so whatever is passed in,
 * null included, is stored and returned unchanged.
 */
package com.pelvinor.sdk.db;

/**
 * Holds one row for CyPhyDeviceLogDao, its pair in DaoSession: the device part of the usage log. All
 * fields are nullable Strings.
 */
public class CyPhyDeviceLog {

    /**
     * Row key; null until CyPhyDeviceLogDao.updateKeyAfterInsert stores the rowid SQLite assigned,
     * and a null key at insert time is what lets SQLite generate one.
     */
    private Long id;
    private String packageName;
    private String deviceType;
    private String deviceOS;
    private String appVer;
    private String macAddr;
    private String gcmToken;

    public CyPhyDeviceLog() {
    }

    public CyPhyDeviceLog(Long id) {
        this.id = id;
    }

    /**
     * Parameter order equals the table's column order, because CyPhyDeviceLogDao.readEntity passes
     * cursor columns to this constructor by position; reordering the parameters would silently
     * swap fields.
     */
    public CyPhyDeviceLog(Long id, String packageName, String deviceType, String deviceOS, String appVer,
            String macAddr, String gcmToken) {
        this.id = id;
        this.packageName = packageName;
        this.deviceType = deviceType;
        this.deviceOS = deviceOS;
        this.appVer = appVer;
        this.macAddr = macAddr;
        this.gcmToken = gcmToken;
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

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

}
