package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.types.OwlDisplayMode;

/**
 * Admin-scoped get, set and request operations for an OwlDisplayMode, parallel to
 * OwlDisplayModeInterface.
 */
public interface OwlAdminDisplayModeInterface {
    void setDisplayModeAdmin(OwlDisplayMode displayMode);

    OwlDisplayMode getDisplayModeAdmin();

    void requestDisplayModeAdmin();
}
