/*
 * Implements the version 5 protocol for talking to an owl over Bluetooth LE. After services are
 * discovered, it caches the provisioning service's characteristics by UUID and turns on
 * notifications for the status ones. It then reads the owl's Wi-Fi state and properties and starts
 * a key exchange by writing a freshly generated public key. Commands go out as JSON text split
 * across the ten input characteristics. A reply is fetched when a task-complete notification
 * carries both a success flag and a reload flag: that starts a chain of reads over the ten output
 * characteristics, and their joined text is parsed and routed by command id. Wi-Fi credentials go
 * out as a chain of three writes (SSID, then auth type, then the password encrypted with the
 * derived secret), each started from the previous write's callback, while parsed replies update
 * shared state such as currentRegion and reach whichever listeners are set.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlCaptivePortalInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusListener;
import com.telteren.meetingowl.models.interfaces.OwlSettingsInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlBLEFailureMode;
import com.telteren.meetingowl.models.types.OwlCaptivePortalProgressState;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.models.types.OwlStatus;
import com.telteren.meetingowl.util.security.Crypto;
import com.telteren.meetingowl.util.security.Encryption;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Owl 5 version
 */
public class Owl_5 extends Owl implements OwlBLEInterface, OwlRegionFocusInterface, OwlSettingsInterface, OwlCaptivePortalInterface {
    private static final String TAG = "Owl_5";
    /**
     * Reported through getAPIVersion; this and OWL_VERSION are static and not final, so one
     * assignment changes the value seen by every instance.
     */
    public static int API_VERSION = 5;
    public static int OWL_VERSION = 1;

    /**
     * Receives locked-region updates and destroy events; it may stay null, and every use below
     * checks for null first.
     */
    protected OwlRegionFocusListener regionFocusListener;

    /**
     * Holds the characteristics found in onServicesDiscovered; its fields stay null until then,
     * and most callers check a field for null and skip it when discovery has not filled it.
     */
    protected BLECharCache bleCharCache = new BLECharCache();
    /**
     * Last locked region known here: set by setLockedRegion and pinRegion before the owl answers,
     * replaced by a parsed reply, and cleared by deleteLockedRegion or by an empty reply.
     */
    protected OwlLockedRegion currentRegion;

