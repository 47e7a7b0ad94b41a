/*
 * Remote control for the owl's pano-shift angle, shown as a slider from 0 to 359. On resume it
 * registers panoShiftListener and asks the owl for its angle, and each reply moves the slider.
 * While the user drags, sliderTimerRunnable sends the current angle every 200 ms through
 * sliderTimerHandler. Releasing stops the repeats and sends the final angle, and the reset button
 * asks the owl to reset and closes the activity.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.BaseOwlActivity;
import com.telteren.meetingowl.models.interfaces.OwlPanoShiftInterface;
import com.telteren.meetingowl.models.interfaces.OwlPanoShiftListener;
import com.telteren.meetingowl.widgets.RegionFocusSlider;

public class PanoShiftRemoteFragment extends BaseOwlFragment {

    private static final String TAG = PanoShiftRemoteFragment.class.getSimpleName();

    /**
     * Both the delay before the first send after touch-down and the gap between sends while
     * dragging. For example, a 1 s drag sends at about 200, 400, 600, 800 and 1000 ms, then once
     * more on release; a tap shorter than 200 ms sends only on release.
     */
    private static final int SLIDER_DELAY_MS = 200;

    private static final int REGION_INITIAL_ANGLE = 0;
    /**
     * Set as the SeekBar maximum, so the progress, and so every angle sent, lies in 0..359.
     */
    private static final int REGION_MAX_ANGLE = 359;

    private RegionFocusSlider focusSlider;
    private Button resetButton;

    private Handler sliderTimerHandler = new Handler();
    private boolean sliderIsPanning = false;
    /**
     * Latest angle from either the slider or the owl; both the repeating send and the release send
     * read it.
     */
    private int currentSliderAngle = REGION_INITIAL_ANGLE;

    private OwlPanoShiftListener panoShiftListener = new OwlPanoShiftListener() {
        @Override
        public void onPanoShiftUpdate(int centerAngle) {
            currentSliderAngle = centerAngle;
            // Keeps the slider in step with the owl, for example once the angle requested in
            // onResume arrives.
            focusSlider.setProgress(centerAngle);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be a BaseOwlActivity, or this cast fails.
        super.onCreate(savedInstanceState);

        ((BaseOwlActivity) getActivity()).mixpanelTrack("PANOSHIFTREMOTE:Start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pano_shift_remote, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetButton = view.findViewById(R.id.pano_shift_reset_button);
        resetButton.setOnClickListener(new ResetButtonListener());

        focusSlider = view.findViewById(R.id.region_focus_slider);
        focusSlider.setMax(REGION_MAX_ANGLE);
        focusSlider.setProgress(REGION_INITIAL_ANGLE);
        focusSlider.setOnSeekBarChangeListener(new FocusSliderListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentOwl instanceof OwlPanoShiftInterface) {
            OwlPanoShiftInterface panoShiftInterface = (OwlPanoShiftInterface) currentOwl;

            panoShiftInterface.setPanoShiftListener(panoShiftListener);
            Log.d(TAG, "current API version: " + currentOwl.getAPIVersion());

            panoShiftInterface.requestPanoShiftAngle();
        }
    }

    public class FocusSliderListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Records each change, whether it comes from a drag or from setProgress in
            // onPanoShiftUpdate, without sending; sending is left to the timer and to release.
            currentSliderAngle = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The first send waits 200 ms, so a quick tap never starts the repeats.
            sliderTimerHandler.postDelayed(sliderTimerRunnable, SLIDER_DELAY_MS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ((BaseOwlActivity) getActivity()).mixpanelTrack("PANOSHIFT:SliderSetLockedRegion");

            sliderIsPanning = false;
            // Removing the callbacks stops sliderTimerRunnable, which otherwise keeps posting
            // itself again.
            sliderTimerHandler.removeCallbacks(sliderTimerRunnable);

            // Send the final angle once tracking stops
            if (currentOwl instanceof OwlPanoShiftInterface) {
                ((OwlPanoShiftInterface) currentOwl).setPanoShiftAngle(currentSliderAngle);
            }
        }
    }

    private Runnable sliderTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs every 200 ms from 200 ms after touch-down until release, each time sending
            // whatever angle the slider last reported.
            sliderIsPanning = true;
            if (currentOwl instanceof OwlPanoShiftInterface) {
                ((OwlPanoShiftInterface) currentOwl).setPanoShiftAngle(currentSliderAngle);
            }

            // Reschedule while the slider is being dragged
            sliderTimerHandler.postDelayed(this, SLIDER_DELAY_MS);
        }
    };

    private class ResetButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (currentOwl instanceof OwlPanoShiftInterface) {
                ((OwlPanoShiftInterface) currentOwl).resetPanoShiftAngle();
            }

            // Finishes the whole activity, not just this fragment, right after asking for the
            // reset.
            getActivity().finish();
        }
    }
}
