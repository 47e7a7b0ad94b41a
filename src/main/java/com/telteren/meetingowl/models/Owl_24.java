/*
 * Adds whiteboard on/off, country-code and data-sharing commands on top of Owl_23. Each method
 * makes a single send call with no arguments or with one argument, and stores nothing locally. The
 * constructor repeats the optional pair-info setup and the listener registration that the parent
 * constructor already performs.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telteren.meetingowl.models.interfaces.OwlDataSharingOptionsInterface;
import com.telteren.meetingowl.models.types.OwlCommand;

import java.util.HashMap;
import java.util.Map;

public class Owl_24 extends Owl_23 implements OwlDataSharingOptionsInterface {

    /**
     * This hides Owl_23.API_VERSION, which is why getAPIVersion is overridden again here.
     */
    public static int API_VERSION = 24;
    public static int OWL_VERSION = 2;

    private final static String TAG = Owl_24.class.getSimpleName();

    public Owl_24(BluetoothDevice bluetoothDevice, String serial, int rssi, OwlPairBroadcastInfo pairBroadcastInfo, Context context){
        super(bluetoothDevice, serial, rssi, pairBroadcastInfo, context);
        if (pairBroadcastInfo != null) {
            setOwlPairBroadcastInfo(pairBroadcastInfo);
        }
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

    @Override
    public void enableWhiteboardMode() {
        send(OwlCommand.SET_WHITEBOARD_STATE_ON, null);
    }

    @Override
    public void disableWhiteboardMode() {
        send(OwlCommand.SET_WHITEBOARD_STATE_OFF, null);
    }

    @Override
    public void requestCountryCode() {
        send(OwlCommand.GET_OWL_COUNTRY_CODE, null);
    }

    @Override
    public void setCountryCode(String countryCode) {
        Map<String, Object> args = new HashMap<>();
        // The country code is sent unchanged under "c", with no check of its format.
        args.put("c", countryCode);
        send(OwlCommand.SET_OWL_COUNTRY_CODE, args);
    }

    @Override
    public void requestDataSharingState() {
        send(OwlCommand.GET_OWL_DATA_SHARING, null);
    }

    @Override
    public void setDataSharing(Boolean isOn) {
        // isOn is a boxed Boolean and the conditional unboxes it, so a null argument throws
        // NullPointerException.
        send(isOn ?
                OwlCommand.SET_OWL_DATA_SHARING_ON :
                OwlCommand.SET_OWL_DATA_SHARING_OFF, null);
    }
}
