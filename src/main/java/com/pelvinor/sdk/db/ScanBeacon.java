/*
 * Holds one scanned beacon's id, battery text and last update time. Identity in equals and
 * hashCode depends only on beaconId, compared without regard to case, and toCsv renders the record
 * as one CSV line.
 */
package com.pelvinor.sdk.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Scanned Beacon Entity
 *
 */
public class ScanBeacon {

    private Long id;

    private String beaconId;

    private String battery;

    private Long lastUpdateTime;

    public ScanBeacon() {
    }

    /**
     * Stamps lastUpdateTime with the current time in milliseconds, which toCsv later formats as a
     * day.
     */
    public ScanBeacon(String beaconId, String battery) {
        this.beaconId = beaconId;
        this.battery = battery;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public ScanBeacon(Long id) {
        this.id = id;
    }

    public ScanBeacon(Long id, String beaconId, String battery,
            Long lastUpdateTime) {
        this.id = id;
        this.beaconId = beaconId;
        this.battery = battery;
        this.lastUpdateTime = lastUpdateTime;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBeaconId() {
        return this.beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getBattery() {
        return this.battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public Long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public boolean equals(Object obj) {
        boolean retVal = false;
        if (obj instanceof ScanBeacon) {
            ScanBeacon other = (ScanBeacon) obj;
            // Both beaconIds must be non-null here; "AB12" and "ab12" count as the same beacon.
            retVal = other.beaconId.equalsIgnoreCase(this.beaconId);
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        // Lowercases with a fixed locale to match the case-insensitive equals, so "AB12" and
        // "ab12" hash alike.
        return this.beaconId.toLowerCase(Locale.US).hashCode();
    }

    /**
     * Requires beaconId and lastUpdateTime to be set; for beaconId "AB12" and battery "90" it
     * gives "ab12,90," followed by the day as yyyy-MM-dd in the default time zone and a newline.
     */
    public String toCsv() {
        String id = this.beaconId.toLowerCase();
        String battery = this.battery;
        Date date = new Date(this.lastUpdateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String theDate = sdf.format(date);
        return id + "," + battery + "," + theDate + "\n";
    }
}
