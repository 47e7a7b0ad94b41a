/*
 * Mutable holder for an Owl's pairing role, the serial of the Owl it is paired with and an
 * optional user-chosen name. The role is stored as an enum mapped to integer codes.
 */
package com.telteren.meetingowl.models;

public class OwlPairBroadcastInfo  {

    public enum PairsRoles {
        NONE(0),
        PRIMARY_PAIR(1),
        SECONDARY_PAIR(2);

        private final int value;

        public int getValue() {
            return value;
        }

        private PairsRoles(int value) {
            this.value = value;
        }

        public static PairsRoles from(int value) {
            for(PairsRoles roles : PairsRoles.values()) {
                // Linear match on the integer code. Any code without a role, such as 3 or -1,
                // gives NONE instead of an error.
                if(value == roles.getValue()) {
                    return roles;
                }
            }
            return NONE;
        }
    }

    private PairsRoles pairsRole = PairsRoles.NONE;
    private String serialOfPair = "";
    /**
     * Stays null until setUserSetName is called, because the constructor does not set it.
     */
    private String userSetName = null;

    public OwlPairBroadcastInfo(PairsRoles pairsRole, String serialOfPair) {
        this.pairsRole = pairsRole;
        this.serialOfPair = serialOfPair;
    }

    public PairsRoles getPairsRole() {
        return pairsRole;
    }

    public String getSerialOfPair() {
        return serialOfPair;
    }

    public String getUserSetName() { return userSetName; }

    public void setPairsRole(PairsRoles pairsRole) {
        this.pairsRole = pairsRole;
    }

    public void setSerialOfPair(String serialOfPair) {
        this.serialOfPair = serialOfPair;
    }

    public void setUserSetName(String userSetName) {
        this.userSetName = userSetName;
    }
}
