/*
 * The same payload-free update signal as the primary listener, here for the secondary owl.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlPairSecondaryListener {
    void onOwlPairNetStatusUpdate();
}
