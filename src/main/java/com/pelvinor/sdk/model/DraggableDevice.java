/*
 * Bundles three long values that only the constructor sets; the fields are package-private and
 * have no accessors.
 */
package com.pelvinor.sdk.model;

public class DraggableDevice {
    long showingURI;
    long angle;
    long dragTime;

    public DraggableDevice(long showingURI, long angle, long dragTime) {
        this.dragTime = dragTime;
        this.angle = angle;
        this.showingURI = showingURI;

    }
}
