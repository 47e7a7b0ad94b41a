/*
 * Entry screen for pano shift. It asks the owl for meeting info when created. On the start button
 * it opens the remote control only when the owl's status is BUSY; otherwise it asks for meeting
 * info again and shows the host's no-meeting alert.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.BaseOwlActivity;
import com.telteren.meetingowl.activity.PanoShiftActivity;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusInterface;
import com.telteren.meetingowl.models.types.OwlStatus;

public class PanoShiftStartFragment extends BaseOwlFragment {

    private static final String TAG = PanoShiftStartFragment.class.getSimpleName();

    private Button startButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reply is not read here; the button checks currentOwl.getStatus() at the moment it is
        // tapped.
        if (currentOwl instanceof OwlRegionFocusInterface) {
            ((OwlRegionFocusInterface) currentOwl).requestMeetingInfo();
        }

        ((BaseOwlActivity) getActivity()).mixpanelTrack("PANOSHIFT:Start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pano_shift_start, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startButton = view.findViewById(R.id.pano_shift_control_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BUSY is taken as a meeting in progress. A null owl fails this test and falls to
                // the no-meeting branch, where the instanceof check also skips the request.
                if (currentOwl != null && currentOwl.getStatus() == OwlStatus.BUSY) {
                    // Without a PanoShiftActivity host the tap does nothing.
                    if (getActivity() instanceof PanoShiftActivity) {
                        ((PanoShiftActivity) getActivity()).showPanoShiftRemoteFragment();
                    }
                } else {
                    // This branch casts the host to PanoShiftActivity without checking, so it
                    // requires that host.
                    if (currentOwl instanceof OwlRegionFocusInterface) {
                        ((OwlRegionFocusInterface) currentOwl).requestMeetingInfo();
                    }

                    ((BaseOwlActivity) getActivity()).mixpanelTrack("PANOSHIFT:NoActiveMeeting");

                    // Show dialog
                    ((PanoShiftActivity) getActivity()).showPanoShiftNoMeetingAlert();
                }
            }
        });
    }
}
