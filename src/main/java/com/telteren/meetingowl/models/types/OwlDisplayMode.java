/*
 * Display modes with integer values; from() converts a value back into its mode.
 */
package com.telteren.meetingowl.models.types;

public enum OwlDisplayMode {
    DEFAULT(0),
    NO_PANO(1);

    private final int value;

    public int getValue() {
        return this.value;
    }

    OwlDisplayMode(int value) {
        this.value = value;
    }

    /**
     * Scans values(): from(1) returns NO_PANO, and any value other than 0 or 1 returns null.
     */
    public static OwlDisplayMode from(int value){
        for (OwlDisplayMode d : OwlDisplayMode.values()) {
            if (d.getValue() == value) {
                return d;
            }
        }

        return null;
    }
}
