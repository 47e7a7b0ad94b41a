package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.types.OwlCaptivePortalProgressState;

import java.util.List;
import java.util.Map;

/**
 * Receives captive portal field descriptions as a list of string maps, and progress changes as
 * OwlCaptivePortalProgressState values.
 */
public interface OwlCaptivePortalListener {
    void onFieldsUpdate(List<Map<String, String>> fields);
    void onProgressUpdate(OwlCaptivePortalProgressState progressState);
}
