package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.OwlNetStatus;

public interface OwlNetInterface {

    void fetchOwlNetState();

    void setOwlPairPrimaryListener(OwlPairPrimaryListener owlPairPrimaryListener);

    void setOwlPairSecondaryListener(OwlPairSecondaryListener owlPairSecondaryListener);

    /**
     * Timeouts are in milliseconds. The secondary connect also takes a port and a key as strings.
     */
    void connectOwlPairPrimary(int timeout_millis);

    void connectOwlPairSecondary(int timeout_millis, String port, String key);

    void disconnectOwlPair();

    OwlNetStatus getOwlNetStatus();

    /**
     * Pair status is kept apart from the general OwlNet status.
     */
    OwlNetStatus getOwlNetPairStatus();

}
