package com.pelvinor.sdk.db;

/**
 * Holds one row for BeaconPopupRecordDao, its pair in DaoSession: how often and when a beacon last
 * showed a popup for a package. count is a boxed Integer, so a missing count is null, not 0.
 */
public class BeaconPopupRecord {

    private Long id;
    private String beaconId;
    private String packageName;
    private Integer count;
    private Long lastPushTime;

    public BeaconPopupRecord() {
    }

    public BeaconPopupRecord(Long id) {
        this.id = id;
    }

    public BeaconPopupRecord(Long id, String beaconId, String packageName, Integer count, Long lastPushTime) {
        this.id = id;
        this.beaconId = beaconId;
        this.packageName = packageName;
        this.count = count;
        this.lastPushTime = lastPushTime;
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

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Long getLastPushTime() {
        return lastPushTime;
    }

    public void setLastPushTime(Long lastPushTime) {
        this.lastPushTime = lastPushTime;
    }

}
