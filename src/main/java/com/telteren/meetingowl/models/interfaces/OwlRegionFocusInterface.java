/*
 * Region focus operations on OwlLockedRegion: fetch, pin, set or delete regions, request meeting
 * info, read the current region, and register a listener that hears about updates and removals.
 */
package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.OwlLockedRegion;

public interface OwlRegionFocusInterface {
    void fetchLockedRegion();

    void pinRegion(OwlLockedRegion region);

    /**
     * Regions are deleted by id, the same id onRegionDestroy reports.
     */
    void deleteLockedRegion(int regionId);

    void setLockedRegion(OwlLockedRegion region, boolean createNew);

    void requestMeetingInfo();

    OwlLockedRegion getCurrentRegion();

    void setRegionFocusListener(OwlRegionFocusListener owlRegionFocusListener);
}
