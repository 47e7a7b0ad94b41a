/*
 * Set, reset or request the pano shift angle, with results delivered to an OwlPanoShiftListener.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlPanoShiftInterface {
    void setPanoShiftAngle(int angle);

    void resetPanoShiftAngle();

    void requestPanoShiftAngle();

    void setPanoShiftListener(OwlPanoShiftListener owlPanoShiftListener);
}
