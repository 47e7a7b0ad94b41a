/*
 * Base fragment that holds the selected owl or owl pair in currentOwl for subclasses, reading it
 * from the application in onCreate and again on each onResume so it tracks the current selection.
 */
package com.telteren.meetingowl.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.models.Owl;

public class BaseOwlFragment extends Fragment {
    protected Owl currentOwl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentOwl = ((OwlApp) getActivity().getApplication()).getCurrentOwlOrPair();

    }

    @Override
    public void onResume() {
        super.onResume();

        currentOwl = ((OwlApp) getActivity().getApplication()).getCurrentOwlOrPair();

    }
}
