/*
 * Pairs one physical trigger, either a beacon or an Eddystone, with media content and repush
 * settings, all kept as public fields. getType reports which trigger is present by checking for a
 * non-null field.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;

/**
 * CyPhy data holding either a beacon or an Eddystone physical content.
 */
public class CyPhyDat {
    public ScannedBeacon physicalContent = null;
    public ScannedEddystone physicalContent_es = null;
    public DraggedMedia mediaContent;
    public String range;
    public String repushTimeInMs;
    public String repushLimitPerDay;

    /**
     * One static Gson instance is shared by all instances for toString.
     */
    private static Gson mGson = new Gson();

    public enum CyPhyBeaconType {
        CYPHY_BEACON, CYPHY_EDDYSTONE, CYPHY_INVALID
    }

    public CyPhyBeaconType getType() {
        // The beacon is checked first, so when both triggers are set the result is CYPHY_BEACON;
        // when neither is set it is CYPHY_INVALID.
        if (physicalContent != null) {
            return CyPhyBeaconType.CYPHY_BEACON;
        }
        if (physicalContent_es != null) {
            return CyPhyBeaconType.CYPHY_EDDYSTONE;
        }
        return CyPhyBeaconType.CYPHY_INVALID;
    }

    @Override
    public String toString() {
        // Serialises this whole object, both content fields included, to JSON.
        return mGson.toJson(this);
    }
}
