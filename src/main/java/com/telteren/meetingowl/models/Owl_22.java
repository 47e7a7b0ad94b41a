/*
 * Models an API 22 device on the API 21 model, adding display mode, whiteboard state, feature
 * flags, a locked zoom region and video flip. Most setters only send a command with a small
 * parameter map and leave local state alone. The cached display mode, whiteboard state and flip
 * flag come from dynamic properties at indices 3 to 5, feature flags from GET_FEATURE_FLAGS
 * replies, and the zoom region from UPDATE_LOCKED_FRAMES replies routed through
 * processJSONForCommand. The zoom region methods differ: create, update, pin and delete change
 * currentZoomRegion at once, before any reply arrives.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telteren.meetingowl.models.interfaces.OwlDisplayModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlFeatureFlagInterface;
import com.telteren.meetingowl.models.interfaces.OwlFeatureFlagListener;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomListener;
import com.telteren.meetingowl.models.interfaces.OwlVideoFlipInterface;
import com.telteren.meetingowl.models.interfaces.OwlWhiteboardStateInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.models.types.OwlDisplayMode;
import com.telteren.meetingowl.models.types.OwlFeatureFlag;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.models.types.OwlStatus;
import com.telteren.meetingowl.models.types.OwlWhiteboardState;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This OWL supports API 22:
 * - Display mode.
 * - Whiteboard enable/disable.
 * - Feature flag.
 * - Zoom region setting.
 * - Video Flip.
 *
 */
public class Owl_22 extends Owl_21 implements OwlDisplayModeInterface, OwlWhiteboardStateInterface, OwlFeatureFlagInterface, OwlRegionFocusZoomInterface, OwlVideoFlipInterface {
    private static final String TAG = Owl_22.class.getSimpleName();

    public static int API_VERSION = 22;
    public static int OWL_VERSION = 2;

    /**
     * Null until a dynamic properties update supplies index 3; setDisplayMode does not update it.
     */
    protected OwlDisplayMode displayMode;
    protected OwlWhiteboardState whiteboardState;
    protected OwlRegionFocusZoomListener regionFocusZoomListener;
    protected OwlFeatureFlagListener featureFlagListener;
    /**
     * Set early by the zoom region methods, then replaced or cleared by locked-frame replies; null
     * means there is no region.
     */
    protected OwlAngleZoomTiltRegion currentZoomRegion;
    /**
     * Holds only the known flags that the latest parsed feature flag reply reported as true.
     */
    protected Set<OwlFeatureFlag> enabledFeatureFlags = new HashSet<>();

    /**
     * Parsed from dynamic properties index 5; setFlipVideo does not change it.
     */
    protected boolean isVideoFlipped;

