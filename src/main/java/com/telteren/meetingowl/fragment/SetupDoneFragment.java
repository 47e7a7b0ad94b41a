/*
 * Last setup screen. It fills the shared text-and-image layout with the done title, body and owl
 * image, and labels the primary button Done. Pressing the button passes a done event to the host's
 * mixpanelTrack and tells the host, as a SetupFragmentListener, that the step is complete.
 */
package com.telteren.meetingowl.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.BaseOwlActivity;

/**
 * SetupDoneFragment
 *
 * This is the final step of the setup process and indicates to the user that setup has been
 * completed.
 */
public class SetupDoneFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_text_image_step, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title goes on the host activity's action bar, so the host must have one.
        getActivity().getActionBar().setTitle(R.string.setup_activity_done_title);

        TextView bodyText = view.findViewById(R.id.setup_body_text);
        bodyText.setText(R.string.setup_activity_done_body);

        ImageView bodyImage = view.findViewById(R.id.setup_body_image);
        bodyImage.setImageDrawable(getActivity().getDrawable(R.drawable.owl_render));
        // FIT_END scales the image to fit while keeping its aspect ratio and aligns it to the
        // bottom and end of the view.
        bodyImage.setScaleType(ImageView.ScaleType.FIT_END);

        Button done = view.findViewById(R.id.setup_primary_button);
        done.setText(R.string.setup_button_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under a host that is not a SetupFragmentListener, the button does nothing, and
                // no event is sent. A listener host must also be a BaseOwlActivity, because the
                // next line casts to it.
                if (getActivity() instanceof SetupFragmentListener) {
                    ((BaseOwlActivity)getActivity()).mixpanelTrack("SETUP:DoneButtonPressed");
                    ((SetupFragmentListener) getActivity()).onFragmentStepCompleted();
                }
            }
        });
    }
}
