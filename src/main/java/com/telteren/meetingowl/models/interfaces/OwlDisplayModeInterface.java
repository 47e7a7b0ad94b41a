/*
 * Set, read and request the OwlDisplayMode; the admin interface mirrors these three calls.
 */
package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.types.OwlDisplayMode;

public interface OwlDisplayModeInterface {
    void setDisplayMode(OwlDisplayMode mode);

    OwlDisplayMode getDisplayMode();

    void requestDisplayMode();
}
