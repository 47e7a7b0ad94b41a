/*
 * Adds a nullable Float zoom and an int tilt to a locked region's id, angle and size; both are
 * fixed at construction.
 */
package com.telteren.meetingowl.models;

public class OwlAngleZoomTiltRegion extends OwlLockedRegion {

    private Float zoom;
    private int tilt;

    public OwlAngleZoomTiltRegion(int id, int angle, int size, Float zoom, int tilt){
        super(id, angle, size);
        this.zoom = zoom;
        this.tilt = tilt;
    }

    public Float getZoom() {
        return zoom;
    }

    public int getTilt() {
        return tilt;
    }
}
