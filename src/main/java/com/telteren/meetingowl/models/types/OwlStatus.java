/*
 * Two status values, AVAILABLE and BUSY, with no numeric mapping.
 */
package com.telteren.meetingowl.models.types;

public enum OwlStatus {
    AVAILABLE, BUSY
}
