package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.OwlLockedRegion;

public interface OwlRegionFocusInterface {
    void fetchLockedRegion();

    void pinRegion(OwlLockedRegion region);

    /**
     * Regions are deleted by index, the same index onRegionDestroy reports as regionIndex.
     */
    void deleteLockedRegion(int index);

    void setLockedRegion(OwlLockedRegion region, boolean changeCamera);

    void requestMeetingInfo();

    OwlLockedRegion getCurrentRegion();

    void setRegionFocusListener(OwlRegionFocusListener owlRegionFocusListener);
}
