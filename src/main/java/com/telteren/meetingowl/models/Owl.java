/*
 * Holds the state shared by every kind of Owl device: identity, setup progress, pairing, passcode,
 * WiFi and display settings, plus an optional BLE connection. Subclasses fill the protected fields
 * and supply the version numbers through getOWLVersion and getAPIVersion. Callers read that state
 * through the getters and register listeners for callbacks. Helpers at the end search
 * characteristic UUID arrays, split comma-delimited characteristic values, and clear
 * characteristic values.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.telteren.meetingowl.models.interfaces.OwlCaptivePortalListener;
import com.telteren.meetingowl.models.interfaces.OwlDataSharingOptionsInterface;
import com.telteren.meetingowl.models.interfaces.OwlListener;
import com.telteren.meetingowl.models.interfaces.OwlWiFiListener;
import com.telteren.meetingowl.models.types.OwlDisplayMode;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.models.types.OwlStatus;
import com.telteren.meetingowl.util.security.Crypto;
import com.telteren.meetingowl.util.security.DiffieHellman;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class Owl {
    /**
     * These static fields are shared by all instances; they are separate from the abstract
     * per-class getOWLVersion and getAPIVersion.
     */
    public static int OWL_VERSION;
    public static int API_VERSION;

    private static final String TAG = Owl.class.getSimpleName();
    // Properties
    protected String hardwareSerial;
    protected String softwareVersion;
    protected String serial;
    protected String name;
    protected OwlStatus status;
    protected String wifiMACAddress;
    protected int setupProgress = 0;
    /**
     * Starts empty in the constructor and is handed out directly by getSetupStepsRemaining, so
     * callers see and change the same set.
     */
    protected Set<OwlSetupStep> setupStepsRemaining;
    protected byte[] securitySecret;
    protected KeyPair securityKeyPair;

    // Notifications
    public void setupStepCompleted(OwlSetupStep step) {}

    // Pairing mode
    protected Owl owlPair;
    protected boolean isOwlPair;
    protected OwlPairBroadcastInfo owlPairBroadcastInfo;

    public Owl getOwlPair() {
        return owlPair;
    }
    public void setOwlPair(Owl pair) { owlPair = pair; }
    public OwlPairBroadcastInfo getOwlPairBroadcastInfo() {
        return owlPairBroadcastInfo;
    }
    public void setOwlPairBroadcastInfo(OwlPairBroadcastInfo owlPairBroadcastInfo) {
        this.owlPairBroadcastInfo = owlPairBroadcastInfo;
    }
    public boolean getIsOwlPair() {
        return isOwlPair;
    }
    public void setIsOwlPair(boolean isOwlPair) {
        this.isOwlPair = isOwlPair;
    }

    // Passcode locking.
    protected String passcodeHash = null;
    protected boolean isPasscodeUnlocked = false;

    protected int bleRSSI;

    // WiFi state
    protected WifiEntry currentWiFiNetwork;
    protected WifiEntry newWiFiNetwork;
    protected boolean isScanningForWiFi = false;

    // This setting can be used to prevent owls from disconnecting on background.
    // It is true by default so they do.
    protected boolean disconnectOnBackground = true;

    // Delegates
    protected OwlListener owlListener;
    protected OwlWiFiListener wiFiListener;
    protected OwlCaptivePortalListener captivePortalListener;

    // BLE connection
    protected OwlBLEConnection bleConnection;

    // Meetings
    protected DiffieHellman diffieHellman = new DiffieHellman();

    // Display Control
    protected OwlDisplayMode displayMode = OwlDisplayMode.DEFAULT;
    protected OwlDisplayMode displayModeAdmin = OwlDisplayMode.DEFAULT;
    protected boolean isVideoFlipped = false;

    // Constructors
    //===============
    protected Owl(BluetoothDevice device, int rssi, Context context) {
        // A null device leaves bleConnection and serial null. In that case isConnected returns
        // false, forceReconnect does nothing, and getBackupPasscodeHash returns null.
        if (device != null) {
            // A connection is made only when there is a device to connect to.
            this.bleConnection = new OwlBLEConnection(context, device);
            // The device name is used as the serial.
            this.serial = device.getName();
        }

        // Assign the RSSI value this Owl object was given.
        bleRSSI = rssi;

        setupStepsRemaining = new HashSet<>();
    }

    // Public Methods
    //================
    public abstract int getOWLVersion();
    public abstract int getAPIVersion();
    public int getBleRSSI() {
        return bleRSSI;
    }
    public String getName() {
        return name;
    }
    public String getSerial() {
        return serial;
    }
    public String getHardwareSerial() {
        return hardwareSerial;
    }
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Returns -1 when softwareVersion does not parse as a plain integer, for example "2.5" or
     * null, both of which throw NumberFormatException. The version checks below rely on this
     * fallback.
     */
    public int getSoftwareVersionInt() {
        int versionInt = -1;
        try {
            versionInt = Integer.parseInt(softwareVersion);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return versionInt;
    }

    public OwlStatus getStatus() {
        return status;
    }
    public String getWifiMACAddress() {
        return wifiMACAddress;
    }
    public WifiEntry getCurrentWiFiNetwork() {
        return currentWiFiNetwork;
    }

    public void setCurrentWiFiNetwork(WifiEntry currentWiFiNetwork) {
        this.currentWiFiNetwork = currentWiFiNetwork;
    }

    public WifiEntry getNewWiFiNetwork() {
        return newWiFiNetwork;
    }

    public Set<OwlSetupStep> getSetupStepsRemaining() { return setupStepsRemaining; };
    public String getPasscodeHash(){
    	return passcodeHash;
    }
    /**
     * This is the SHA1 of the serial, so it is fixed per device. It is null when the serial is
     * missing or the hash algorithm fails.
     */
    public String getBackupPasscodeHash() {

        if (serial == null) {
            return null;
        }

        try {
            return Crypto.SHA1(serial);
        } catch (NoSuchAlgorithmException nseE) {
            Log.e(TAG, nseE.getLocalizedMessage());
        } catch (UnsupportedEncodingException ueE) {
            Log.e(TAG, ueE.getLocalizedMessage());
        }

        return null;
    }

    public boolean isPasscodeUnlocked() {
        return isPasscodeUnlocked;
    }

    /**
     * The result is true only while a current network is known and its state is exactly
     * INTERNET_AVAILABLE.
     */
    public boolean hasInternet() {
        if (currentWiFiNetwork != null) {
            WifiEntry.WiFiState wifiState = currentWiFiNetwork.getState();
            return wifiState == WifiEntry.WiFiState.INTERNET_AVAILABLE;
        }

        return false;
    }

    public void setShouldDisconnectOnBackground( boolean disconnectOnBackground) {
        Log.d(TAG, "setShouldDisconnectOnBackground: " + disconnectOnBackground);
        this.disconnectOnBackground = disconnectOnBackground;
    }

    public boolean getShouldDisconnectOnBackground() {
        return disconnectOnBackground;
    }

    public void setOwlListener(OwlListener owlListener) {
        this.owlListener = owlListener;
    }

    public void setWiFiListener(OwlWiFiListener wiFiListener) {
        this.wiFiListener = wiFiListener;
    }

    public void setCaptivePortalListener(OwlCaptivePortalListener captivePortalListener) {
        this.captivePortalListener = captivePortalListener;
    }

    public Boolean isDataSharingChoiceSupported() {
        // A version qualifies if it lies in [2050000, 99000000) or exceeds 100050000: 2060000
        // qualifies, 99500000 does not, and the unparsable value -1 never does. Both the range and
        // the interface check must pass.
        Boolean is2_5Range = (getSoftwareVersionInt() >= 2050000) && (getSoftwareVersionInt() < 99000000);
        Boolean isNewerThan2y = getSoftwareVersionInt() > 100050000;
        return this instanceof OwlDataSharingOptionsInterface && (is2_5Range || isNewerThan2y);
    }

    // BLE Communication
    //===================
    public boolean isConnected(){
        if (bleConnection != null) {
            return bleConnection.isConnected();
        } else {
            return false;
        }
    }

    public void forceReconnect(){
        if (bleConnection != null) {
            bleConnection.forceReconnect();
        }
    }

    /**
     * This is a linear scan that returns the first index whose UUID equals target, or -1 when none
     * does; for example, target found at positions 1 and 3 gives 1.
     */
    protected int getCharacteristicIndex(UUID target, UUID[] uuids) {
        int pos = -1;
        for(int i = 0; i < uuids.length; i++) {
            if (target.equals(uuids[i])) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    // Helper method to convert from characteristic value to comma delimited string array
    protected String[] stringComponentsFromByteArray(byte[] value) {
        String string = new String(value, StandardCharsets.UTF_8);
        // split drops trailing empty strings, so "a,b," gives ["a","b"], while an empty value
        // gives [""].
        String[] delimitedStrings = string.split(",");
        return delimitedStrings;
    }

    protected void resetCharacteristicValuesInList(BluetoothGattCharacteristic[] list) {
        for (int i = 0; i < list.length; i++) {
            // The cast picks the setValue(byte[]) overload; a bare null would be ambiguous with
            // setValue(String). Every entry must be non-null.
            list[i].setValue((byte[])null);
        }
    }
}
