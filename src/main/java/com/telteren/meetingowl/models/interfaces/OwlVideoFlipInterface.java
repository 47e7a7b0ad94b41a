/*
 * Video flip toggle, with a boolean state query and a state request call.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlVideoFlipInterface {
    boolean isVideoFlipped();

    void setFlipVideo(boolean isFlipped);

    void requestVideoFlipState();
}
