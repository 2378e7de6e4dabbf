/*
 * Mutable holder for one CyPhyUserLog row, registered with CyPhyUserLogDao in DaoSession. It
 * stores values exactly as given and parses nothing.
 */
package com.pelvinor.sdk.db;

public class CyPhyUserLog {

    private Long id;
    private String packageName;
    /**
     * The date part and HHmmZ are separate Strings, and nothing here checks their content or
     * combines them into one time value.
     */
    private String yyyyMMdd;
    private String HHmmZ;
    private String userId;

    public CyPhyUserLog() {
    }

    /**
     * Sets only id, and the other four fields stay null until set.
     */
    public CyPhyUserLog(Long id) {
        this.id = id;
    }

    public CyPhyUserLog(Long id, String packageName, String yyyyMMdd, String HHmmZ, String userId) {
        this.id = id;
        this.packageName = packageName;
        this.yyyyMMdd = yyyyMMdd;
        this.HHmmZ = HHmmZ;
        this.userId = userId;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
