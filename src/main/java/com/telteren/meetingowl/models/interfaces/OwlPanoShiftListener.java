/*
 * Receives the current pano shift angle as an int value.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlPanoShiftListener {
    void onPanoShiftUpdate(int angle);
}
