/*
 * A plain mutable holder of four nullable fields. The full constructor's parameter order (id,
 * eventId, packageName, lastPushTime) is the order in which EventPushRecordDao.readEntity passes
 * cursor values, so reordering parameters of the same type would silently swap values.
 */
package com.pelvinor.sdk.db;

/**
 * Holds one row for EventPushRecordDao, its pair in DaoSession: when an event last pushed media for a
 * package.
 */
public class EventPushRecord {

    /**
     * Null until the row is inserted; EventPushRecordDao.updateKeyAfterInsert then sets it to the
     * row id SQLite assigned.
     */
    private Long id;
    private String eventId;
    private String packageName;
    private Long lastPushTime;

    public EventPushRecord() {
    }

    public EventPushRecord(Long id) {
        this.id = id;
    }

    public EventPushRecord(Long id, String eventId, String packageName, Long lastPushTime) {
        this.id = id;
        this.eventId = eventId;
        this.packageName = packageName;
        this.lastPushTime = lastPushTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getLastPushTime() {
        return lastPushTime;
    }

    public void setLastPushTime(Long lastPushTime) {
        this.lastPushTime = lastPushTime;
    }

}
