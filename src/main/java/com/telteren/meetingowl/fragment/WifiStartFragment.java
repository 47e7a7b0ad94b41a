/*
 * Wi-Fi setup entry screen with one connect button. The button asks a WifiSetupActivity host to
 * show the network list; under any other host it does nothing.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.WifiSetupActivity;

public class WifiStartFragment extends BaseOwlFragment {

    private Button connectButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        connectButton = view.findViewById(R.id.wifi_start_connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is checked on each click rather than when the view is created, so a
                // detached fragment, whose getActivity is null, fails the instanceof test and
                // ignores the tap.
                if (getActivity() instanceof WifiSetupActivity) {
                    ((WifiSetupActivity) getActivity()).showWifiListFragment();
                }
            }
        });
    }
}
