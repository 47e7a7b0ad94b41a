package com.telteren.meetingowl.models.interfaces;

import java.util.Map;

/**
 * Captive portal operations: fetch fields, submit values as a string map, and register the
 * listener that receives results.
 */
public interface OwlCaptivePortalInterface {
    void fetchCaptivePortalFields();
    void sendFieldValues(Map<String, String> fieldVals);
    void setCaptivePortalListener(OwlCaptivePortalListener captivePortalListener);
}
