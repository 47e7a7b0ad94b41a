/*
 * Whiteboard state stored as 0 for disabled and 1 for enabled; from() converts a number back.
 */
package com.telteren.meetingowl.models.types;

public enum OwlWhiteboardState {
    DISABLED(0),
    ENABLED(1);

    private final int value;

    public int getValue() {
        return this.value;
    }

    OwlWhiteboardState(int value) {
        this.value = value;
    }

    /**
     * from(1) returns ENABLED, and any value other than 0 or 1, such as 2, returns null.
     */
    public static OwlWhiteboardState from(int value){
        for (OwlWhiteboardState d : OwlWhiteboardState.values()) {
            if (d.getValue() == value) {
                return d;
            }
        }

        return null;
    }
}
