/*
 * Sets a passcode hash, requests or clears the passcode, and tests a passcode, returning a boolean
 * result.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlPasscodeSetInterface {
    void setPasscodeHash(String s);
    void requestPasscode();
    boolean unlockWithPasscode(String s);
    void clearPasscode();
}
