/*
 * Request-and-set pairs for two settings, the data sharing flag and the country code.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlDataSharingOptionsInterface {
    void requestDataSharingState();

    void setDataSharing(Boolean isEnabled);

    void requestCountryCode();

    void setCountryCode(String code);
}
