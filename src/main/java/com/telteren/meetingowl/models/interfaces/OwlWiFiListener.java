/*
 * Receives a list of WifiEntry networks from the device.
 */
package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.WifiEntry;

import java.util.List;

public interface OwlWiFiListener {
    void onReceivedWiFiList(List<WifiEntry> wifiEntries);
}
