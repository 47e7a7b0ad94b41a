package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.OwlLockedRegion;

public interface OwlRegionFocusListener {
    void onRegionUpdate(OwlLockedRegion region);

    /**
     * Destroy reports only an id, so regions must stay addressable by it.
     */
    void onRegionDestroy(int regionId);
}
