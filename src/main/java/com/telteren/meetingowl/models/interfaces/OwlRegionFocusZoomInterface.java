/*
 * Zoom-and-tilt region focus operations: fetch, pin, set or delete OwlAngleZoomTiltRegion values,
 * request meeting info, read the current region, and receive changes through
 * OwlRegionFocusZoomListener.
 */
package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.OwlAngleZoomTiltRegion;

/**
 * Same shape as OwlRegionFocusInterface, but uses OwlAngleZoomTiltRegion. Deletion is again by
 * id.
 */
public interface OwlRegionFocusZoomInterface {
    void fetchLockedZoomRegion();

    void pinZoomRegion(OwlAngleZoomTiltRegion region);

    void deleteLockedZoomRegion(int regionId);

    /**
     * newRegion sits where createNew sits in setLockedRegion of the non-zoom interface.
     */
    void setLockedZoomRegion(OwlAngleZoomTiltRegion region, boolean newRegion);

    void requestZoomMeetingInfo();

    OwlAngleZoomTiltRegion getCurrentZoomRegion();

    void setRegionFocusZoomListener(OwlRegionFocusZoomListener owlRegionFocusZoomListener);
}