    /**
     * A non-null serial argument becomes the display name; otherwise the name falls back to the
     * serial field as the superclass left it. Registering connectionListener routes every callback
     * of the connection through the handlers of this class.
     */
    public Owl_5(BluetoothDevice bluetoothDevice, String serial, int rssi, Context context) {
        super(bluetoothDevice, rssi, context);

        if (serial != null) {
            name = serial;
        } else {
            name = this.serial;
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
    public void connect() {
        bleConnection.connect();
    }

    @Override
    public void disconnect() {
        bleConnection.disconnect();
    }

    @Override
    public void send(OwlCommand command, Map<String, ?> valueMap) {
        // The message shape is {"c": command id as text, "v": {...}}, and "v" is left out when
        // valueMap is null. On a JSON error nothing is sent.
        JSONObject values = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        try {
            if (valueMap != null) {
                for (Map.Entry<String, ?> entry : valueMap.entrySet()) {
                    values.put(entry.getKey(), entry.getValue());
                }
                jsonObject.put("v", values);
            }
            jsonObject.put("c", String.valueOf(command.getId()));
        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
            return;
        }
        // The write queue sets each queued value back just before its write, under the same lock,
        // so a new message cannot land in the fragments in between.
        synchronized (OwlBLEConnection.class) {
            // The whole JSON text is handed over as one string, and the fragment list is filled by
            // index, so fragment 0 carries the start of the message.
            updateCharacteristicFragments(bleCharCache.jsonInputCharList, jsonObject.toString(), BluetoothUUIDs.JSONInputUUIDList);

            // Fragments go out in list order, and a slot is skipped when discovery found no
            // characteristic for it or when it holds no value.
            for (BluetoothGattCharacteristic characteristic : bleCharCache.jsonInputCharList) {
                if (characteristic != null && characteristic.getValue() != null) {
                    bleConnection.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Only Wi-Fi state and dynamic properties map to a characteristic here; any other attribute,
     * or one whose characteristic discovery did not find, issues no read. The value arrives later
     * through onCharacteristicRead, which parses it and tells owlListener.
     */
    @Override
    public void fetchAttribute(OwlAttribute a) {
        BluetoothGattCharacteristic characteristic = null;

        switch (a) {
            case WIFISTATE: characteristic = bleCharCache.wifiStateChar; break;
            case DYNAMIC_PROPERTIES: characteristic = bleCharCache.owlDynamicPropertiesChar; break;
        }

        if (characteristic != null) {
            bleConnection.readCharacteristic(characteristic);
        }
    }

    @Override
    public void flashOwlEyes() {
    }

    /**
     * Asks for the region with id 0. Once a task-complete report with both success and reload set
     * triggers the reply read, processJSONForCommand routes the reply to
     * processLockedRegionResponse.
     */
    public void fetchLockedRegion() {
        HashMap<String, Object> values = new HashMap<>();

        values.put("cmd", "get");
        values.put("id", 0);

        send(OwlCommand.UPDATE_LOCKED_FRAMES, values);
    }

    /**
     * currentRegion is taken over before the owl answers, and a failed task report then sends
     * onRegionUpdate(null) to the listener while leaving currentRegion as set here. createNew
     * picks the "create" command, otherwise "move"; both carry the same id, angle and size
     * members.
     */
    public void setLockedRegion(OwlLockedRegion lockedRegion, boolean createNew) {
        currentRegion = lockedRegion;

        String cmd = createNew ? "create" : "move";

        HashMap<String, Object> values = new HashMap<>();

        values.put("id", lockedRegion.getId());
        values.put("angle", lockedRegion.getAngle());
        values.put("size", lockedRegion.getSize());
        values.put("cmd", cmd);

        send(OwlCommand.UPDATE_LOCKED_FRAMES, values);
    }

    public void deleteLockedRegion(int regionId) {
        // Cleared before sending, so an empty reply that follows finds no region and fires no
        // onRegionDestroy for this id.
        currentRegion = null;

        HashMap<String, Object> values = new HashMap<>();

        values.put("id", regionId);
        values.put("cmd", "delete");

        send(OwlCommand.UPDATE_LOCKED_FRAMES, values);
    }

    /**
     * Sends the same members as setLockedRegion under the "pin" command, and updates currentRegion
     * just as early.
     */
    @Override
    public void pinRegion(OwlLockedRegion region) {
        this.currentRegion = region;

        HashMap<String, Object> values = new HashMap<>();

        values.put("id", region.getId());
        values.put("angle", region.getAngle());
        values.put("size", region.getSize());
        values.put("cmd", "pin");

        send(OwlCommand.UPDATE_LOCKED_FRAMES, values);
    }

    @Override
    public OwlLockedRegion getCurrentRegion() {
        return currentRegion;
    }

    @Override
    public void setRegionFocusListener(OwlRegionFocusListener regionFocusListener) {
        this.regionFocusListener = regionFocusListener;
    }

    @Override
    public void requestMeetingInfo() {
        send(OwlCommand.REQUEST_MEETING_INFO, null);
    }

    /**
     * The fields are copied into a new map and sent as the values of a bypass command. The outcome
     * comes back as a SUCCESSFULBYPASS or FAILEDBYPASS progress update from
     * handleTaskCompleteUpdate, unless the report also asks for a reload.
     */
    @Override
    public void sendFieldValues(Map<String, String> fields) {
        send(OwlCommand.BYPASS_CAPTIVE_PORTAL, new HashMap<>(fields));
    }

    /**
     * The parsed fields reach captivePortalListener through processCaptivePortalResponse when the
     * reply is read; a task report without reload gives a SUCCESSFULPARSE or FAILEDPARSE progress
     * update instead.
     */
    public void fetchCaptivePortalFields() {
        send(OwlCommand.PARSE_CAPTIVE_PORTAL, null);
    }

    /**
     * The step's numeric value is sent as tutorial progress. handleOwlDynamicPropertiesUpdate
     * later compares the reported progress with the REGISTER and TUTORIAL values to decide which
     * steps remain.
     */
    public void setupStepCompleted(OwlSetupStep step) {
        sendTutorialProgress(step.getValue());
    }

    public void sendName(String name) {
        HashMap<String, Object> values = new HashMap<>();

        values.put("n", name);

        this.send(OwlCommand.SET_NAME, values);

        // The local name changes as soon as the command is handed to send, before the owl confirms
        // it; a successful SET_NAME report only triggers a DYNAMIC_PROPERTIES attribute update.
        this.name = name;
    }

    public void sendTutorialProgress(int progress) {
        HashMap<String, Object> values = new HashMap<>();

        values.put("p", progress);

        send(OwlCommand.SET_TUTORIAL_PROGRESS, values);
    }

    public void resetUserSettings() {
        send(OwlCommand.RESET_USER_SETTINGS, null);
    }

    /**
     * Checks run in order: a null entry is reported first, then a missing SSID, and a missing
     * shared secret last. In this class the secret is set only when the owl's public key is read
     * in onCharacteristicRead. All three values are prepared up front, but only the SSID is
     * written here; its write callback writes the auth type, and that write's callback writes the
     * password.
     */
    public void connectToWiFi(WifiEntry wifiEntry) throws Exception {
        if (wifiEntry == null) {
            throw new Exception("WiFi entry is null");
        } else if (wifiEntry.getSsid() == null || wifiEntry.getSsid().equals("")) {
            throw new Exception("WiFi SSID not defined");
        } else if (securitySecret == null) {
            throw new Exception("No key secrets found");
        }

        // Kept so that later Wi-Fi state reports are applied to this network instead of
        // currentWiFiNetwork.
        this.newWiFiNetwork = wifiEntry;

        bleCharCache.selectedWiFiSSIDChar.setValue(newWiFiNetwork.getSsid());
        bleCharCache.selectedWiFiAuthTypeChar.setValue(newWiFiNetwork.getAuthType().getValue());

        // A missing password becomes an empty one, which is still encrypted and sent, so open
        // networks go through the same three-write chain.
        if (newWiFiNetwork.getPassword() == null) {
            newWiFiNetwork.setPassword("");
        }

        // Only the password is encrypted; the SSID and the auth type are set as plain values.
        byte[] encrypted = Encryption.encrypt(securitySecret, newWiFiNetwork.getPassword().getBytes(StandardCharsets.UTF_8));
        bleCharCache.selectedWiFiPassChar.setValue(encrypted);

        bleConnection.writeCharacteristic(bleCharCache.selectedWiFiSSIDChar);
    }

    /**
     * Runs once discovery has filled the cache, and each read or write is issued only for a
     * characteristic that was found. A new key pair is made on each call; its private half stays
     * in securityKeyPair until onCharacteristicRead derives the shared secret from the owl's key.
     * The phone's key is written as PEM text, and the callback for that write is what triggers the
     * read of the owl's key.
     */
    protected void requestInitialCharacteristics() {
        if (bleCharCache.wifiStateChar != null) {
            bleConnection.readCharacteristic(bleCharCache.wifiStateChar);
        }

        if (bleCharCache.owlDynamicPropertiesChar != null) {
            bleConnection.readCharacteristic(bleCharCache.owlDynamicPropertiesChar);
        }

        if (bleCharCache.owlStaticPropertiesChar != null) {
            bleConnection.readCharacteristic(bleCharCache.owlStaticPropertiesChar);
        }

        if (bleCharCache.phonePubKeyChar != null) {
            securityKeyPair = diffieHellman.generateKeys();

            String key = Crypto.generatePemPublicKey(securityKeyPair.getPublic());

            bleCharCache.phonePubKeyChar.setValue(key);

            bleConnection.writeCharacteristic(bleCharCache.phonePubKeyChar);
        }
    }

    /**
     * components[0] is the numeric state, and components[1], when present, is the SSID. While a
     * network set up by connectToWiFi is pending, the state is applied to it; otherwise
     * currentWiFiNetwork is rebuilt from the reported SSID with auth type NONE and signal 0. A
     * parse failure is only logged, and the listener still hears about WIFISTATE.
     */
    protected void handleWiFiStateUpdate(String[] components) {
        try {
            int state = Integer.parseInt(components[0]);
            String ssid = components.length > 1 ? components[1] : "";

            WifiEntry.WiFiState newState = WifiEntry.WiFiState.from(state);

            if (newWiFiNetwork != null) {
                newWiFiNetwork.setState(newState);
            } else {
                currentWiFiNetwork = new WifiEntry(ssid, WifiEntry.WiFiAuthType.NONE.toString(), 0);

                currentWiFiNetwork.setState(newState);
            }

            // An error state resets the current network to an empty SSID and puts the Wi-Fi step
            // back among the remaining setup steps. This also happens when the error was applied
            // to newWiFiNetwork above.
            if (newState == WifiEntry.WiFiState.WIFI_ERROR) {
                currentWiFiNetwork = new WifiEntry("", WifiEntry.WiFiAuthType.NONE.toString(), 0);
                currentWiFiNetwork.setState(newState);

                this.setupStepsRemaining.add(OwlSetupStep.WIFI);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Could not parse Wi-Fi state String");
            ex.printStackTrace();
        }

        if (owlListener != null) {
            owlListener.onAttributeUpdate(OwlAttribute.WIFISTATE);
        }

    }

    /**
     * Components are read by position: serial, software version, setup progress, MAC characters
     * and busy flag. Missing trailing positions leave their fields unchanged, and positions after
     * the fifth are ignored.
     */
    protected void handleOwlDynamicPropertiesUpdate(String[] components) {
        Log.d(TAG, "owlDynamicProperties:" + Arrays.toString(components));
        String accum;
        for (int i = 0; i < components.length; i++) {
            String component = components[i];
            switch (i) {
                case 0:
                    this.serial = component;
                    // A name still equal to the serial means the owl has not been named, so the
                    // naming step stays open.
                    if (name.equals(serial))
                        setupStepsRemaining.add(OwlSetupStep.NAME);
                    break;
                case 1:
                    this.softwareVersion = component;
                    break;
                case 2:
                    try {
                        this.setupProgress = Integer.parseInt(component);
                        Log.d(TAG, "Owl 5 setup stage: "+setupProgress);
                        // Progress below a step's value means that step is not done, so a value
                        // below both REGISTER and TUTORIAL adds both steps. A non-numeric value
                        // leaves setupProgress unchanged.
                        if (setupProgress < OwlSetupStep.REGISTER.getValue()) {
                            setupStepsRemaining.add(OwlSetupStep.REGISTER);
                        }
                        if (setupProgress < OwlSetupStep.TUTORIAL.getValue()){
                            setupStepsRemaining.add(OwlSetupStep.TUTORIAL);
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, ex.getLocalizedMessage());
                    }
                    break;
                case 3:
                    // Pairs of characters are joined by colons. For "a1b2c3" a colon follows j = 1
                    // and j = 3 but not j = 5, the last index, giving "a1:b2:c3"; an odd length
                    // such as "abc" gives "ab:c".
                    accum = "";

                    for (int j = 0; j < component.length(); j++) {
                        accum += String.valueOf(component.charAt(j));

                        if (j % 2 == 1 && j < component.length() - 1) {
                            accum += ":";
                        }
                    }

                    this.wifiMACAddress = accum;

                    break;
                case 4:
                    try {
                        // Only the value 1 means BUSY and any other number means AVAILABLE; a
                        // non-number leaves status unchanged.
                        this.status = Integer.parseInt(component) == 1 ? OwlStatus.BUSY : OwlStatus.AVAILABLE;
                    } catch (Exception ex) {
                        Log.d(TAG, ex.getLocalizedMessage());
                    }
                    break;
            }
        }

        if (owlListener != null) {
            owlListener.onAttributeUpdate(OwlAttribute.DYNAMIC_PROPERTIES);
        }
    }

    /**
     * Static properties are only logged, as are net status reports below; they update no field and
     * notify no listener.
     */
    protected void handleOwlStaticPropertiesUpdate(String[] components) {
        Log.i(TAG, "handleOwlStaticPropertiesUpdate in Owl_5");
    }

    protected void handleOwlNetStatusUpdate(String[] components) {
        Log.i(TAG, "handleOwlNetStatusUpdate in Owl_5");
    }

    /**
     * Fragments are joined in list order, skipping empty ones, and decoded as UTF-8 once joined,
     * so that a character split between two fragments stays whole. The whole must form one object
     * with "c" holding the command id and "v" an array. Any parse failure drops the message after
     * printing the trace.
     */
    protected void parseJSONFromFragments(List<BluetoothGattCharacteristic> fragmentList) {
        ByteArrayOutputStream deviceJSONBytes = new ByteArrayOutputStream();

        for (BluetoothGattCharacteristic characteristic : fragmentList) {
            if (characteristic.getValue() != null && characteristic.getValue().length > 0) {
                deviceJSONBytes.write(characteristic.getValue(), 0, characteristic.getValue().length);
            }
        }
        String deviceJSON = new String(deviceJSONBytes.toByteArray(), StandardCharsets.UTF_8);

        try {
            JSONObject jsonObject = new JSONObject(deviceJSON);
            String commandID = jsonObject.getString("c");
            JSONArray values = jsonObject.getJSONArray("v");

            processJSONForCommand(OwlCommand.from(Integer.parseInt(commandID)), values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only Wi-Fi scan, captive-portal parse and locked-frame replies have a handler; replies for
     * any other command are dropped without notice.
     */
    protected void processJSONForCommand(OwlCommand command, JSONArray jsonArray) {
        switch (command) {
            case SCAN_WIFI: processWifiListResponse(jsonArray); break;
            case PARSE_CAPTIVE_PORTAL: processCaptivePortalResponse(jsonArray); break;
            case UPDATE_LOCKED_FRAMES: processLockedRegionResponse(jsonArray); break;
        }
    }

    /**
     * components carry the command id, a success flag and a reload flag, where 1 means true for
     * each flag. With both flags set, the reply body is fetched by reading output fragment 0,
     * which starts the read chain in onCharacteristicRead; in every other case the command's own
     * listener event is fired here. owlListener hears onCommandResponse in both cases.
     */
    protected void handleTaskCompleteUpdate(String[] components) {
        int commandCode = 0;

        try {
            // An id that is missing or not a number leaves commandCode at 0 before the lookup; a
            // lookup that returns null ends the call with no listener event at all.
            commandCode = Integer.parseInt(components[0]);
        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }

        OwlCommand command = OwlCommand.from(commandCode);

        if (command == null) {
            return;
        }

        boolean success = false;
        boolean reloadPropertiesOnSuccess = false;

        try {
            // A bad success flag stops parsing and leaves both flags false; a bad reload flag
            // keeps the parsed success value.
            success = Integer.parseInt(components[1]) == 1;
            reloadPropertiesOnSuccess = Integer.parseInt(components[2]) == 1;
        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }

        if (success && reloadPropertiesOnSuccess) {
            if (bleCharCache.jsonOutputCharList[0] != null)
                bleConnection.readCharacteristic(bleCharCache.jsonOutputCharList[0]);
        }
        else {
            // For flags 1 and 0, a captive-portal parse report gives SUCCESSFULPARSE here. For 1
            // and 1 no progress update is sent, and the fields arrive through
            // processCaptivePortalResponse instead.
            switch (command) {
                // A successful locked-frame report without reload fires nothing here; only a
                // failure clears the listener's region with null.
                case UPDATE_LOCKED_FRAMES: if (!success && regionFocusListener != null) { regionFocusListener.onRegionUpdate(null); } break;
                case PARSE_CAPTIVE_PORTAL: {
                    OwlCaptivePortalProgressState progressState = success ? OwlCaptivePortalProgressState.SUCCESSFULPARSE : OwlCaptivePortalProgressState.FAILEDPARSE;

                    if (captivePortalListener != null) {
                        captivePortalListener.onProgressUpdate(progressState);
                    }
                } break;
                case BYPASS_CAPTIVE_PORTAL: {
                    OwlCaptivePortalProgressState progressState = success ? OwlCaptivePortalProgressState.SUCCESSFULBYPASS : OwlCaptivePortalProgressState.FAILEDBYPASS;

                    if (captivePortalListener != null) {
                        captivePortalListener.onProgressUpdate(progressState);
                    }
                } break;
                case CHECK_CAPTIVE_PORTAL: {
                    OwlCaptivePortalProgressState progressState = success ? OwlCaptivePortalProgressState.PRESENT : OwlCaptivePortalProgressState.ABSENT;

                    if (captivePortalListener != null) {
                        captivePortalListener.onProgressUpdate(progressState);
                    }
                } break;
                case SET_NAME: {
                    if (success && owlListener != null) {
                        owlListener.onAttributeUpdate(OwlAttribute.DYNAMIC_PROPERTIES);
                    }
                } break;
            }
        }

        if (owlListener != null) {
            owlListener.onCommandResponse(command, success);
        }
    }

    /**
     * Each item needs "s" and "r", while a missing "e" becomes an empty auth string through
     * optString. Items that fail to parse are skipped, and the listener gets the rest, even when
     * that leaves an empty list.
     */
    protected void processWifiListResponse(JSONArray list) {
        List<WifiEntry> networks = new ArrayList<>();

        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject listItem = (JSONObject)list.get(i);

                String wifiSsid = listItem.getString("s");
                String wifiAuth = listItem.optString("e");
                int wifiRssi = listItem.getInt("r");

                networks.add(new WifiEntry(wifiSsid, wifiAuth, wifiRssi));
            } catch (Exception ex) {
                Log.d(TAG, ex.getLocalizedMessage());
            }
        }

        if (wiFiListener != null)
        {
            wiFiListener.onReceivedWiFiList(networks);
        }
        // The scanning flag is cleared after the listener call, whether or not a listener is set.
        isScanningForWiFi = false;
    }

    /**
     * Each item's "n", "t" and "l" values are copied under the keys "name", "type" and "label". An
     * item missing any of them is skipped, and a set listener gets the resulting list even when it
     * is empty.
     */
    protected void processCaptivePortalResponse(JSONArray fields) {
        List<Map<String, String>> fieldList = new ArrayList<>();

        for (int i = 0; i < fields.length(); i++) {
            try {
                JSONObject listItem = (JSONObject)fields.get(i);

                String fieldName = listItem.getString("n");
                String fieldType = listItem.getString("t");
                String fieldLabel = listItem.getString("l");

                Map<String, String> map = new HashMap<>();

                map.put("name", fieldName);
                map.put("type", fieldType);
                map.put("label", fieldLabel);

                fieldList.add(map);
            } catch (Exception ex) {
                Log.d(TAG, ex.getLocalizedMessage());
            }
        }

        if (captivePortalListener != null)
        {
            captivePortalListener.onFieldsUpdate(fieldList);
        }
    }

    /**
     * An empty array means the owl has no locked region: the listener hears onRegionDestroy with
     * the id of the region held here, if any, and the region is cleared. Otherwise only the first
     * element is used; a missing id, angle or size logs the error and leaves both currentRegion
     * and the listener untouched.
     */
    protected void processLockedRegionResponse(JSONArray lockedRegions) {
        if (lockedRegions.length() < 1) {
            if (regionFocusListener != null && currentRegion != null) {
                regionFocusListener.onRegionDestroy(currentRegion.getId());
            }

            currentRegion = null;
        } else {
            try {
                JSONObject regionFrame = (JSONObject)lockedRegions.get(0);

                int id = regionFrame.getInt("id");
                int angle = regionFrame.getInt("angle");
                int size = regionFrame.getInt("size");

                currentRegion = new OwlLockedRegion(id, angle, size);

                if (regionFocusListener != null) {
                    regionFocusListener.onRegionUpdate(currentRegion);
                }
            } catch (Exception ex) {
                Log.d(TAG, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Second step of the Wi-Fi chain, started when the SSID write completes.
     */
    protected void sendNewWiFiAuth() {
        if (bleCharCache.selectedWiFiAuthTypeChar != null) {
            bleConnection.writeCharacteristic(bleCharCache.selectedWiFiAuthTypeChar);
        }
    }

    /**
     * Third step of the Wi-Fi chain, started when the auth type write completes; its value is the
     * encrypted password prepared in connectToWiFi.
     */
    protected void sendNewWiFiPass() {
        if (bleCharCache.selectedWiFiPassChar != null) {
            bleConnection.writeCharacteristic(bleCharCache.selectedWiFiPassChar);
        }
    }

    /**
     * Fills fragmentList from data with one fragment per capacity-sized slice of characters, while
     * characteristicsUUIDs only supplies the fragment count for the size limit. fragmentList[0]
     * must exist, because the first slice is set there without a null check.
     */
    protected void updateCharacteristicFragments(BluetoothGattCharacteristic[] fragmentList, String data, UUID[] characteristicsUUIDs) {
        resetCharacteristicValuesInList(fragmentList);

        // A message shorter than one fragment's capacity goes whole into fragment 0. A message of
        // exactly that length takes the else branch, but it still fills only fragment 0.
        if (data.length() < OwlBLEConnection.MAX_BLE_CHAR_LENGTH) {
            fragmentList[0].setValue(data.getBytes(StandardCharsets.UTF_8));
        } else {
            // An oversize message is cut back to the last '}' at or below index capacity minus 3
            // (or to its opening char if there is none), kept through that brace, then closed with
            // "]" and "}", so that it fits. That closing only balances
            // when the cut falls inside an array of objects within one outer object, and whole
            // trailing objects are dropped.
            if (data.length() > OwlBLEConnection.MAX_BLE_CHAR_LENGTH * characteristicsUUIDs.length) {
                // The result never exceeds the total capacity: a '}' found at index k ≤ capacity ×
                // count − 3 keeps k + 1 ≤ capacity × count − 2 characters, and the two closing
                // characters bring that to at most capacity × count.
                int charCount = (OwlBLEConnection.MAX_BLE_CHAR_LENGTH * characteristicsUUIDs.length) - 3;

                while (charCount > 0 && data.charAt(charCount) != '}') charCount--;

                charCount++;

                data = data.substring(0, charCount);

                data += "]";

                data += "}";
            }

            int accum = 0;

            // Slices are taken by character index. With a capacity of 20, a 45-character message
            // goes into fragments 0, 1 and 2 as 20, 20 and 5 characters; accum then reaches 60 and
            // the loop ends.
            for (int i = 0; accum < data.length(); i++) {
                int range = (accum + OwlBLEConnection.MAX_BLE_CHAR_LENGTH > data.length()) ? data.length() : (accum + OwlBLEConnection.MAX_BLE_CHAR_LENGTH);

                fragmentList[i].setValue(data.substring(accum, range).getBytes(StandardCharsets.UTF_8));

                accum += OwlBLEConnection.MAX_BLE_CHAR_LENGTH;
            }
        }
    }

    /**
     * One slot per characteristic of the provisioning service, filled in onServicesDiscovered and
     * left null for any the owl does not offer. onCharacteristicRead also replaces the owl-key
     * slot and the output-fragment slots with the objects it receives.
     */
    protected class BLECharCache {
        public BluetoothGattCharacteristic phonePubKeyChar;
        public BluetoothGattCharacteristic selectedWiFiSSIDChar;
        public BluetoothGattCharacteristic selectedWiFiAuthTypeChar;
        public BluetoothGattCharacteristic selectedWiFiPassChar;
        public BluetoothGattCharacteristic owlPubKeyChar;
        public BluetoothGattCharacteristic owlDynamicPropertiesChar;
        public BluetoothGattCharacteristic owlStaticPropertiesChar;
        public BluetoothGattCharacteristic owlNetStatusChar;
        public BluetoothGattCharacteristic taskCompleteChar;
        public BluetoothGattCharacteristic wifiStateChar;
        /**
         * Fragment slot i holds the characteristic whose UUID sits at index i of the matching UUID
         * list, so fragment order follows list order.
         */
        public BluetoothGattCharacteristic[] jsonInputCharList = new BluetoothGattCharacteristic[BluetoothUUIDs.JSONInputUUIDList.length];
        public BluetoothGattCharacteristic[] jsonOutputCharList = new BluetoothGattCharacteristic[BluetoothUUIDs.JSONOutputUUIDList.length];
    }

    /**
     * UUIDs of the provisioning service and its characteristics. The ten output and ten input
     * UUIDs are listed in fragment order, which is the order in which messages are joined and
     * split.
     */
    public interface BluetoothUUIDs {
        UUID ProvisioningServiceUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0000");
        UUID[] JSONOutputUUIDList = new UUID[] {
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0001"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0002"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0003"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0004"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0005"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0006"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0007"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0008"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0009"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD000A")
        };
        UUID[] JSONInputUUIDList = new UUID[] {
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0101"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0102"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0103"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0104"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0105"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0106"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0107"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0108"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0109"),
                UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD010A")
        };
        UUID WiFiStateUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD000B");
        UUID NewWiFiSsidUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD000C");
        UUID NewWiFiAuthTypeUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD000D");
        UUID NewWiFiPasswordUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD000E");
        UUID OwlDevicePubKeyUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD000F");
        UUID AppPubKeyUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0010");
        UUID OwlDynamicPropertiesUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0011");
        UUID OwlStaticPropertiesUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0012");
        UUID OwlNetStatusUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0013");
        UUID TaskCompleteNotificationUUID = UUID.fromString("39D6B333-ADAD-45C8-B6EE-EAC6C4CD0111");
    }

    /**
     * Receives every callback of bleConnection, as registered in the constructor, and routes each
     * one by characteristic UUID to the handlers of this class.
     */
    protected final OwlBLEConnection.OwlBLEConnectionListener connectionListener = new OwlBLEConnection.OwlBLEConnectionListener() {
        // Only the first service with the provisioning UUID is used; without one the method
        // returns before requesting anything, so neither the key exchange nor the property reads
        // start. Each characteristic is matched against the single UUIDs first and the fragment
        // lists last. Notifications are turned on for dynamic properties, static properties, net
        // status, task complete and Wi-Fi state.
        @Override
        public void onServicesDiscovered(List<BluetoothGattService> serviceList) {
            BluetoothGattService owlService = null;

            for (BluetoothGattService service : serviceList) {
                if (service.getUuid().equals(Owl_5.BluetoothUUIDs.ProvisioningServiceUUID)) {
                    owlService = service;
                    break;
                }
            }

            if (owlService == null) {
                Log.d(TAG, "No Owl Services Found");
                return;
            }

            for (BluetoothGattCharacteristic characteristic : owlService.getCharacteristics()) {
                // Both lookups run for every characteristic, and -1 is taken to mean the UUID is
                // not in that list.
                int outputIndex = getCharacteristicIndex(characteristic.getUuid(), Owl_5.BluetoothUUIDs.JSONOutputUUIDList);
                int inputIndex = getCharacteristicIndex(characteristic.getUuid(), Owl_5.BluetoothUUIDs.JSONInputUUIDList);

                if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.AppPubKeyUUID)) {
                    bleCharCache.phonePubKeyChar = characteristic;
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.NewWiFiAuthTypeUUID)) {
                    bleCharCache.selectedWiFiAuthTypeChar = characteristic;
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.NewWiFiPasswordUUID)) {
                    bleCharCache.selectedWiFiPassChar = characteristic;
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.NewWiFiSsidUUID)) {
                    bleCharCache.selectedWiFiSSIDChar = characteristic;
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.OwlDevicePubKeyUUID)) {
                    bleCharCache.owlPubKeyChar = characteristic;
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.OwlDynamicPropertiesUUID)) {
                    bleCharCache.owlDynamicPropertiesChar = characteristic;

                    bleConnection.getBluetoothGatt().setCharacteristicNotification(characteristic, true);
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.OwlStaticPropertiesUUID)) {
                    bleCharCache.owlStaticPropertiesChar = characteristic;

                    bleConnection.getBluetoothGatt().setCharacteristicNotification(characteristic, true);
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.OwlNetStatusUUID)) {
                    bleCharCache.owlNetStatusChar = characteristic;

                    bleConnection.getBluetoothGatt().setCharacteristicNotification(characteristic, true);
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.TaskCompleteNotificationUUID)) {
                    bleCharCache.taskCompleteChar = characteristic;

                    bleConnection.getBluetoothGatt().setCharacteristicNotification(characteristic, true);
                } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.WiFiStateUUID)) {
                    bleCharCache.wifiStateChar = characteristic;

                    bleConnection.getBluetoothGatt().setCharacteristicNotification(characteristic, true);
                } else if (outputIndex != -1) {
                    bleCharCache.jsonOutputCharList[outputIndex] = characteristic;
                } else if (inputIndex != -1) {
                    bleCharCache.jsonInputCharList[inputIndex] = characteristic;
                } else {
                    Log.d(TAG, "Characteristic not recognized: " + characteristic.getUuid());
                }
            }

            // The initial reads and the key write start only after the loop has cached every
            // characteristic, since they use the slots it fills.
            requestInitialCharacteristics();
        }

