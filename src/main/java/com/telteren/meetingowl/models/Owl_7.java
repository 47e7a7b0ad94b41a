/*
 * Adds audio settings, a minimum speaker level and a noise-suppression flag, to the version-6 owl.
 * Both reads and writes use the UPDATE_AUDIO_PARAMS command, told apart by the "cmd" value "get"
 * or "set". processJSONForCommand sends replies to that command to processAudioParamsResponse,
 * which writes the same fields that setAudioSettings writes and then notifies owlListener. The
 * double-talk and echo-cancellation overloads and getters do nothing or return fixed values.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telteren.meetingowl.models.interfaces.OwlAudioSettingsInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Owl_7 extends Owl_6 implements OwlAudioSettingsInterface {

    public static int API_VERSION = 7;
    public static int OWL_VERSION = 1;

    private final static String TAG = Owl_7.class.getSimpleName();

    /**
     * setAudioSettings writes these fields before sending, and a parsed reply overwrites them.
     */
    protected int minSpeakerLevel = MIN_SPEAKER_LEVEL_DEFAULT;
    protected boolean enableNoiseSuppression = false;
    // Not read by getResidualEchoValue(), which always returns 0
    protected int residualEchoValue = RESIDUAL_ECHO_VALUE_DEFAULT;

    public Owl_7(BluetoothDevice bluetoothDevice, String serial, int rssi, Context context){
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
    public void setAudioSettings(int minSpeakerLevel, boolean enableNoiseSuppression) {

        // The fields change before send, so the getters return the requested values even if the
        // device never replies.
        this.minSpeakerLevel = minSpeakerLevel;
        this.enableNoiseSuppression = enableNoiseSuppression;

        Map<String, Object> args = new HashMap<>();
        args.put("cmd", "set");
        // Noise suppression goes over the wire as a level: true is sent as 6 and false as 0. The
        // reply is read back the same way, and only exactly 6 counts as enabled.
        args.put("noiseSuppressionLevel", enableNoiseSuppression ? 6 : 0);
        args.put("minSpeakerLevel", minSpeakerLevel);

        send(OwlCommand.UPDATE_AUDIO_PARAMS, args);
    }

    @Override
    public void fetchAudioParams() {
        Map<String, Object> args = new HashMap<>();
        args.put("cmd","get");
        send(OwlCommand.UPDATE_AUDIO_PARAMS, args);
    }

    @Override
    public int getMinSpeakerLevel() {
        return minSpeakerLevel;
    }

    @Override
    public boolean isEnableNoiseSuppression() {
        return enableNoiseSuppression;
    }

    @Override
    protected void processJSONForCommand(OwlCommand cmd, JSONArray msgs) {
        // The parent handles the command first. This method adds handling only for
        // UPDATE_AUDIO_PARAMS and leaves other commands to the parent alone.
        super.processJSONForCommand(cmd, msgs);
        switch (cmd){
            case UPDATE_AUDIO_PARAMS:
                processAudioParamsResponse(msgs);
                break;
        }
    }

    protected void processAudioParamsResponse(JSONArray msgs) {
        // Reset first, so a reply that fails to parse leaves suppression off. If minSpeakerLevel
        // parses but noiseSuppressionLevel is missing, the level is updated and suppression stays
        // false. Only the first message in the array is read.
        this.enableNoiseSuppression = false;
        JSONObject msgObj;
        try {
            msgObj = (JSONObject) msgs.get(0);
            this.minSpeakerLevel = msgObj.getInt("minSpeakerLevel");
            this.enableNoiseSuppression = (msgObj.getInt("noiseSuppressionLevel") == 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs whether or not parsing succeeded.
        if (this.owlListener != null) {
            this.owlListener.onAttributeUpdate(OwlAttribute.AUDIO_SETTINGS);
        }
    }

    /**
     * The three- and four-argument overloads ignore every argument and neither change fields nor
     * send anything.
     */
    @Override
    public void setAudioSettings(int minSpeakerLevel, boolean enableNoiseSuppression, boolean enableDoubleTalkDetection) {
        // no-op
    }

    @Override
    public void setAudioSettings(int minSpeakerLevel, boolean enableNoiseSuppression, boolean enableDoubleTalkDetection, int aecAggressiveness) {
        // no-op
    }

    @Override
    public int getResidualEchoValue() {
        return 0;
    }

    @Override
    public boolean isEnableDoubleTalkDetection() {
        // This always reports double-talk detection as off, matching the no-op setters.
        return false;
    }
}
