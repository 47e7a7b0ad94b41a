/*
 * Opening setup screen, built on the same text-and-image layout as the done step. Its button label
 * and body read as either start or resume, depending on whether the current owl has already
 * cleared any setup step. Pressing the button reports the step complete to a host that implements
 * SetupFragmentListener.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.BaseOwlActivity;
import com.telteren.meetingowl.models.types.OwlSetupStep;

/**
 * SetupStartFragment
 *
 * This fragment is displayed when the setup process is launched for the first time OR when the setup
 * process is being resumed after it has started but not finished.
 */
public class SetupStartFragment extends BaseOwlFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_text_image_step, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getActionBar().setTitle(R.string.setup_activity_start_title);

        TextView bodyText = view.findViewById(R.id.setup_body_text);
        ImageView bodyImage = view.findViewById(R.id.setup_body_image);
        bodyImage.setImageDrawable(getActivity().getDrawable(R.drawable.owl_render));
        bodyImage.setScaleType(ImageView.ScaleType.FIT_END);
        Button start = view.findViewById(R.id.setup_primary_button);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SetupFragmentListener) {
                    // The event name is built from the label shown at click time, which the branch
                    // below has already set. A button reading "Resume" sends
                    // "SETUP:ResumeButtonPressed". The text is whatever the string resource gives
                    // in the current locale.
                    String buttonLabel = ((Button) v).getText().toString();
                    ((BaseOwlActivity)getActivity()).mixpanelTrack("SETUP:" + buttonLabel + "ButtonPressed");
                    ((SetupFragmentListener) getActivity()).onFragmentStepCompleted();
                }
            }
        });

        // Resume is chosen when fewer steps remain than OwlSetupStep defines. For example, with 5
        // defined steps and 3 remaining, 3 < 5 and the screen shows resume. With all 5 remaining,
        // or with no owl, it shows start.
        if (currentOwl != null &&
                currentOwl.getSetupStepsRemaining().size() < OwlSetupStep.values().length) {
            start.setText(R.string.setup_button_resume);
            bodyText.setText(R.string.setup_activity_resume_body);
        } else {
            start.setText(R.string.setup_button_start);
            bodyText.setText(R.string.setup_activity_start_body);
        }
    }

}
