/*
 * Plain mutable holder for one row of CY_PHY_OUT_MEDIA: a key plus two strings, with no validation
 * or logic.
 */
package com.pelvinor.sdk.db;

/**
 * Holds one row for CyPhyOutMediaDao, its pair in DaoSession. Both fields are nullable Strings.
 */
public class CyPhyOutMedia {

    /**
     * Null until CyPhyOutMediaDao stores the rowid SQLite generated on insert.
     */
    private Long id;
    private String packageName;
    private String yyyyMMdd;

    public CyPhyOutMedia() {
    }

    public CyPhyOutMedia(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the columns, which CyPhyOutMediaDao.readEntity relies on.
     */
    public CyPhyOutMedia(Long id, String packageName, String yyyyMMdd) {
        this.id = id;
        this.packageName = packageName;
        this.yyyyMMdd = yyyyMMdd;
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

}
