/*
 * Mutable holder for one OutPushRecord row, registered with OutPushRecordDao in DaoSession. It
 * holds a beacon list as one String plus several numeric fields. The class does no arithmetic on
 * those numbers, so keeping count, limit and the times consistent is up to whoever sets them.
 */
package com.pelvinor.sdk.db;

public class OutPushRecord {

    private Long id;
    private String packageName;
    private String beaconList;
    /**
     * Integer rather than Long, unlike the other numeric fields.
     */
    private Integer notifyId;
    /**
     * interval, limit, count and both times are boxed, so each can be null. Unboxing one into a
     * long without a null check throws NullPointerException.
     */
    private Long interval;
    private Long limit;
    private Long count;
    private Long lastPushTime;
    private Long lastUpdateTime;

    public OutPushRecord() {
    }

    /**
     * Sets only id, and the other eight fields start null.
     */
    public OutPushRecord(Long id) {
        this.id = id;
    }

    /**
     * Takes all nine fields in declaration order. Passing a null count leaves it null rather than
     * 0.
     */
    public OutPushRecord(Long id, String packageName, String beaconList, Integer notifyId, Long interval,
            Long limit, Long count, Long lastPushTime, Long lastUpdateTime) {
        this.id = id;
        this.packageName = packageName;
        this.beaconList = beaconList;
        this.notifyId = notifyId;
        this.interval = interval;
        this.limit = limit;
        this.count = count;
        this.lastPushTime = lastPushTime;
        this.lastUpdateTime = lastUpdateTime;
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

    public String getBeaconList() {
        return beaconList;
    }

    public void setBeaconList(String beaconList) {
        this.beaconList = beaconList;
    }

    public Integer getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(Integer notifyId) {
        this.notifyId = notifyId;
    }

    public Long getInterval() {
        return interval;
    }

    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getLastPushTime() {
        return lastPushTime;
    }

    public void setLastPushTime(Long lastPushTime) {
        this.lastPushTime = lastPushTime;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

}
