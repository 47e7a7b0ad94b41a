/*
 * Feature flags, each paired with a string key; from() maps a key back to its flag.
 */
package com.telteren.meetingowl.models.types;

public enum OwlFeatureFlag {
    CHIRP("enableBTHandsFree"),
    WHITEBOARD("enableWhiteboard"),
    PRO_CONNECT("enableProConnect"),
    PRESENTER_MODE("enablePresenterMode");

    private final String value;

    public String getValue() {
        return this.value;
    }

    OwlFeatureFlag(String value) {
        this.value = value;
    }

    /**
     * Case-sensitive match on each key: from("enableWhiteboard") returns WHITEBOARD, while an
     * unknown key or null returns null.
     */
    public static OwlFeatureFlag from(String value) {
        for (OwlFeatureFlag d : OwlFeatureFlag.values()) {
            if (d.getValue().equals(value)) {
                return d;
            }
        }

        return null;
    }
}
