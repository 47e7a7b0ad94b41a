/*
 * Feature flag access: request flags, learn of changes through OwlFeatureFlagListener, and query
 * one OwlFeatureFlag at a time.
 */
package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.types.OwlFeatureFlag;

public interface OwlFeatureFlagInterface {
    void setFeatureFlagListener(OwlFeatureFlagListener owlFeatureFlagListener);

    void requestFeatureFlags();

    Boolean isFeatureFlagEnabled(OwlFeatureFlag featureFlag);
}
