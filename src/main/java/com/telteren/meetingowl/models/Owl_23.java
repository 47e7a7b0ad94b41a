/*
 * Extends the version-22 owl with owl-pair network status, an admin display mode and two
 * presenter-mode flags (user and admin). handleOwlDynamicPropertiesUpdate reads a property array
 * by position into fields shared with the parent classes, and then notifies owlListener once.
 * handleOwlNetStatusUpdate stores a four-part status in one of two slots, chosen by
 * getIsOwlPair(), and notifies the listener for that slot. The request and set methods only call
 * send. displayModeAdmin, isPresenting and isPresentingAdmin change only when a later property
 * array is parsed.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.telteren.meetingowl.models.interfaces.OwlAdminDisplayModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlAdminPresenterModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlNetInterface;
import com.telteren.meetingowl.models.interfaces.OwlPairPrimaryListener;
import com.telteren.meetingowl.models.interfaces.OwlPairSecondaryListener;
import com.telteren.meetingowl.models.interfaces.OwlPresenterModeInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.models.types.OwlDisplayMode;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.models.types.OwlStatus;
import com.telteren.meetingowl.models.types.OwlWhiteboardState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Owl_23 extends Owl_22 implements OwlNetInterface,OwlAdminDisplayModeInterface,OwlPresenterModeInterface,OwlAdminPresenterModeInterface {

    /**
     * getAPIVersion returns this value. Owl_24 declares a static field with the same name, which
     * hides this one, so each class overrides the getter to return its own value.
     */
    public static int API_VERSION = 23;
    public static int OWL_VERSION = 2;

    /**
     * Both stay null until handleOwlNetStatusUpdate receives exactly four components. The getters
     * can return null before that.
     */
    protected OwlNetStatus owlNetStatus;
    protected OwlNetStatus owlPairNetStatus;
    protected OwlDisplayMode displayModeAdmin;
    /**
     * Either listener may be null. Each is called with no arguments, so it must read the new
     * status back through getOwlNetStatus or getOwlNetPairStatus.
     */
    protected OwlPairPrimaryListener owlPairPrimaryListener;
    protected OwlPairSecondaryListener owlPairSecondaryListener;
    protected boolean isPresenting;
    protected boolean isPresentingAdmin;

    private final static String TAG = Owl_23.class.getSimpleName();

    public Owl_23(BluetoothDevice bluetoothDevice, String serial, int rssi, OwlPairBroadcastInfo pairBroadcastInfo, Context context){
        super(bluetoothDevice, serial, rssi, context);
        // Pair broadcast info is optional, and null leaves the state set by the parent constructor
        // unchanged.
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
    protected void handleOwlDynamicPropertiesUpdate(String[] owlPropertiesString) {
        Log.d(TAG, "owlDynamicProperties:" + Arrays.toString(owlPropertiesString));

        for (int i = 0; i < owlPropertiesString.length; i++)
        {
            String valueString = owlPropertiesString[i];
            switch (i)
            {
                case 0:
                    this.softwareVersion = valueString;
                    break;
                case 1:
                    try {
                        // Bit value 2 marks registration done and bit value 4 marks the tutorial
                        // done. With 6 nothing is added, with 2 only TUTORIAL is added, and with 0
                        // both are added. Steps are only ever added here, never removed.
                        int setupStage = Integer.parseInt(valueString);
                        this.setupProgress = setupStage;
                        Log.d(TAG, "Owl has setup stage: " + this.setupProgress);
                        // In two's complement, -1 has every bit set, so without this branch
                        // neither check would fire and nothing would be added. This branch adds
                        // both steps instead.
                        if (setupStage == -1) {
                            Log.e(TAG, "App Setup State Invalid! val:" + setupStage);
                            this.setupStepsRemaining.add(OwlSetupStep.REGISTER);
                            this.setupStepsRemaining.add(OwlSetupStep.TUTORIAL);
                        } else {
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
                case 2:
                    try {
                        int isCallActive = Integer.parseInt(valueString);
                        // Only exactly 1 gives BUSY. Any other integer, such as 0 or 2, gives
                        // AVAILABLE.
                        this.status = (isCallActive ==1) ? OwlStatus.BUSY : OwlStatus.AVAILABLE;
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 3:
                    try {
                        int modeVal = Integer.parseInt(valueString);
                        this.displayMode = OwlDisplayMode.from(modeVal);
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 4:
                    try {
                        int state = Integer.parseInt(valueString);
                        this.whiteboardState = OwlWhiteboardState.from(state);
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 5:
                    try {
                        // The presenter flags in slots 6 and 7 follow the same rule: "1" is true
                        // and any other integer is false.
                        this.isVideoFlipped = Integer.parseInt(valueString) == 1;
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;

                case 6:
                    try {
                        isPresenting = Integer.parseInt(valueString) == 1;
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 7:
                    try {
                        isPresentingAdmin = Integer.parseInt(valueString) == 1;
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 8:
                    try {
                        displayModeAdmin = OwlDisplayMode.from(Integer.parseInt(valueString));
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;

            }
        }
        // This runs after the loop even when every slot failed to parse, so listeners may see
        // unchanged values.
        if (owlListener != null) {
            owlListener.onAttributeUpdate(OwlAttribute.DYNAMIC_PROPERTIES);
        }
    }

    @Override
    protected void handleOwlNetStatusUpdate(String[] updateString) {
        Log.d(TAG, "owlNetStatus:" + Arrays.toString(updateString));

        if (updateString.length == 4) {
            // When getIsOwlPair() is true, the status goes to the pair slot and the secondary
            // listener is notified. Otherwise it goes to the owl's own slot and the primary
            // listener is notified.
            if (getIsOwlPair()) {
                owlPairNetStatus = new OwlNetStatus(updateString[0], updateString[1], updateString[2], updateString[3]);
                Log.d(TAG, "!!!!secondary: owlNetStatus: " + owlPairNetStatus.getState());
                if (owlPairSecondaryListener != null) owlPairSecondaryListener.onOwlPairNetStatusUpdate();
            } else {
                owlNetStatus = new OwlNetStatus(updateString[0], updateString[1], updateString[2], updateString[3]);
                Log.d(TAG, "!!!!primary: owlNetStatus: " + owlNetStatus.getState());
                if (owlPairPrimaryListener != null) owlPairPrimaryListener.onOwlPairNetStatusUpdate();
            }
        } else {
            Log.e(TAG, "Incorrect component count when parsing OwlNetStatus");
        }
    }

    @Override
    public OwlNetStatus getOwlNetStatus() {
        return owlNetStatus;
    }

    @Override
    public OwlNetStatus getOwlNetPairStatus() {
        return owlPairNetStatus;
    }

    @Override
    public void fetchOwlNetState() {
        send(OwlCommand.GET_OWL_NET_STATE, null);
    }

    @Override
    public void connectOwlPairPrimary(int pin) {
        Map<String, String> args = new HashMap<>();
        args.put("cmd", "CONNECT");
        args.put("pin", "" + pin);
        args.put("role", "primaryOwl");

        send(OwlCommand.CONNECT_OWL_PAIR, args);
    }

    @Override
    public void connectOwlPairSecondary(int pin, String primaryOwlMac, String primaryIP) {
        Map<String, String> args = new HashMap<>();
        args.put("cmd", "CONNECT");
        args.put("pin", "" + pin);
        args.put("role", "secondaryOwl");
        args.put("MAC", primaryOwlMac);
        args.put("IP", primaryIP);

        send(OwlCommand.CONNECT_OWL_PAIR, args);
    }

    @Override
    public void disconnectOwlPair() {
        send(OwlCommand.DISCONNECT_OWL_PAIR, null);
    }

    @Override
    public void setOwlPairPrimaryListener(OwlPairPrimaryListener owlPairPrimaryListener) {
        this.owlPairPrimaryListener = owlPairPrimaryListener;
    }

    @Override
    public void setOwlPairSecondaryListener(OwlPairSecondaryListener owlPairSecondaryListener) {
        this.owlPairSecondaryListener = owlPairSecondaryListener;
    }

    @Override
    public void requestDisplayModeAdmin() {
        send(OwlCommand.GET_DISPLAY_MODE_ADMIN,null);
    }

    @Override
    public OwlDisplayMode getDisplayModeAdmin() {
        return displayModeAdmin;
    }

    @Override
    public void setDisplayModeAdmin(OwlDisplayMode mode) {
        // The mode must be non-null, because getValue() is called on it. displayModeAdmin is not
        // updated locally; it changes only through dynamic property slot 8.
        Map<String, Object> args = new HashMap<>();
        args.put("m", mode.getValue());
        send(OwlCommand.SET_DISPLAY_MODE_ADMIN, args);
    }

    @Override
    public boolean isPresenting() {
        return isPresenting;
    }

    @Override
    public void requestPresenterModeState() {
        send(OwlCommand.GET_PRESENTER_MODE, null);
    }

    @Override
    public void setPresenterMode(boolean isPresenterMode) {
        // The flag selects one of two separate commands, and neither command carries arguments.
        if (isPresenterMode) {
            send(OwlCommand.SET_PRESENTER_MODE_ON, null);
        } else {
            send(OwlCommand.SET_PRESENTER_MODE_OFF, null);
        }
    }

    @Override
    public boolean isPresentingAdmin() {
        return isPresentingAdmin;
    }

    @Override
    public void requestPresenterModeStateAdmin() {
        send(OwlCommand.GET_PRESENTER_MODE_ADMIN, null);
    }

    @Override
    public void setPresenterModeAdmin(boolean isPresenterMode) {
        // This mirrors setPresenterMode but uses the admin commands. isPresentingAdmin changes
        // only through property slot 7.
        if (isPresenterMode) {
            send(OwlCommand.SET_PRESENTER_MODE_ON_ADMIN, null);
        } else {
            send(OwlCommand.SET_PRESENTER_MODE_OFF_ADMIN, null);
        }
    }
}