    public Owl_22(BluetoothDevice device, String serial, int rssi, Context context) {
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
    protected void handleOwlDynamicPropertiesUpdate(String[] vals) {
        Log.d(TAG, "owlDynamicProperties:" + Arrays.toString(vals));
        // Same positional parsing as the API 12 model, extended to indices 3 to 5. Each entry has
        // its own try block, so one bad value leaves only its own field unchanged.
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
                        if (setupProgress == -1) {
                            Log.e(TAG, "App Setup State Invalid! val:" + setupProgress);
                            setupStepsRemaining.add(OwlSetupStep.REGISTER);
                            setupStepsRemaining.add(OwlSetupStep.TUTORIAL);
                        } else {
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
                        status = (Integer.parseInt(v) == 1) ? OwlStatus.BUSY : OwlStatus.AVAILABLE;
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 3:
                    try {
                        displayMode = OwlDisplayMode.from(Integer.parseInt(v));
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 4:
                    try {
                        whiteboardState = OwlWhiteboardState.from(Integer.parseInt(v));
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
                case 5:
                    try {
                        // Only exactly 1 counts as flipped; any other integer means not flipped.
                        isVideoFlipped = (Integer.parseInt(v) == 1);
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                    break;
            }
        }

        if (owlListener != null)
            owlListener.onAttributeUpdate(OwlAttribute.DYNAMIC_PROPERTIES);
    }

    @Override
    protected void processJSONForCommand(OwlCommand cmd, JSONArray res) {
        // Parent handling runs first, so pano shift replies still reach the API 12 handler.
        super.processJSONForCommand(cmd, res);

        switch (cmd) {
            case UPDATE_LOCKED_FRAMES:
                processLockedRegionResponse(res);
                break;
            case GET_FEATURE_FLAGS:
                processFeatureFlagResponse(res);
                break;
        }
    }

    @Override
    protected void processLockedRegionResponse(JSONArray res) {
        // An empty reply means the device has no locked region: the listener is told the previous
        // region's id is gone, and the cache is cleared even when no listener is set.
        if (res.length() < 1) {
            if (regionFocusZoomListener != null) {
                if (currentZoomRegion != null)
                    regionFocusZoomListener.onRegionDestroy(currentZoomRegion.getId());
            }
            currentZoomRegion = null;
        } else {
            try {
                JSONObject p = (JSONObject) res.get(0);
                int id = p.getInt("id");
                int angle = p.getInt("angle");
                int size = p.getInt("size");
                Double zoom = p.getDouble("zoom");
                // The JSON double is narrowed to a float through BigDecimal for the region's zoom
                // field.
                float zoomFloat = new BigDecimal(zoom).floatValue();
                int tilt = p.getInt("tilt");

                // The region is replaced only after all five keys have parsed; a missing key keeps
                // the previous region and skips the listener.
                currentZoomRegion = new OwlAngleZoomTiltRegion(id, angle, size, zoomFloat, tilt);

                if (regionFocusZoomListener != null) {
                    regionFocusZoomListener.onRegionUpdate(currentZoomRegion);
                }
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
        }
    }

    protected void processFeatureFlagResponse(JSONArray res) {
        // An empty reply returns before the clear, so the previously known flags survive.
        if (res.length() < 1)
            return;

        // Cleared first so flags the device no longer reports don't linger. If parsing then fails
        // partway, the set keeps only the flags read so far and the listener is not called.
        enabledFeatureFlags.clear();

        try {
            JSONObject obj = res.getJSONObject(0);

            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object val = obj.opt(key);

                // Only Boolean values count. A true value with a known name is added; a true value
                // with an unknown name, or a false value, is only logged; non-Boolean values are
                // skipped silently.
                if (val instanceof Boolean) {
                    if ((Boolean) val) {
                        OwlFeatureFlag ff = OwlFeatureFlag.from(key);
                        if (ff != null) {
                            enabledFeatureFlags.add(ff);
                        } else {
                            Log.d(TAG, "Found invalid flag> " + key);
                        }
                    } else {
                        Log.d(TAG, "Found false flag> " + key);
                    }
                }

            }

            if (featureFlagListener != null)
                featureFlagListener.onFeatureFlagUpdate();
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        Log.d(TAG, "Final enabled flags> " + enabledFeatureFlags);
    }

    @Override
    public void requestDisplayMode() {
        send(OwlCommand.GET_DISPLAY_MODE, null);
    }

    @Override
    public OwlDisplayMode getDisplayMode() {
        return displayMode;
    }

    @Override
    public void setDisplayMode(OwlDisplayMode mode) {
        HashMap<String, Object> params = new HashMap<>();
        // The mode is sent as its integer value under the key "m".
        params.put("m", mode.getValue());

        send(OwlCommand.SET_DISPLAY_MODE, params);
    }

    @Override
    public void requestWhiteboardState() {
        send(OwlCommand.GET_WHITEBOARD_STATE, null);
    }

    @Override
    public void enableWhiteboardMode() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("s", "enable");

        send(OwlCommand.SET_WHITEBOARD_STATE_ON, params);
    }

    @Override
    public void disableWhiteboardMode() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("s", "disable");

        send(OwlCommand.SET_WHITEBOARD_STATE_ON, params);
    }

    @Override
    public void requestFeatureFlags() {
        send(OwlCommand.GET_FEATURE_FLAGS, null);
    }

    @Override
    public Boolean isFeatureFlagEnabled(OwlFeatureFlag owlFeatureFlag) {
        // Answers from the cached set, so it is false for every flag until a feature flag reply
        // has been parsed.
        return enabledFeatureFlags.contains(owlFeatureFlag);
    }

    @Override
    public void setFeatureFlagListener(OwlFeatureFlagListener featureFlagListener) {
        this.featureFlagListener = featureFlagListener;
    }

    @Override
    public void fetchLockedZoomRegion() {
        HashMap<String, Object> params = new HashMap<>();
        // Asks for the region with id 0; the answer comes back as an UPDATE_LOCKED_FRAMES reply
        // and is handled by processLockedRegionResponse.
        params.put("cmd", "get");
        params.put("id", 0);

        send(OwlCommand.UPDATE_LOCKED_FRAMES, params);
    }

    @Override
    public void setLockedZoomRegion(OwlAngleZoomTiltRegion region, boolean newRegion) {
        // Cached before sending, so getCurrentZoomRegion returns the new region even if the device
        // never confirms it; the next locked-frame reply overwrites it.
        currentZoomRegion = region;
        // newRegion chooses between creating a region on the device and updating an existing one
        // with the same id.
        String cmd = (newRegion ? "create" : "update");

        HashMap<String, Object> params = new HashMap<>();
        params.put("id", region.getId());
        params.put("angle", region.getAngle());
        params.put("size", region.getSize());
        params.put("zoom", region.getZoom());
        params.put("tilt", region.getTilt());
        params.put("cmd", cmd);

        send(OwlCommand.UPDATE_LOCKED_FRAMES, params);
    }

    @Override
    public void deleteLockedZoomRegion(int regionId) {
        // Cleared locally before the delete is sent; onRegionDestroy is not called here, only when
        // an empty locked-frame reply arrives.
        currentZoomRegion = null;
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", regionId);
        params.put("cmd", "delete");

        send(OwlCommand.UPDATE_LOCKED_FRAMES, params);

        // About 500 ms after the delete, whiteboard mode is switched off. The no-argument Handler
        // posts to the calling thread's Looper, so the caller must have one, as the main thread
        // does.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disableWhiteboardMode();
            }
        }, 500);
    }

    @Override
    public void pinZoomRegion(OwlAngleZoomTiltRegion region) {
        // Cached the same way as in setLockedZoomRegion, but sent with "pin" as the command.
        currentZoomRegion = region;

        HashMap<String, Object> params = new HashMap<>();
        params.put("id", region.getId());
        params.put("angle", region.getAngle());
        params.put("size", region.getSize());
        params.put("zoom", region.getZoom());
        params.put("tilt", region.getTilt());
        params.put("cmd", "pin");

        send(OwlCommand.UPDATE_LOCKED_FRAMES, params);
    }

    @Override
    public OwlAngleZoomTiltRegion getCurrentZoomRegion() {
        return currentZoomRegion;
    }

    @Override
    public void setRegionFocusZoomListener(OwlRegionFocusZoomListener regionFocusZoomListener) {
        this.regionFocusZoomListener = regionFocusZoomListener;
    }

    @Override
    public void requestZoomMeetingInfo() {
        send(OwlCommand.REQUEST_MEETING_INFO, null);
    }

    @Override
    public boolean isVideoFlipped() {
        return isVideoFlipped;
    }

    @Override
    public void requestVideoFlipState() {
        send(OwlCommand.GET_FLIP_VIDEO, null);
    }

    @Override
    public void setFlipVideo(boolean flip) {
        // Flip on and flip off are separate commands with no parameters; isVideoFlipped changes
        // only with the next dynamic properties update.
        if (flip)
            send(OwlCommand.SET_FLIP_VIDEO_ON, null);
        else
            send(OwlCommand.SET_FLIP_VIDEO_OFF, null);
    }
}
