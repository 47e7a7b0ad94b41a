package com.telteren.meetingowl.fragment;

/**
 * SetupFragmentListener
 *
 * Implemented by the activity hosting the setup fragments; notified when a setup step is completed.
 */
public interface SetupFragmentListener {

    /**
     * Called by a setup step's primary button when the user finishes that step.
     */
    void onFragmentStepCompleted();

}
