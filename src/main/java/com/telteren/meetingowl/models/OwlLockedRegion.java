/*
 * Immutable record of a locked region's id, angle and size, fixed by the constructor and exposed
 * only through getters.
 */
package com.telteren.meetingowl.models;

public class OwlLockedRegion {
    private int id;
    private int angle;
    private int size;

    public OwlLockedRegion(int id, int angle, int size) {
        this.id = id;
        this.angle = angle;
        this.size = size;
    }

    public int getAngle() {
        return angle;
    }

    public int getId() {
        return id;
    }

    public int getSize() {
        return size;
    }
}
