/*
 * Shows the start screen of the region-focus flow in one of three modes: camera lock, camera lock
 * with zoom, or whiteboard lock. On creation it asks the current owl, if it supports either
 * region-focus interface, for its locked region and meeting info, then passes a start event to the
 * host's mixpanelTrack. Once the view exists, the host RegionFocusActivity's camLockMode picks the
 * title, the text and the image. The control button opens the remote fragment when the owl reports
 * BUSY; otherwise it asks for meeting info again and has the activity show the no-meeting alert.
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
import com.telteren.meetingowl.activity.RegionFocusActivity;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomInterface;
import com.telteren.meetingowl.models.types.OwlStatus;

public class RegionFocusStartFragment extends BaseOwlFragment {

    private static final String TAG = RegionFocusStartFragment.class.getSimpleName();

    private ImageView imageView;

    private TextView infoText;

    private Button takeControlButton;

    public RegionFocusStartFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The zoom interface is checked first, so an owl that implements both interfaces gets only
        // the zoom calls. One that implements neither gets no request, and the start event is
        // still sent.
        if (currentOwl instanceof OwlRegionFocusZoomInterface) {
            ((OwlRegionFocusZoomInterface) currentOwl).fetchLockedZoomRegion();
            ((OwlRegionFocusZoomInterface) currentOwl).requestZoomMeetingInfo();
        } else if (currentOwl instanceof OwlRegionFocusInterface) {
            ((OwlRegionFocusInterface) currentOwl).fetchLockedRegion();
            ((OwlRegionFocusInterface) currentOwl).requestMeetingInfo();
        }

        ((BaseOwlActivity) getActivity()).mixpanelTrack("REGIONFOCUS:Start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_region_focus_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        infoText = view.findViewById(R.id.region_focus_control_text);
        imageView = view.findViewById(R.id.camera_lock_image);

        // The host must be a RegionFocusActivity because this line casts to it without a check. A
        // mode not matched by the three cases below leaves the layout's default text and image and
        // the current title.
        switch (((RegionFocusActivity) getActivity()).camLockMode) {
            case CAMERA_LOCK:
                ((RegionFocusActivity) getActivity()).getActionBar().setTitle(R.string.camera_controls_list_item_camera_lock_text);
                infoText.setText(R.string.region_start_info_camera_lock);
                imageView.setImageResource(R.drawable.region_focus_illustration);
                break;
            case CAMERA_LOCK_ZOOM:
                ((RegionFocusActivity) getActivity()).getActionBar().setTitle(R.string.camera_controls_list_item_camera_zoom_text);
                infoText.setText(R.string.region_start_info_camera_lock_zoom);
                imageView.setImageResource(R.drawable.region_focus_illustration);
                break;
            case WHITEBOARD_LOCK:
                ((RegionFocusActivity) getActivity()).getActionBar().setTitle(R.string.camera_controls_list_item_whiteboard_text);
                infoText.setText(R.string.region_start_info_whiteboard_lock);
                imageView.setImageResource(R.drawable.whiteboard_mode_illustration);
                break;
        }

        takeControlButton = view.findViewById(R.id.region_focus_control_button);
        takeControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null owl, or any status other than BUSY, goes to the alert branch. There only
                // an OwlRegionFocusInterface owl gets another meeting-info request before the
                // alert is shown.
                if (currentOwl != null && currentOwl.getStatus() == OwlStatus.BUSY) {
                    if (getActivity() instanceof RegionFocusActivity) {
                        ((RegionFocusActivity) getActivity()).showRegionFocusRemoteFragment();
                    }
                } else {
                    // no active owl meeting, show user alert 
                    if (currentOwl instanceof OwlRegionFocusInterface) {
                        ((OwlRegionFocusInterface) currentOwl).requestMeetingInfo();
                    }
                    ((BaseOwlActivity)getActivity()).mixpanelTrack("REGIONFOCUS:NoActiveMeeting");

                    ((RegionFocusActivity) getActivity()).showRegionFocusNoMeetingAlert();
                }
            }
        });
    }
}
