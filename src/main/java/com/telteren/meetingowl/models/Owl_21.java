/*
 * Models an API 21 device on the API 12 model, adding a residual echo value to the audio settings;
 * it travels in the "dtdControl" field. setAudioSettings stores all four values locally and sends
 * them together in one UPDATE_AUDIO_PARAMS message. processAudioParamsResponse reads the same four
 * back from the reply and notifies the owl listener.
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
 * This OWL supports API 21:
 * - Residual Echo Cancelation.
 *
 */
public class Owl_21 extends Owl_12 {
    private static final String TAG = Owl_21.class.getSimpleName();

    public static int API_VERSION = 21;
    public static int OWL_VERSION = 2;

    /**
     * Holds the default until setAudioSettings or a parsed reply replaces it.
     */
    protected int residualEchoValue = RESIDUAL_ECHO_VALUE_DEFAULT;

    public Owl_21(BluetoothDevice device, String serial, int rssi, Context context) {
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
    public int getResidualEchoValue() {
        return residualEchoValue;
    }

    @Override
    public void setAudioSettings(int minSpeakerLevel, boolean enableNoiseSuppression, boolean enableDoubleTalkDetection, int residualEchoValue) {
        this.minSpeakerLevel = minSpeakerLevel;
        this.enableNoiseSuppression = enableNoiseSuppression;
        this.enableDoubleTalkDetection = enableDoubleTalkDetection;
        this.residualEchoValue = residualEchoValue;

        HashMap<String, Object> params = new HashMap<>();
        params.put("cmd", "set");
        params.put("noiseSuppressionLevel", enableNoiseSuppression ? 6 : 0);
        params.put("enableDTD", enableDoubleTalkDetection);
        params.put("minSpeakerLevel", minSpeakerLevel);
        // The residual echo value goes out under the same key that the reply parser reads back.
        params.put("dtdControl", residualEchoValue);

        send(OwlCommand.UPDATE_AUDIO_PARAMS, params);
    }

    @Override
    protected void processAudioParamsResponse(JSONArray res) {
        enableNoiseSuppression = false;
        enableDoubleTalkDetection = false;
        // Reset to 0 rather than to the default, so a reply that fails before "dtdControl" is read
        // leaves 0. Keys are read in order, so a missing minSpeakerLevel also leaves both flags
        // false.
        residualEchoValue = 0;
        try {
            JSONObject p = (JSONObject) res.get(0);
            minSpeakerLevel = p.getInt("minSpeakerLevel");
            enableNoiseSuppression = p.getInt("noiseSuppressionLevel") == 6;
            enableDoubleTalkDetection = p.getBoolean("enableDTD");
            residualEchoValue = p.getInt("dtdControl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (owlListener != null) {
            owlListener.onAttributeUpdate(OwlAttribute.AUDIO_SETTINGS);
        }
    }
}
