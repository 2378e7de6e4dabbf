/*
 * Gson model of a project beacon listing. It holds the current beacons in "device", removed beacon
 * ids in "removed", and a result code with its message. Both toString methods write JSON through
 * one Gson instance shared by the whole class. getBeaconId expands a beacon's comma-separated id
 * string into a set.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model for project beacon.
 */
public class ProjectBeaconData {
    @SerializedName("device")
    public List<ProjectBeacon> device = new ArrayList<>();

    @SerializedName("removed")
    public List<RemovedBeacon> removedDevice = new ArrayList<>();

    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    /**
     * Static, so the outer toString and every ProjectBeacon.toString reuse this single instance
     * instead of building a new Gson on each call.
     */
    private static Gson mGson = new Gson();

    @Override
    public String toString() {
        return mGson.toJson(this);
    }

    public class RemovedBeacon {
        @SerializedName("ibeaconId")
        public String ibeaconId;
    }

    public class ProjectBeacon {

        @SerializedName("deviceId")
        public String deviceId;

        /**
         * Private: it is read only through getBeaconId, which returns it as a set. It still
         * appears in the JSON that toString produces.
         */
        @SerializedName("ibeaconId")
        private String ibeaconId;

        /**
         * firmwareVer maps the JSON key "firmware", and dataTime below maps "datetime".
         */
        @SerializedName("firmware")
        public String firmwareVer;

        @SerializedName("ibType")
        public String ibType;

        @SerializedName("ibRange")
        public String ibRange;

        @SerializedName("datetime")
        public String dataTime;

        @SerializedName("lotKey")
        public String lotKey;

        /**
         * Splits on commas without trimming, and the set removes repeats. Examples: "a,b,a" gives
         * {a, b}; "a," gives {a}, because split drops the trailing empty part; ",a" gives {"", a};
         * "a, b" gives {a, " b"}. A null or empty id gives an empty set.
         */
        public Set<String> getBeaconId() {
            Set<String> beaconId = new HashSet<>();
            if ( this.ibeaconId != null && this.ibeaconId.contains(",") ) {
                String array[] = this.ibeaconId.split(",");
                for ( String id : array ) {
                    beaconId.add(id);
                }
            } else {
                if ( this.ibeaconId != null && this.ibeaconId.length() > 0 ) {
                    beaconId.add(this.ibeaconId);
                }
            }

            return beaconId;
        }

        @Override
        public String toString() {
            return mGson.toJson(this);
        }
    }
}
