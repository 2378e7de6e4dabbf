/*
 * Mutable holder for one media push record, registered with MediaPushRecordDao in DaoSession. Any
 * field may be null, and nothing here validates or converts values.
 */
package com.pelvinor.sdk.db;

public class MediaPushRecord {

    private Long id;
    private String imgId;
    private String eventId;
    /**
     * The only numeric field besides id. It is a boxed Long, so a missing time stays null instead
     * of defaulting to 0.
     */
    private Long lastPushTime;
    private String beaconId;
    /**
     * Stored as a single String, and any structure inside it is up to the code that writes and
     * reads it.
     */
    private String datDetail;
    private String projectId;
    private String packageName;

    public MediaPushRecord() {
    }

    /**
     * Sets only id, leaving the other seven fields null.
     */
    public MediaPushRecord(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow the field order, and all eight are stored by reference as given, nulls
     * included.
     */
    public MediaPushRecord(Long id, String imgId, String eventId, Long lastPushTime, String beaconId, String datDetail, String projectId, String packageName) {
        this.id = id;
        this.imgId = imgId;
        this.eventId = eventId;
        this.lastPushTime = lastPushTime;
        this.beaconId = beaconId;
        this.datDetail = datDetail;
        this.projectId = projectId;
        this.packageName = packageName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImgId() {
        return imgId;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Long getLastPushTime() {
        return lastPushTime;
    }

    public void setLastPushTime(Long lastPushTime) {
        this.lastPushTime = lastPushTime;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getDatDetail() {
        return datDetail;
    }

    public void setDatDetail(String datDetail) {
        this.datDetail = datDetail;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
