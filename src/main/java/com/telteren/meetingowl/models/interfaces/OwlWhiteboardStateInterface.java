/*
 * Turns whiteboard mode on or off and requests its current state.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlWhiteboardStateInterface {
    void enableWhiteboardMode();

    void disableWhiteboardMode();

    void requestWhiteboardState();
}
