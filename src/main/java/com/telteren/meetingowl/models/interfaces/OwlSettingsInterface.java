/*
 * Device setting commands: name, tutorial step, eye flash, user-setting reset and a Wi-Fi join
 * that declares a checked Exception.
 */
package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.WifiEntry;

public interface OwlSettingsInterface {
    void flashOwlEyes();

    void sendName(String name);

    void sendTutorialProgress(int step);

    void connectToWiFi(WifiEntry wifiEntryToConnect) throws Exception;

    void resetUserSettings();
}
