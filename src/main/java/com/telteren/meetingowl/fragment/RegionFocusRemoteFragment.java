/*
 * Single-slider counterpart for owls with plain locked regions: the slider sets the region's angle
 * (progress 0–359) and keeps its id and size. On resume it registers a region listener and either
 * syncs the slider from the owl's current region or locks a default region at angle 180; onPause
 * removes the listener. Holding the slider starts a runnable that locks the live angle every 200
 * ms, and releasing cancels it and pins the final angle onto the existing region. The reset button
 * deletes the current region and closes the activity.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.BaseOwlActivity;
import com.telteren.meetingowl.models.OwlLockedRegion;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusListener;
import com.telteren.meetingowl.widgets.RegionFocusSlider;

public class RegionFocusRemoteFragment extends BaseOwlFragment {

    private static final String TAG = "RegionFocusRemoteFragment";

    private static final int REGION_MAX_ANGLE = 359;
    private static final int REGION_INITIAL_ANGLE = 180;
    private static final int REGION_INITIAL_SIZE = 100;
    private static final int REGION_INITIAL_ID = 0;

    private RegionFocusSlider focusSlider;
    private Button resetButton;

    /**
     * Set on the runnable's first run and cleared on release; while it is true, angles reported by
     * the owl do not move the slider.
     */
    private boolean sliderIsPanning;
    /**
     * Bound to the Looper of the constructing thread, where the repeating runnable is posted.
     */
    private Handler sliderTimerHandler;
    private int currentSliderAngle;
    /**
     * Used both as the delay before the first live update and as the period between updates.
     */
    private static final int SLIDER_DELAY_MS = 200;

    public RegionFocusRemoteFragment() {
        super();
        sliderTimerHandler = new Handler();
        sliderIsPanning = false;
        currentSliderAngle = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSREMOTE:Start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_region_focus_remote, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetButton = view.findViewById(R.id.region_focus_reset_button);
        resetButton.setOnClickListener(new ResetButtonListener());

        focusSlider = view.findViewById(R.id.region_focus_slider);
        focusSlider.setMax(REGION_MAX_ANGLE);
        // Matches the angle 180 of the default region that onResume creates, and is set before the
        // listener so currentSliderAngle is not changed here.
        focusSlider.setProgress(REGION_INITIAL_ANGLE);
        focusSlider.setOnSeekBarChangeListener(new FocusSliderListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Owls without plain region support get no listener and no default region; the slider then
        // only records its value.
        if (currentOwl instanceof OwlRegionFocusInterface) {
            ((OwlRegionFocusInterface)currentOwl).setRegionFocusListener(regionFocusListener);
            OwlLockedRegion currentRegion = ((OwlRegionFocusInterface)currentOwl).getCurrentRegion();

            if (currentRegion != null) {
                updateSliderAngle(currentRegion.getAngle());
            } else {
                // A new region at angle 180 with size 100 is locked and flagged true as new, so
                // the owl always has a region to move once this screen shows.
                OwlLockedRegion newRegion = new OwlLockedRegion(REGION_INITIAL_ID,
                        REGION_INITIAL_ANGLE,
                        REGION_INITIAL_SIZE);
                ((OwlRegionFocusInterface)currentOwl).setLockedRegion(newRegion, true);

                ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSREMOTE:SetLockedRegion");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers it again
        if (currentOwl instanceof OwlRegionFocusInterface) {
            ((OwlRegionFocusInterface) currentOwl).setRegionFocusListener(null);
        }
    }

    /**
     * Angles become progress unchanged but are ignored while the user drags, so the thumb does not
     * jump.
     */
    private void updateSliderAngle(int angle) {
        if (sliderIsPanning) {
            return;
        }
        focusSlider.setProgress(angle);
    }

    private OwlRegionFocusListener regionFocusListener = new OwlRegionFocusListener() {
        @Override
        public void onRegionUpdate(OwlLockedRegion lockedRegion) {
            // Owl-side angle changes follow onto the slider through updateSliderAngle.
            updateSliderAngle(lockedRegion.getAngle());
        }

        @Override
        public void onRegionDestroy(int regionId) {
            // Do nothing.
        }
    };

    public class FocusSliderListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            currentSliderAngle = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The first update waits SLIDER_DELAY_MS, so a quick tap reaches the owl only through
            // the pin on release.
            sliderTimerHandler.postDelayed(sliderTimerRunnable, SLIDER_DELAY_MS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSREMOTE:SliderSetLockedRegion");
            int sliderPos = currentSliderAngle;

            sliderIsPanning = false;
            // Removing the runnable ends the periodic locks, including one still waiting for its
            // first run.
            sliderTimerHandler.removeCallbacks(sliderTimerRunnable);

            if (currentOwl instanceof OwlRegionFocusInterface) {
                OwlLockedRegion currentRegion = ((OwlRegionFocusInterface)currentOwl).getCurrentRegion();
                // The final angle is pinned only onto an existing region, keeping its id and size;
                // with no region, release sends nothing.
                if (currentRegion != null) {
                    OwlLockedRegion newRegion = new OwlLockedRegion(currentRegion.getId(), sliderPos,
                            currentRegion.getSize());
                    ((OwlRegionFocusInterface)currentOwl).pinRegion(newRegion);
                }
            }

        }
    }

    /**
     * Each run marks the slider as panning, locks the live angle (creating a default region
     * flagged as new if none exists) and reposts itself until release removes it.
     */
    private Runnable sliderTimerRunnable = new Runnable() {
        @Override
        public void run() {
            sliderIsPanning = true;
            if (currentOwl instanceof OwlRegionFocusInterface) {
                OwlLockedRegion currentRegion = ((OwlRegionFocusInterface)currentOwl).getCurrentRegion();
                OwlLockedRegion newRegion;
                boolean newLockedRegion = false;
                if (currentRegion != null) {
                    newRegion = new OwlLockedRegion(currentRegion.getId(), currentSliderAngle,
                            currentRegion.getSize());
                } else {
                    newRegion = new OwlLockedRegion(REGION_INITIAL_ID, currentSliderAngle,
                            REGION_INITIAL_SIZE);
                    newLockedRegion = true;
                }
                ((OwlRegionFocusInterface)currentOwl).setLockedRegion(newRegion, newLockedRegion);

            }
            sliderTimerHandler.postDelayed(this, SLIDER_DELAY_MS);
        }
    };


    private class ResetButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (currentOwl instanceof OwlRegionFocusInterface) {
                OwlLockedRegion currentRegion = ((OwlRegionFocusInterface)currentOwl).getCurrentRegion();
                ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUSREMOTE:DeleteLockedRegion");
                if (currentRegion != null) {
                    ((OwlRegionFocusInterface)currentOwl).deleteLockedRegion(currentRegion.getId());
                }
            }
            // Runs whether or not a region was deleted, so reset always closes the screen.
            getActivity().finish();
        }
    }
}
