package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.OwlAngleZoomTiltRegion;

/**
 * Same shape as OwlRegionFocusInterface, but uses OwlAngleZoomTiltRegion. Deletion is again by
 * index.
 */
public interface OwlRegionFocusZoomInterface {
    void fetchLockedZoomRegion();

    void pinZoomRegion(OwlAngleZoomTiltRegion region);

    void deleteLockedZoomRegion(int index);

    void setLockedZoomRegion(OwlAngleZoomTiltRegion region, boolean changeCamera);

    void requestZoomMeetingInfo();

    OwlAngleZoomTiltRegion getCurrentZoomRegion();

    void setRegionFocusZoomListener(OwlRegionFocusZoomListener owlRegionFocusZoomListener);
}
