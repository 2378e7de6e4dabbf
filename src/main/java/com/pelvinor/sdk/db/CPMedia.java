package com.pelvinor.sdk.db;

/**
 * Holds one row for CPMediaDao, its pair in DaoSession: one cached media entry. lastUpdateTime is a
 * String of milliseconds here, as in CPList.
 */
public class CPMedia {

    private Long id;
    private String datId;
    private String data;
    private String lastUpdateTime;

    public CPMedia() {
    }

    public CPMedia(Long id) {
        this.id = id;
    }

    public CPMedia(Long id, String datId, String data, String lastUpdateTime) {
        this.id = id;
        this.datId = datId;
        this.data = data;
        this.lastUpdateTime = lastUpdateTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDatId() {
        return datId;
    }

    public void setDatId(String datId) {
        this.datId = datId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

}
