/*
 * Extends the Owl_7 model with passcode handling. It asks the Owl for its stored passcode hash,
 * records whether the Owl is unlocked, sets or clears the passcode and checks a typed passcode
 * locally. The GET_PASSCODE_HASH reply comes back through processJSONForCommand after the parent
 * has handled the command. Unlocking compares a SHA-1 hash of the typed passcode with the hash
 * last received or set, and otherwise falls back to a backup code.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.telteren.meetingowl.models.interfaces.OwlPasscodeSetInterface;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.util.security.Crypto;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Owl_10 extends Owl_7 implements OwlPasscodeSetInterface {

    private static final String TAG = Owl_10.class.getSimpleName();

    public static int API_VERSION = 10;
    public static int OWL_VERSION = 1;

    public Owl_10(BluetoothDevice device, String serial, int rssi, Context context) {
        super(device, serial, rssi, context);

        //  register as listener to bluetooth delegate
        bleConnection.setConnectionListener(connectionListener);
    }

    @Override
    public int getAPIVersion() {
        return API_VERSION;
    }

    @Override
    protected void processJSONForCommand(OwlCommand command, JSONArray args) {
        // The parent's handling runs first; this class only adds handling for the passcode-hash
        // reply.
        super.processJSONForCommand(command, args);

        switch(command){
            case GET_PASSCODE_HASH:
                processPasscodeHash(args);
                break;
        }
    }

    @Override
    public int getOWLVersion() {
        return OWL_VERSION;
    }


    private void processPasscodeHash(JSONArray args){
        // State is reset before parsing, so a reply with no entries or a malformed first entry
        // leaves the Owl locked with no known hash.
        this.isPasscodeUnlocked = false;
        this.passcodeHash = null;

        if(args.length() < 1)
            return;

        try {
            String passcodeHash = ((JSONObject) args.get(0)).getString("p");
            Log.d(TAG, "Received passcode hash");

            // An empty "p" value means no passcode is set, so the Owl counts as unlocked.
            if(passcodeHash.equals(""))
                this.isPasscodeUnlocked = true;
            else {
                this.isPasscodeUnlocked = false;
                this.passcodeHash = passcodeHash;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not process passcode");
        }
    }

    @Override
    public void setPasscodeHash(String passcodeHash) {
        Log.d(TAG, "Set passcodeHash");
        this.passcodeHash = passcodeHash;
        // Setting a hash locks the local state. The Owl is sent the new hash with reset 0, while
        // clearPasscode sends an empty hash with reset 1.
        this.isPasscodeUnlocked = false;

        HashMap<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("p", passcodeHash);
        jsonParams.put("reset", 0);

        send(OwlCommand.SET_PASSCODE_HASH, jsonParams);
    }

    @Override
    public void clearPasscode() {
        Log.d(TAG, "Clearing Owl passcode");
        this.passcodeHash = null;
        this.isPasscodeUnlocked = true;

        HashMap<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("p", "");
        jsonParams.put("reset", 1);

        send(OwlCommand.SET_PASSCODE_HASH, jsonParams);
    }

    @Override
    public void requestPasscode() {
        this.send(OwlCommand.GET_PASSCODE_HASH, null);
    }

    @Override
    public boolean unlockWithPasscode(String passcode) {
        String passcodeHashed;
        try {
            passcodeHashed = Crypto.SHA1(passcode);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        String backupCode = getBackupPasscodeHash();

        if(passcode == null || passcodeHashed == null || backupCode == null) {
            Log.e(TAG, "Passcode error");
            return false;
        } else {
            // The typed passcode is hashed and compared with the stored hash. The backup path
            // instead compares the lower-cased typed text with the value from
            // getBackupPasscodeHash.
            if(passcodeHashed.equals(this.passcodeHash)) {
                Log.d(TAG, "Passcode success, Owl unlocked");
                this.isPasscodeUnlocked = true;
                return true;
            } else if(passcode.toLowerCase().equals(backupCode)) {
                Log.d(TAG, "Passcode success, Owl unlocked via backup unlock code");
                this.isPasscodeUnlocked = true;
                return true;
            } else {
                Log.d(TAG, "Passcode was incorrect");
                return false;
            }
        }
    }
}
