/*
 * Captive portal states: absent or present, and success or failure of parsing and of bypassing.
 */
package com.telteren.meetingowl.models.types;

public enum OwlCaptivePortalProgressState {
    ABSENT,
    PRESENT,
    SUCCESSFULPARSE,
    FAILEDPARSE,
    SUCCESSFULBYPASS,
    FAILEDBYPASS
}
