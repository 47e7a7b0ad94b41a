package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.OwlAngleZoomTiltRegion;

public interface OwlRegionFocusZoomListener {
    void onRegionUpdate(OwlAngleZoomTiltRegion region);
    /**
     * Reports removal by id only, not by the region object.
     */
    void onRegionDestroy(int regionId);
}
