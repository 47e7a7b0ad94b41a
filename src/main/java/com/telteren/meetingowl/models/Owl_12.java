/*
 * Models an API 12 device on the API 11 model, adding the Wi-Fi MAC address to the static
 * properties and get/set support for a pano shift angle. Static and dynamic property updates
 * arrive as positional string arrays, copied into inherited fields by index. Dynamic updates also
 * work out which setup steps remain and then notify the owl listener. Pano shift replies reach
 * processPanoShiftAngleResponse through processJSONForCommand, which caches the angle and forwards
 * it to any registered pano shift listener.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.telteren.meetingowl.models.interfaces.OwlPanoShiftInterface;
import com.telteren.meetingowl.models.interfaces.OwlPanoShiftListener;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.models.types.OwlStatus;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This OWL supports API 12:
 * - Wi-fi MAC address in the static properties.
 * - Pano shift angle.
 *
 */
public class Owl_12 extends Owl_11 implements OwlPanoShiftInterface {
    private static final String TAG = Owl_12.class.getSimpleName();

    public static int API_VERSION = 12;
    public static int OWL_VERSION = 1;

    /**
     * Last angle parsed from a GET_PANO_SHIFT_ANGLE reply; setPanoShiftAngle does not update it.
     */
    protected int currentPanoShiftAngle;
    protected OwlPanoShiftListener panoShiftListener;

    public Owl_12(BluetoothDevice device, String serial, int rssi, Context context) {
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

    @Override
    public void flashOwlEyes() {
        send(OwlCommand.FLASH_OWL_EYES, null);
    }

    @Override
    protected void handleOwlStaticPropertiesUpdate(String[] vals) {
        Log.d(TAG, "owlStaticProperties:" + Arrays.toString(vals));
        // Entries are read by position, so extra entries are ignored and a shorter array leaves
        // the later fields unchanged.
        for (int i = 0; i < vals.length; i++) {
            String v = vals[i];
            switch (i) {
                case 0:
                    serial = v;
                    // While the device name still equals its serial, the naming step is queued as
                    // remaining setup.
                    if (name.equals(serial))
                        setupStepsRemaining.add(OwlSetupStep.NAME);
                    break;
                case 1:
                    hardwareSerial = v;
                    break;
                case 2:    // Raw hex digits, formatted with ':' after every byte.
                    // Example: "a1b2c3" becomes "a1:b2:c3". A colon follows each odd index except
                    // the last character, so there is no trailing colon; an odd-length value such
                    // as "abc" gives "ab:c".
                    wifiMACAddress = "";
                    for (int j = 0; j < v.length(); j++) {
                        wifiMACAddress += String.valueOf(v.charAt(j));
                        if (j % 2 == 1 && j < v.length() - 1) {
                            wifiMACAddress += ":";
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void handleOwlDynamicPropertiesUpdate(String[] vals) {
        Log.d(TAG, "owlDynamicProperties:" + Arrays.toString(vals));
        for (int i = 0; i < vals.length; i++) {
            String v = vals[i];
            switch (i) {
                case 0:
                    softwareVersion = v;
                    break;
                case 1:
                    try {
                        setupProgress = Integer.parseInt(v);
                        Log.d(TAG, "Owl has setup stage: " + setupProgress);
                        // -1 needs its own branch because in two's complement every bit is set, so
                        // the bit tests below would treat both steps as done; this branch queues
                        // both instead.
                        if (setupProgress == -1) {
                            Log.e(TAG, "App Setup State Invalid! val:" + setupProgress);
                            setupStepsRemaining.add(OwlSetupStep.REGISTER);
                            setupStepsRemaining.add(OwlSetupStep.TUTORIAL);
                        } else {
                            // Setup progress is a bit mask: if bit value 2 is clear, REGISTER is
                            // queued, and if 4 is clear, TUTORIAL is queued. For example, 6 queues
                            // neither and 2 queues only TUTORIAL.
                            if ((setupProgress & 2) != 2)
                                setupStepsRemaining.add(OwlSetupStep.REGISTER);
                            if ((setupProgress & 4) != 4)
                                setupStepsRemaining.add(OwlSetupStep.TUTORIAL);
                        }

                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 2:
                    try {
                        // Exactly 1 means busy and any other integer means available; a value that
                        // can't be parsed leaves status unchanged.
                        status = (Integer.parseInt(v) == 1) ? OwlStatus.BUSY : OwlStatus.AVAILABLE;
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
            }
        }
        // Fires after all entries are processed, even if some of them failed to parse.
        if (owlListener != null)
            owlListener.onAttributeUpdate(OwlAttribute.DYNAMIC_PROPERTIES);
    }

    @Override
    protected void processJSONForCommand(OwlCommand cmd, JSONArray res) {
        // The parent handles its own commands first; this class adds only the pano shift reply.
        super.processJSONForCommand(cmd, res);

        switch (cmd) {
            case GET_PANO_SHIFT_ANGLE:
                processPanoShiftAngleResponse(res);
                break;
        }
    }

    protected void processPanoShiftAngleResponse(JSONArray res) {
        // An empty reply changes nothing and does not notify the listener.
        if (res.length() < 1)
            return;

        int val = 0;
        try {
            JSONObject v = (JSONObject) res.get(0);
            val = v.getInt("a");

            // Cache and listener are updated only once the angle has parsed; a missing "a" key
            // keeps the previous angle.
            currentPanoShiftAngle = val;
            if (panoShiftListener != null) {
                panoShiftListener.onPanoShiftUpdate(val);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void requestPanoShiftAngle() {
        send(OwlCommand.GET_PANO_SHIFT_ANGLE, null);
    }

    @Override
    public void setPanoShiftAngle(int angle) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("a", angle);
        send(OwlCommand.SET_PANO_SHIFT_ANGLE, params);
    }

    @Override
    public void resetPanoShiftAngle() {
        // A reset is sent as an ordinary set with angle 0.
        setPanoShiftAngle(0);
    }

    @Override
    public void setPanoShiftListener(OwlPanoShiftListener panoShiftListener) {
        this.panoShiftListener = panoShiftListener;
    }
}
