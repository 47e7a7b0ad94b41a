/*
 * Models an API 11 device on the version-10 model by adding a double-talk detection flag to the
 * audio settings. setAudioSettings stores speaker level, noise suppression and the flag locally
 * and sends all three in one UPDATE_AUDIO_PARAMS message. processAudioParamsResponse reads the
 * same fields back from the device reply and notifies the owl listener.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCommand;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This OWL adds double-talk detection to the audio settings.
 *
 */
public class Owl_11 extends Owl_10 {
    private static final String TAG = Owl_11.class.getSimpleName();

    public static int API_VERSION = 11;
    public static int OWL_VERSION = 1;

    /**
     * Set by setAudioSettings and by parsed audio replies; false until either runs.
     */
    protected boolean enableDoubleTalkDetection = false;

    public Owl_11(BluetoothDevice device, String serial, int rssi, Context context) {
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
    public void setAudioSettings(int minSpeakerLevel, boolean enableNoiseSuppression, boolean enableDoubleTalkDetection) {
        this.minSpeakerLevel = minSpeakerLevel;
        this.enableNoiseSuppression = enableNoiseSuppression;
        this.enableDoubleTalkDetection = enableDoubleTalkDetection;

        HashMap<String, Object> params = new HashMap<>();
        params.put("cmd", "set");
        // Noise suppression is a boolean here, but the device takes a level: enabled sends 6 and
        // disabled sends 0.
        params.put("noiseSuppressionLevel", enableNoiseSuppression ? 6 : 0);
        params.put("enableDTD", enableDoubleTalkDetection);
        params.put("minSpeakerLevel", minSpeakerLevel);

        send(OwlCommand.UPDATE_AUDIO_PARAMS, params);
    }

    @Override
    public boolean isEnableDoubleTalkDetection() {
        return enableDoubleTalkDetection;
    }

    @Override
    protected void processAudioParamsResponse(JSONArray res) {
        // Both flags are cleared before parsing, so an empty reply or a missing key leaves them
        // false while minSpeakerLevel keeps its old value; the listener is notified either way.
        enableNoiseSuppression = false;
        enableDoubleTalkDetection = false;
        try {
            JSONObject p = (JSONObject) res.get(0);
            minSpeakerLevel = p.getInt("minSpeakerLevel");
            // Only a level of exactly 6 counts as enabled, so a reply of 3 reads back as disabled.
            enableNoiseSuppression = p.getInt("noiseSuppressionLevel") == 6;
            enableDoubleTalkDetection = p.getBoolean("enableDTD");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (owlListener != null) {
            owlListener.onAttributeUpdate(OwlAttribute.AUDIO_SETTINGS);
        }
    }
}
