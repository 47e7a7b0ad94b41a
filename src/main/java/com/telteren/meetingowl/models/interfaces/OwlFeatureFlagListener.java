/*
 * Signals only that feature flags changed and carries no data, so each flag must be queried again.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlFeatureFlagListener {
    void onFeatureFlagUpdate();
}
