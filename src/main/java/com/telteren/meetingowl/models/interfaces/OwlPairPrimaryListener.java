/*
 * Update signal for the primary owl of a pair, with no status passed along.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlPairPrimaryListener {
    void onOwlPairNetStatusUpdate();
}
