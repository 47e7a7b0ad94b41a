/*
 * Drives a camera zoom region from three sliders: angle (progress 0–359), zoom (progress 0–100
 * mapped to 1.0–2.0) and tilt (progress 0–90 mapped to −45..45). On resume it syncs the sliders
 * from the owl's current zoom region, or locks a default region if there is none, and sets
 * whiteboard mode to match the activity's lock mode. Pressing a slider schedules a runnable that
 * locks a region with the live slider value every 200 ms while the slider is held. Releasing
 * cancels that runnable and pins the final value onto the existing region. While a runnable is
 * active, its panning flag stops owl updates from moving that slider under the finger.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.BaseOwlActivity;
import com.telteren.meetingowl.activity.RegionFocusActivity;
import com.telteren.meetingowl.models.OwlAngleZoomTiltRegion;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomListener;
import com.telteren.meetingowl.models.interfaces.OwlWhiteboardStateInterface;
import com.telteren.meetingowl.models.types.OwlCameraLockMode;
import com.telteren.meetingowl.widgets.RegionFocusSlider;

public class RegionFocusJoystickFragment extends BaseOwlFragment {

    private static final String TAG = "RegionFocusJoystickFragment";
    /**
     * Angle progress runs 0..359, one step per degree, and is sent as the region angle without
     * conversion.
     */
    private static final int REGION_MAX_ANGLE = 359;
    private static final int REGION_INITIAL_ANGLE = 180;
    /**
     * Zoom progress 0..100 maps to zoom 1.0..2.0 through zoom = 1 + progress / 100.
     */
    private static final int REGION_MAX_ZOOM = 100;
    private static final int REGION_INITIAL_TILT = 0;
    private static final int REGION_INITIAL_SIZE = 100;
    /**
     * Zoom 1.2 maps to zoom slider progress 20 under progress = zoom * 100 - 100, so
     * REGION_INITIAL_ZOOM and REGION_INITIAL_ZOOM_PROGRESS must change together.
     */
    private static final Float REGION_INITIAL_ZOOM = 1.2F;
    private static final int REGION_INITIAL_ZOOM_PROGRESS = 20;
    /**
     * Tilt progress 0..90 has 45 as zero tilt, so tilt = progress − 45 spans −45..45, and
     * REGION_INITIAL_TILT 0 shows as progress 45.
     */
    private static final int REGION_MAX_TILT = 90;
    private static final int REGION_TILT_MIDPOINT = 45;
    private static final int REGION_INITIAL_ID = 0;
    /**
     * Used both as the wait before the first live update after a touch starts and as the period
     * between later updates.
     */
    private static final int SLIDER_DELAY_MS = 200;
    /**
     * Set on the first run of angleRunnable and cleared on release; while it is true,
     * updateSliderAngle ignores angles reported by the owl.
     */
    private boolean sliderIsPanning;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the posted runnables run on that thread.
     */
    private Handler sliderTimerHandler;
    /**
     * Latest angle progress, read by angleRunnable and on release; programmatic setProgress calls
     * also update it once the listener is attached.
     */
    private int currentSliderAngle;
    private Handler zoomSliderTimerHandler;
    private boolean zoomSliderIsPanning;
    private int currentSliderZoom;
    private RegionFocusSlider focusSlider;
    private SeekBar zoomSlider;

    private Handler tiltSliderTimerHandler;
    private boolean tiltSliderIsPanning ;
    private int currentSliderTilt ;
    private RegionFocusSlider tiltSlider;

    private TextView infoText;
    private Button resetButton;


    public RegionFocusJoystickFragment() {
        super();
        sliderTimerHandler = new Handler();
        sliderIsPanning = false;
        currentSliderAngle = 0;
        zoomSliderTimerHandler = new Handler();
        zoomSliderIsPanning = false;
        currentSliderZoom = 0;
        tiltSliderTimerHandler = new Handler();
        tiltSliderIsPanning = false;
        currentSliderTilt = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hosting activity must be a BaseOwlActivity, or this cast throws when the start event
        // is recorded.
        super.onCreate(savedInstanceState);
        ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSJOYSTICK:Start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_region_focus_joystick, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        infoText = view.findViewById(R.id.region_focus_joystick_info_text);

        // Setup the action bar title dynamically, based on what camera mode we're in.
        switch(((RegionFocusActivity) getActivity()).camLockMode) {
            case CAMERA_LOCK_ZOOM:
                ((RegionFocusActivity) getActivity()).getActionBar().setTitle(
                        R.string.camera_controls_list_item_camera_zoom_text);
                break;
            case WHITEBOARD_LOCK:
                ((RegionFocusActivity) getActivity()).getActionBar().setTitle(
                        R.string.camera_controls_list_item_whiteboard_text);
                break;
            // Any other lock mode keeps whatever title the activity already shows.
            default:
                break;
        }

        resetButton = view.findViewById(R.id.region_focus_reset_button);
        resetButton.setOnClickListener(new ResetButtonListener());

        zoomSlider = view.findViewById(R.id.region_focus_zoom_slider);
        zoomSlider.setMax(REGION_MAX_ZOOM);
        zoomSlider.setProgress(REGION_INITIAL_ZOOM_PROGRESS);
        // Max and initial progress are set before the listener is attached, so these setup values
        // do not reach currentSliderZoom.
        zoomSlider.setOnSeekBarChangeListener(new ZoomSliderListener());

        tiltSlider = view.findViewById(R.id.region_focus_slider_tilt);
        tiltSlider.setMax(REGION_MAX_TILT);
        // The midpoint is tilt 0.
        tiltSlider.setProgress(REGION_TILT_MIDPOINT);
        tiltSlider.setOnSeekBarChangeListener(new TiltSliderListener());

        focusSlider = view.findViewById(R.id.region_focus_slider);
        focusSlider.setMax(REGION_MAX_ANGLE);
        focusSlider.setProgress(REGION_INITIAL_ANGLE);
        // The initial angle 180 matches the angle of the default region that onResume locks when
        // the owl has none.
        focusSlider.setOnSeekBarChangeListener(new AngleSliderListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering the listener first lets later owl region updates move the zoom slider.
        if (currentOwl instanceof OwlRegionFocusZoomInterface) {
            ((OwlRegionFocusZoomInterface)currentOwl).setRegionFocusZoomListener(regionFocusZoomListener);

            OwlAngleZoomTiltRegion currentRegion = ((OwlRegionFocusZoomInterface)currentOwl).getCurrentZoomRegion();


            // An existing region drives all three sliders; each update is skipped if that slider
            // is being dragged.
            if (currentRegion != null) {
                updateSliderAngle(currentRegion.getAngle());
                updateSliderZoom(currentRegion.getZoom());
                updateSliderTilt(currentRegion.getTilt());
            } else {
                // Locks a default region at angle 180, size 100, zoom 1.2 and tilt 0, which
                // matches the sliders' initial positions; true marks it as new, just as the
                // runnables do when they create one.
                OwlAngleZoomTiltRegion newRegion = new OwlAngleZoomTiltRegion(REGION_INITIAL_ID,
                        REGION_INITIAL_ANGLE,
                        REGION_INITIAL_SIZE,
                        REGION_INITIAL_ZOOM,
                        REGION_INITIAL_TILT );
                ((OwlRegionFocusZoomInterface)currentOwl).setLockedZoomRegion(newRegion, true);

                ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSJOYSTICK:SetLockedRegion");
            }
        }

        // Whiteboard lock switches whiteboard mode off and then on again on every resume; any
        // other mode only switches it off.
        if (((RegionFocusActivity) getActivity()).camLockMode.equals(OwlCameraLockMode.WHITEBOARD_LOCK)) {
            if ( currentOwl instanceof OwlWhiteboardStateInterface) {
                ((OwlWhiteboardStateInterface)currentOwl).disableWhiteboardMode();
                ((OwlWhiteboardStateInterface)currentOwl).enableWhiteboardMode();
            }
        } else { // Disable whiteboard mode.
            if ( currentOwl instanceof OwlWhiteboardStateInterface) {
                ((OwlWhiteboardStateInterface)currentOwl).disableWhiteboardMode();
            }
        }
    }

    /**
     * Angles pass straight through as progress, but are dropped while the user drags so the thumb
     * does not jump.
     */
    private void updateSliderAngle(int angle) {
        if (sliderIsPanning) {
            return;
        }
        focusSlider.setProgress(angle);
    }

    private void updateSliderZoom(Float curZoom) {
        if (zoomSliderIsPanning) {
            return;
        }
        // This is the inverse of the release mapping: zoom 1.5 gives (int)150.0 − 100 = 50, and
        // the int cast drops any fraction of a progress step.
        int sliderPos = ((int)(curZoom*100)) - 100;
        zoomSlider.setProgress(sliderPos);
    }

    private void updateSliderTilt(int curTilt ) {
        if( tiltSliderIsPanning ) {
            return ;
        }
        // Shifts tilt into progress range: tilt −45 gives 0, tilt 0 gives 45 and tilt 45 gives 90.
        tiltSlider.setProgress( curTilt + REGION_TILT_MIDPOINT);
    }


    /**
     * Only zoom is pushed back to the sliders on region updates; angle and tilt are refreshed only
     * in onResume, and destroying a region leaves the sliders as they are.
     */
    private OwlRegionFocusZoomListener regionFocusZoomListener = new OwlRegionFocusZoomListener() {
        @Override
        public void onRegionUpdate(OwlAngleZoomTiltRegion lockedRegion) {
            updateSliderZoom(lockedRegion.getZoom());
        }

        @Override
        public void onRegionDestroy(int regionId) {
            // Do nothing.
        }
    };

    public class ZoomSliderListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every change is stored, whether from the user or programmatic, so the runnable and
            // the release handler see the latest zoom.
            currentSliderZoom = progress;

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The first live update waits SLIDER_DELAY_MS, so a tap shorter than that reaches the
            // owl only through the pin on release.
            zoomSliderTimerHandler.postDelayed(zoomRunnable, SLIDER_DELAY_MS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSJOYSTICK:SetZoom");
            // Float division is required: progress 50 gives 1 + 50/100f = 1.5, whereas int
            // division would give 1.0 for every progress below 100.
            Float zoom = 1 + ((float)currentSliderZoom) /100;

            zoomSliderIsPanning = false;
            // Removing the runnable stops the periodic locks, and it also covers a release that
            // comes before the first run; with the flag cleared, owl updates can move the slider
            // again.
            zoomSliderTimerHandler.removeCallbacks(zoomRunnable);

            if (currentOwl instanceof OwlRegionFocusZoomInterface) {
                OwlAngleZoomTiltRegion currentRegion = ((OwlRegionFocusZoomInterface)currentOwl).getCurrentZoomRegion();
                // The zoom is pinned only onto an existing region, keeping its id, angle, size and
                // tilt; with no region, nothing is sent on release.
                if (currentRegion != null) {
                    OwlAngleZoomTiltRegion newRegion = new OwlAngleZoomTiltRegion(currentRegion.getId(), currentRegion.getAngle(),
                            currentRegion.getSize(), zoom, currentRegion.getTilt());
                    ((OwlRegionFocusZoomInterface)currentOwl).pinZoomRegion(newRegion);
                }
            }

        }
    }

    /**
     * Each run marks the zoom slider as panning, locks a region carrying the live zoom, and
     * reposts itself, so it repeats until onStopTrackingTouch removes it.
     */
    private Runnable zoomRunnable = new Runnable() {
        @Override
        public void run() {
            zoomSliderIsPanning = true;
            if (currentOwl instanceof OwlRegionFocusZoomInterface) {
                OwlAngleZoomTiltRegion currentRegion = ((OwlRegionFocusZoomInterface)currentOwl).getCurrentZoomRegion();
                OwlAngleZoomTiltRegion newRegion;
                boolean newLockedRegion = false;
                if (currentRegion != null) {
                    Float zoom = 1 +((float) currentSliderZoom) /100; // scale to 1.0x-2.0x
                    newRegion = new OwlAngleZoomTiltRegion(currentRegion.getId(), currentRegion.getAngle(),
                            currentRegion.getSize(), zoom, currentRegion.getTilt());
                } else {
                    // Without a region, a new default region is built from the current angle
                    // slider value with the initial zoom and tilt, not the zoom slider value, and
                    // is flagged true as new.
                    newRegion = new OwlAngleZoomTiltRegion(REGION_INITIAL_ID, currentSliderAngle,
                            REGION_INITIAL_SIZE, REGION_INITIAL_ZOOM, REGION_INITIAL_TILT );
                    newLockedRegion = true;
                }
                ((OwlRegionFocusZoomInterface)currentOwl).setLockedZoomRegion(newRegion, newLockedRegion);

            }
            zoomSliderTimerHandler.postDelayed(this, SLIDER_DELAY_MS);
        }
    };



    public class TiltSliderListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            currentSliderTilt = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            tiltSliderTimerHandler.postDelayed(tiltRunnable, SLIDER_DELAY_MS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSJOYSTICK:SetTilt");
            // Progress 30 gives tilt 30 − 45 = −15.
            int tilt = currentSliderTilt - REGION_TILT_MIDPOINT;

            tiltSliderIsPanning = false;
            tiltSliderTimerHandler.removeCallbacks(tiltRunnable);
            if (currentOwl instanceof OwlRegionFocusZoomInterface) {
                OwlAngleZoomTiltRegion currentRegion = ((OwlRegionFocusZoomInterface)currentOwl).getCurrentZoomRegion();
                if (currentRegion != null) {
                    // Only the tilt changes; the id, angle, size and zoom come from the existing
                    // region.
                    OwlAngleZoomTiltRegion newRegion = new OwlAngleZoomTiltRegion(currentRegion.getId(), currentRegion.getAngle(),
                            currentRegion.getSize(), currentRegion.getZoom(), tilt);
                    ((OwlRegionFocusZoomInterface)currentOwl).pinZoomRegion(newRegion);
                }
            }

        }
    }

    /**
     * Mirrors zoomRunnable for tilt: it marks panning, locks the live tilt every SLIDER_DELAY_MS
     * and stops only when release removes it.
     */
    private Runnable  tiltRunnable = new Runnable() {
        @Override
        public void run() {
            tiltSliderIsPanning = true;
            if (currentOwl instanceof OwlRegionFocusZoomInterface) {
                OwlAngleZoomTiltRegion currentRegion = ((OwlRegionFocusZoomInterface) currentOwl).getCurrentZoomRegion();
                OwlAngleZoomTiltRegion newRegion;
                boolean newLockedRegion = false;
                if (currentRegion != null) {
                    int tilt = currentSliderTilt - REGION_TILT_MIDPOINT;
                    newRegion = new OwlAngleZoomTiltRegion(currentRegion.getId(), currentRegion.getAngle(),
                            currentRegion.getSize(), currentRegion.getZoom(), tilt);
                } else {
                    // With no region, the live tilt is not used; a default region at the current
                    // slider angle is created instead.
                    newRegion = new OwlAngleZoomTiltRegion(REGION_INITIAL_ID, currentSliderAngle,
                            REGION_INITIAL_SIZE, REGION_INITIAL_ZOOM, REGION_INITIAL_TILT );
                    newLockedRegion = true;
                }
                ((OwlRegionFocusZoomInterface)currentOwl).setLockedZoomRegion(newRegion, newLockedRegion);

            }
            tiltSliderTimerHandler.postDelayed(this, SLIDER_DELAY_MS);
        }
    };


    public class AngleSliderListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Stores every progress change, so both angleRunnable and the release handler use the
            // newest angle.
            currentSliderAngle = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            sliderTimerHandler.postDelayed(angleRunnable, SLIDER_DELAY_MS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSJOYSTICK:SetAngle");
            int sliderPos = currentSliderAngle;

            sliderIsPanning = false;
            sliderTimerHandler.removeCallbacks(angleRunnable);

            if (currentOwl instanceof OwlRegionFocusZoomInterface) {
                OwlAngleZoomTiltRegion currentRegion = ((OwlRegionFocusZoomInterface)currentOwl).getCurrentZoomRegion();
                if (currentRegion != null) {
                    // Only the angle changes; the id, size, zoom and tilt come from the existing
                    // region.
                    OwlAngleZoomTiltRegion newRegion = new OwlAngleZoomTiltRegion(currentRegion.getId(), sliderPos,
                            currentRegion.getSize(), currentRegion.getZoom(), currentRegion.getTilt() );
                    ((OwlRegionFocusZoomInterface)currentOwl).pinZoomRegion(newRegion);
                }
            }

        }
    }

    /**
     * Unlike the zoom and tilt runnables, both branches here use the live angle, so even a newly
     * created region follows the slider.
     */
    private Runnable angleRunnable = new Runnable() {
        @Override
        public void run() {
            sliderIsPanning = true;
            if (currentOwl instanceof OwlRegionFocusZoomInterface) {
                OwlAngleZoomTiltRegion currentRegion = ((OwlRegionFocusZoomInterface)currentOwl).getCurrentZoomRegion();
                OwlAngleZoomTiltRegion newRegion;
                boolean newLockedRegion = false;
                if (currentRegion != null) {
                    newRegion = new OwlAngleZoomTiltRegion(currentRegion.getId(), currentSliderAngle,
                            currentRegion.getSize(), currentRegion.getZoom(),  currentRegion.getTilt() );
                } else {
                    newRegion = new OwlAngleZoomTiltRegion(REGION_INITIAL_ID, currentSliderAngle,
                            REGION_INITIAL_SIZE, REGION_INITIAL_ZOOM, REGION_INITIAL_TILT );
                    newLockedRegion = true;
                }
                ((OwlRegionFocusZoomInterface)currentOwl).setLockedZoomRegion(newRegion, newLockedRegion);

            }
            sliderTimerHandler.postDelayed(this, SLIDER_DELAY_MS);
        }
    };

    /**
     * Deletes the owl's current zoom region, if there is one, and then closes the activity; the
     * delete event is logged whenever the owl supports zoom regions, even when there is no region
     * to delete.
     */
    private class ResetButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // as in the other controls, only an owl with zoom regions holds one to delete
            if (currentOwl instanceof OwlRegionFocusZoomInterface) {
                OwlAngleZoomTiltRegion currentRegion = ((OwlRegionFocusZoomInterface)currentOwl).getCurrentZoomRegion();
                ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSJOYSTICK:DeleteLockedRegion");
                if (currentRegion != null) {
                    ((OwlRegionFocusZoomInterface)currentOwl).deleteLockedZoomRegion(currentRegion.getId());
                }
            }
            // Runs even when the owl lacks zoom regions, so reset always leaves the screen.
            getActivity().finish();
        }
    }
}
