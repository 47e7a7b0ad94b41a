/*
 * Reports API 20 and hardware version 2 on the API 11 model, so it keeps the API 11 audio handling
 * but not the API 12 pano shift or Wi-Fi MAC parsing.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class Owl_20 extends Owl_11 {
    private static final String TAG = Owl_20.class.getSimpleName();

    public static int API_VERSION = 20;
    public static int OWL_VERSION = 2;

    public Owl_20(BluetoothDevice device, String serial, int rssi, Context context) {
        super(device, serial, rssi, context);
        bleConnection.setConnectionListener(connectionListener);
    }

    @Override
    public int getAPIVersion() {
        return API_VERSION;
    }

    @Override
    public int getOWLVersion() {
        return OWL_VERSION;
    }
}
