/*
 * Holds one CPList row as plain mutable fields. DaoSession registers the class with CPListDao, and
 * that DAO reads and writes it. Every field is a reference type, so any of them can be null, and
 * the class does no checking or conversion of its own.
 */
package com.pelvinor.sdk.db;

public class CPList {

    private Long id;
    private String projectId;
    private String device;
    /**
     * Kept as a String, unlike the Long timestamps in OutPushRecord, so no time arithmetic happens
     * on it here.
     */
    private String lastUpdateTime;
    private String playlistId;
    private String data;

    /**
     * Leaves every field null, id included.
     */
    public CPList() {}

    public CPList(Long id) {
        this.id = id;
    }

    public CPList(Long id, String projectId, String device, String lastUpdateTime, String playlistId, String data) {
        this.id = id;
        this.projectId = projectId;
        this.device = device;
        this.lastUpdateTime = lastUpdateTime;
        this.playlistId = playlistId;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

}
