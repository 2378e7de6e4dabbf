/*
 * Holds one row of CyPhyDataLogDao as a plain object with a Long id and nine String fields, set
 * through the constructor or the setters and read back through the getters.
 */
package com.pelvinor.sdk.db;

/**
 * Holds one row for CyPhyDataLogDao, its pair in DaoSession: one detail entry of the usage log. All
 * fields are nullable Strings.
 */
public class CyPhyDataLog {

    /**
     * Null until the row is stored; CyPhyDataLogDao copies the new row id in after an insert.
     */
    private Long id;
    private String packageName;
    private String yyyyMMdd;
    /**
     * The field, its getter and setter, and the DAO Property all use the name HHmmZ exactly as
     * written, with its capitals, which the DAO maps to column HHMM_Z.
     */
    private String HHmmZ;
    private String hash;
    private String deviceId;
    private String eventId;
    private String userId;
    private String desc;
    private String type;

    public CyPhyDataLog() {
    }

    public CyPhyDataLog(Long id) {
        this.id = id;
    }

    /**
     * The parameter order matches the column order CyPhyDataLogDao reads, and since nine of them
     * are Strings, swapping two compiles yet puts values in the wrong fields.
     */
    public CyPhyDataLog(Long id, String packageName, String yyyyMMdd, String HHmmZ, String hash,
            String deviceId, String eventId, String userId, String desc, String type) {
        this.id = id;
        this.packageName = packageName;
        this.yyyyMMdd = yyyyMMdd;
        this.HHmmZ = HHmmZ;
        this.hash = hash;
        this.deviceId = deviceId;
        this.eventId = eventId;
        this.userId = userId;
        this.desc = desc;
        this.type = type;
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

    public String getYyyyMMdd() {
        return yyyyMMdd;
    }

    public void setYyyyMMdd(String yyyyMMdd) {
        this.yyyyMMdd = yyyyMMdd;
    }

    public String getHHmmZ() {
        return HHmmZ;
    }

    public void setHHmmZ(String HHmmZ) {
        this.HHmmZ = HHmmZ;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
