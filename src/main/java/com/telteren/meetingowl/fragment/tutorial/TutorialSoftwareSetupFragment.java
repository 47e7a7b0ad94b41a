/*
 * Backs the software setup step of the tutorial. The primary button reports the step as done to a
 * host that implements SetupFragmentListener. The secondary button opens HelpActivity on a help
 * page whose address comes from a string resource, leaving the setup flow where it is.
 */
package com.telteren.meetingowl.fragment.tutorial;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.HelpActivity;
import com.telteren.meetingowl.fragment.SetupFragmentListener;

public class TutorialSoftwareSetupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial_software_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button primaryButton = view.findViewById(R.id.setup_primary_button);
        // The button keeps whatever label the layout gives it, because this fragment never sets
        // its text.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof SetupFragmentListener) {
                    ((SetupFragmentListener) getActivity()).onFragmentStepCompleted();
                }
            }
        });

        Button secondaryButton = view.findViewById(R.id.setup_secondary_button);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                // HelpActivity reads the page to show from the HELP_DISPLAY_URL extra. Starting it
                // pushes a new activity, so going back returns to this step.
                intent.putExtra(HelpActivity.HELP_DISPLAY_URL, getString(R.string.web_preset_help_start_meeting));
                startActivity(intent);
            }
        });
    }
}
