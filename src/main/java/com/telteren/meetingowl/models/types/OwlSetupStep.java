/*
 * Setup steps numbered 0 to 3; from() maps a number back to its step.
 */
package com.telteren.meetingowl.models.types;

public enum OwlSetupStep {
    NAME(0),
    WIFI(1),
    REGISTER(2),
    TUTORIAL(3);

    private final int value;

    public int getValue() {
        return this.value;
    }

    OwlSetupStep(int value) {
        this.value = value;
    }

    /**
     * from(2) returns REGISTER, and a negative value or one above 3 returns null.
     */
    public static OwlSetupStep from(int value){
        for (OwlSetupStep d : OwlSetupStep.values()) {
            if (d.getValue() == value) {
                return d;
            }
        }

        return null;
    }
}
