/*
 * Holds one Wi-Fi network's SSID, password, auth type, signal strength and connection state. Two
 * nested enums convert between the device's text or integer codes and constants. The constructor
 * derives the auth type from free-form mode text and falls back to NONE. The password stays null
 * until it is set, and the state starts as DISCONNECTED.
 */
package com.telteren.meetingowl.models;

public class WifiEntry {

    public enum WiFiAuthType {
        NONE("None"),
        WEP("WEP"),
        WPA("WPA"),
        WPA2("WPA2");

        private final String value;

        public String getValue() {
            return value;
        }

        WiFiAuthType(String value) {
            this.value = value;
        }

        /**
         * The input must be non-null. The first value whose text appears anywhere in the input
         * wins, checked from the last declared, so that WPA2 is not taken for WPA. No match
         * returns null.
         */
        public static WiFiAuthType from(String input) {
            // "WPA2-PSK" matches WPA2 first. "WPA-PSK" fails WPA2 and then matches WPA. Matching
            // is case-sensitive, so "none" finds nothing and returns null.
            for (int i = WiFiAuthType.values().length - 1; i >= 0; i--) {
                WiFiAuthType authType = WiFiAuthType.values()[i];
                if (input.contains(authType.value)) {
                    return authType;
                }
            }
            return null;
        }
    }

    public enum WiFiState {
        DISCONNECTED(0),
        WIFI_PENDING(1),
        WIFI_CONNECTED(2),
        WIFI_ERROR(3),
        INTERNET_AVAILABLE(4),
        INTERNET_UNAVAILABLE(5),
        UNKNOWN(6);

        private final int value;

        public int getValue() {
            return value;
        }

        WiFiState(int value) {
            this.value = value;
        }

        /**
         * This is a linear search by code. A value with no constant, such as 7, returns null
         * rather than UNKNOWN.
         */
        public static WiFiState from(int input) {
            for (WiFiState wiFiState : WiFiState.values()) {
                if (wiFiState.value == input) {
                    return wiFiState;
                }
            }
            return null;
        }
    }

    private String ssid;
    private String password;
    /**
     * The constructor always overwrites this default. The state default is the only initial state
     * an entry gets unless setState is called.
     */
    private WiFiAuthType authType = WiFiAuthType.NONE;
    private int rssi = 0;
    private WiFiState state = WiFiState.DISCONNECTED;

    /**
     * mode must be non-null, because the lookup calls contains on it. "[WPA2-PSK-CCMP]" gives
     * WPA2, and text with no known name, such as "", gives NONE.
     */
    public WifiEntry(String ssid, String mode, int rssi ) {
        WiFiAuthType wiFiAuthType = WiFiAuthType.from(mode);
        if (wiFiAuthType == null) {
            wiFiAuthType = WiFiAuthType.NONE;
        }

        this.ssid = ssid;
        this.authType = wiFiAuthType;
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public WiFiState getState() {
        return state;
    }

    public WiFiAuthType getAuthType() {
        return authType;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Unlike the constructor, these setters store their argument as given, including null.
     */
    public void setAuthType(WiFiAuthType authType) {
        this.authType = authType;
    }

    public void setState(WiFiState state) {
        this.state = state;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