        // Output fragments are read one after another. A fragment at full capacity, or one with no
        // value, triggers the read of the next slot, and the first shorter fragment marks the end;
        // emptying the later slots keeps text left from an earlier message out of the join. With a
        // capacity of 20, for example, reads of 20, 20 and 5 bytes parse after the third read. The
        // other UUIDs pass their value, split by stringComponentsFromByteArray, to their handler.
        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
            int jsonCharIndex = getCharacteristicIndex(characteristic.getUuid(), Owl_5.BluetoothUUIDs.JSONOutputUUIDList);

            if (jsonCharIndex != -1) {
                bleCharCache.jsonOutputCharList[jsonCharIndex] = characteristic;

                if (characteristic.getValue() != null && characteristic.getValue().length < OwlBLEConnection.MAX_BLE_CHAR_LENGTH) {
                    // End of data, clear the rest
                    for (int i = jsonCharIndex + 1; i < bleCharCache.jsonOutputCharList.length; i++) {
                        bleCharCache.jsonOutputCharList[i].setValue((byte[])null);
                    }

                    parseJSONFromFragments(Arrays.asList(bleCharCache.jsonOutputCharList));
                } else {
                    // Read the next fragment
                    if (jsonCharIndex + 1 < bleCharCache.jsonOutputCharList.length) {
                        bleConnection.readCharacteristic(bleCharCache.jsonOutputCharList[jsonCharIndex + 1]);
                    }
                }
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.OwlDevicePubKeyUUID)) {
                try {
                    String pemKey = new String(characteristic.getValue(), StandardCharsets.UTF_8);

                    // The owl's key arrives as PEM text. Combined with the private half kept from
                    // requestInitialCharacteristics, it gives securitySecret, which connectToWiFi
                    // requires; a failure here leaves securitySecret as it was.
                    securitySecret = diffieHellman.deriveSecret(securityKeyPair.getPrivate(), pemKey);
                } catch (Exception ex) {
                    Log.d(TAG, ex.getLocalizedMessage());
                }

                bleCharCache.owlPubKeyChar = characteristic;
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.WiFiStateUUID)) {
                handleWiFiStateUpdate(stringComponentsFromByteArray(characteristic.getValue()));
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.OwlDynamicPropertiesUUID)) {
                handleOwlDynamicPropertiesUpdate(stringComponentsFromByteArray(characteristic.getValue()));
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.OwlStaticPropertiesUUID)) {
                handleOwlStaticPropertiesUpdate(stringComponentsFromByteArray(characteristic.getValue()));
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.OwlNetStatusUUID)) {
                handleOwlNetStatusUpdate(stringComponentsFromByteArray(characteristic.getValue()));
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.TaskCompleteNotificationUUID)) {
                handleTaskCompleteUpdate(stringComponentsFromByteArray(characteristic.getValue()));
            }
        }

        // Drives the write chains: a successful phone-key write triggers the read of the owl's
        // key, and the SSID and auth-type writes each start the next Wi-Fi write. Status is
        // checked only for the key write, so the Wi-Fi chain moves on whatever status a write
        // reports.
        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.AppPubKeyUUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    bleConnection.readCharacteristic(bleCharCache.owlPubKeyChar);
                } else {
                    Log.d(TAG, "Could not write pub Key to owl");
                }
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.NewWiFiSsidUUID)) {
                sendNewWiFiAuth();
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.NewWiFiAuthTypeUUID)) {
                sendNewWiFiPass();
            } else if (characteristic.getUuid().equals(Owl_5.BluetoothUUIDs.NewWiFiPasswordUUID)) {
                Log.d(TAG, "New WiFi password sent to Owl");
            }
        }

        @Override
        public void onConnect() {
            if (owlListener != null) {
                owlListener.onConnect();
            }
        }

        @Override
        public void onDisconnect() {
            if (owlListener != null) {
                owlListener.onDisconnect();
            }
        }

        // A timeout is reported to owlListener as a FAILED_TO_CONNECT failure, while the other
        // connection callbacks are passed through unchanged.
        @Override
        public void onConnectionTimeout() {
            if (owlListener != null) {
                owlListener.onBLEFailure(OwlBLEFailureMode.FAILED_TO_CONNECT);
            }
        }

        @Override
        public void onReconnectStart() {
            if (owlListener != null) {
                owlListener.onReconnectStart();
            }
        }

        @Override
        public void onBLEFailure(OwlBLEFailureMode failureMode) {
            if (owlListener != null) {
                owlListener.onBLEFailure(failureMode);
            }
        }
    };
}
