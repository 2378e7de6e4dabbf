/*
 * A mutable holder whose five fields map one to one onto ProjectBeaconDao's columns. The
 * five-argument constructor takes them in column order (id, beaconId, packageName, detail,
 * lastUpdateTime), which is the order ProjectBeaconDao.readEntity passes cursor values, so its
 * parameters cannot be reordered without changing that call. Every field is a nullable wrapper or
 * String, so a NULL column stays null.
 */
package com.pelvinor.sdk.db;

/**
 * Holds one row for ProjectBeaconDao, its pair in DaoSession. detail is one String (the beacon's
 * JSON); nothing here parses it.
 */
public class ProjectBeacon {

    /**
     * Null until the row is inserted; ProjectBeaconDao.updateKeyAfterInsert then sets it to the
     * row id SQLite assigned.
     */
    private Long id;
    private String beaconId;
    private String packageName;
    private String detail;
    /**
     * Kept as a Long so that an unset time is null rather than 0.
     */
    private Long lastUpdateTime;

    public ProjectBeacon() {
    }

    public ProjectBeacon(Long id) {
        this.id = id;
    }

    public ProjectBeacon(Long id, String beaconId, String packageName, String detail, Long lastUpdateTime) {
        this.id = id;
        this.beaconId = beaconId;
        this.packageName = packageName;
        this.detail = detail;
        this.lastUpdateTime = lastUpdateTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

}
