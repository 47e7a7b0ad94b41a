/*
 * Adds two things to the version-5 owl: a mapping from each completed setup step to a
 * tutorial-progress value that is sent to the device, and a parser for a positional property
 * array. The array holds the serial, software version, setup-stage bits, Wi-Fi MAC and call state.
 * Parsed values go into fields shared with the parent classes and add to setupStepsRemaining.
 * owlListener is notified once after each array.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.models.types.OwlStatus;

import java.util.Arrays;

public class Owl_6 extends Owl_5 {

    public static int API_VERSION = 6;
    public static int OWL_VERSION = 1;

    private final static String TAG = Owl_6.class.getSimpleName();

    public Owl_6(BluetoothDevice bluetoothDevice, String serial, int rssi, Context context){
        super(bluetoothDevice, serial, rssi, context);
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
    public void setupStepCompleted(OwlSetupStep setupStepCompleted) {
        switch(setupStepCompleted) {
            case NAME:
                // Nop
                break;
            case TUTORIAL:
                sendTutorialProgress(3);
                break;
            default:
                sendTutorialProgress(setupStepCompleted.getValue());
        }
    }

    @Override
    protected void handleOwlDynamicPropertiesUpdate(String[] owlPropertiesString) {
        Log.d(TAG, "owlDynamicProperties:" + Arrays.toString(owlPropertiesString));

        // The slot layout here begins with the serial, so the indices do not match the layout
        // parsed in Owl_23.
        for (int i = 0; i < owlPropertiesString.length; i++)
        {
            String valueString = owlPropertiesString[i];
            switch (i)
            {
                case 0:
                    this.serial = valueString;
                    // name must be non-null. A name still equal to the serial counts as unnamed,
                    // so the NAME step is added.
                    if (this.name.equals(this.serial))
                    {
                        this.setupStepsRemaining.add(OwlSetupStep.NAME);
                    }
                    break;
                case 1:
                    this.softwareVersion = valueString;
                    break;
                case 2:
                    try {
                        int setupStage = Integer.parseInt(valueString);
                        this.setupProgress = setupStage;
                        Log.d(TAG, "Owl has setup stage: " + this.setupProgress);
                        if (setupStage == -1) {
                            Log.e(TAG, "App Setup State Invalid! val:" + setupStage);
                            this.setupStepsRemaining.add(OwlSetupStep.REGISTER);
                            this.setupStepsRemaining.add(OwlSetupStep.TUTORIAL);
                        } else {
                            // The bits have the same meaning as in Owl_23: 2 is registration and 4
                            // is the tutorial. -1 is caught first because all of its bits are set.
                            if ((setupStage & 2) != 2) {
                                this.setupStepsRemaining.add(OwlSetupStep.REGISTER);
                            }
                            if ((setupStage & 4) != 4) {
                                this.setupStepsRemaining.add(OwlSetupStep.TUTORIAL);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 3:
                    // A colon is added after each odd index except the last character. "a1b2c3"
                    // becomes "a1:b2:c3", odd-length "abc" becomes "ab:c", and an empty string
                    // leaves the address empty.
                    wifiMACAddress = "";
                    for (int j = 0; j < valueString.length(); j++)
                    {
                        wifiMACAddress += String.valueOf(valueString.charAt(j));
                        if (j % 2 == 1 && j < (valueString.length() - 1)) {
                            wifiMACAddress +=":";
                        }
                    }
                    break;
                case 4:
                    try {
                        int isCallActive = Integer.parseInt(valueString);
                        // Only the value 1 marks the owl as BUSY. A value that cannot be parsed
                        // leaves status unchanged.
                        this.status = (isCallActive ==1) ? OwlStatus.BUSY : OwlStatus.AVAILABLE;
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
            }
        }
        if (owlListener != null) {
            owlListener.onAttributeUpdate(OwlAttribute.DYNAMIC_PROPERTIES);
        }
    }

}
