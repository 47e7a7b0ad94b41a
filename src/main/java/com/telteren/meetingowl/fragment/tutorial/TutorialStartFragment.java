/*
 * Backs the first screen of the tutorial, whose only action is to tell a host that implements
 * SetupFragmentListener that this step is complete.
 */
package com.telteren.meetingowl.fragment.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.SetupFragmentListener;

public class TutorialStartFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button primaryButton = view.findViewById(R.id.setup_primary_button);
        // Unlike the placement step, the button's text is left as the layout defines it.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() instanceof SetupFragmentListener) {
                    ((SetupFragmentListener) getActivity()).onFragmentStepCompleted();
                }
            }
        });
    }
}
