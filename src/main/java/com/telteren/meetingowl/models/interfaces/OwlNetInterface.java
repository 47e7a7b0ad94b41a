package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.OwlNetStatus;

public interface OwlNetInterface {

    void fetchOwlNetState();

    void setOwlPairPrimaryListener(OwlPairPrimaryListener owlPairPrimaryListener);

    void setOwlPairSecondaryListener(OwlPairSecondaryListener owlPairSecondaryListener);

    /**
     * Both owls of a pair get the same PIN. The secondary also takes the primary's MAC and IP.
     */
    void connectOwlPairPrimary(int pin);

    void connectOwlPairSecondary(int pin, String primaryOwlMac, String primaryIP);

    void disconnectOwlPair();

    OwlNetStatus getOwlNetStatus();

    /**
     * Pair status is kept apart from the general OwlNet status.
     */
    OwlNetStatus getOwlNetPairStatus();

}
