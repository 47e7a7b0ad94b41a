package com.telteren.meetingowl.models;

public class OwlAngleZoomTiltRegion extends OwlLockedRegion {

    private Float zoom;
    private int tilt;

    public OwlAngleZoomTiltRegion(int pan, int yawRange, int ptRange, Float zoom, int tilt){
        super(pan, yawRange, ptRange);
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
