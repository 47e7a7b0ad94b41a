/*
 * Parses an Owl's network state and role strings into enums and keeps them, together with the IP
 * and MAC address, as read-only values.
 */
package com.telteren.meetingowl.models;

public class OwlNetStatus {
    public enum OwlNetState {
        UNKNOWN("unknown"),
        DISCONNECTED("disconnected"),
        UNPAIRED("unpaired"),
        CONNECTING("connecting"),
        CONNECTED("connected"),
        CONNECTION_FAILED("connectionFailed");


        private final String value;

        public String getValue() {
            return value;
        }

        private OwlNetState(String value) {
            this.value = value;
        }

        public static OwlNetState from(String string) {
            for(OwlNetState state : OwlNetState.values()) {
                // Matching is by substring in declaration order, so DISCONNECTED must come before
                // CONNECTED: "disconnected" contains "connected" and would otherwise parse as
                // CONNECTED.
                if(string.contains(state.getValue())) {
                    return state;
                }
            }
            // Text that matches no state maps to UNKNOWN rather than failing.
            return UNKNOWN;
        }
    };

    public enum OwlNetRole {
        LONE_OWL("loneOwl"),
        PRIMARY_OWL("primaryOwl"),
        SECONDARY_OWL("secondaryOwl");

        private final String value;

        public String getValue() {
            return value;
        }

        private OwlNetRole(String value) {
            this.value = value;
        }

        public static OwlNetRole from(String string) {
            for(OwlNetRole role : OwlNetRole.values()) {
                if(string.contains(role.getValue())) {
                    return role;
                }
            }
            // Role text that matches no value falls back to LONE_OWL; for example, "tertiaryOwl"
            // would give LONE_OWL.
            return LONE_OWL;
        }
    }

    private OwlNetState state = OwlNetState.UNKNOWN;
    private OwlNetRole role = OwlNetRole.LONE_OWL;
    private String ip;
    private String mac;

    /**
     * State and role are parsed immediately through contains, so a null for either throws
     * NullPointerException before ip and mac are stored.
     */
    public OwlNetStatus(String state, String role, String ip, String mac) {
        this.state = OwlNetState.from(state);
        this.role = OwlNetRole.from(role);
        if (ip!=null){
            this.ip = ip;
        }
        if(mac!=null){
            this.mac = mac;
        }
    }

    public OwlNetState getState() {
        return state;
    }

    public OwlNetRole getRole() {
        return role;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
