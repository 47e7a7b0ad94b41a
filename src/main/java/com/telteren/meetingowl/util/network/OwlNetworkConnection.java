/*
 * Names an owl's access point "Owl-" plus its serial. It uses WifiManager to add and join that
 * network with no key management, and to check whether the phone is connected to it now.
 */
package com.telteren.meetingowl.util.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Joins the phone to an owl's own open access point, named from the owl's serial. */
public class OwlNetworkConnection {

    public static String owlSsid(String serial) {
        return "Owl-" + serial;
    }

    /** Asks WifiManager to join the owl's access point; false when it refuses. */
    public static boolean connectToOwlsWifi(Context context, String serial) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration and WifiInfo both hold SSIDs wrapped in double quotes, so serial 123
        // becomes "Owl-123" in quotes, both here and in the comparison below.
        configuration.SSID = "\"" + owlSsid(serial) + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = wifiManager.addNetwork(configuration);
        if (networkId == -1) {
            return false;
        }
        wifiManager.disconnect();
        // Passing true asks the system to disable other networks so it prefers this one. The
        // return value only says whether enabling was accepted, not whether the join finished.
        boolean enabled = wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        return enabled;
    }

    public static boolean isConnectedToOwlSsid(Context context, String serial) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && ("\"" + owlSsid(serial) + "\"").equals(info.getSSID());
    }
}
