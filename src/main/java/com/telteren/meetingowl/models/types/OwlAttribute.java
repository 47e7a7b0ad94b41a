/*
 * Attribute groups that OwlBLEInterface can fetch and OwlListener reports as updated.
 */
package com.telteren.meetingowl.models.types;

public enum OwlAttribute {
    DYNAMIC_PROPERTIES,
    STATIC_PROPERTIES,
    STATUS,
    WIFISTATE,
    SETTINGS,
    AUDIO_SETTINGS
}
