/*
 * Walks the user through joining an Owl's own Wi-Fi access point, opening the system Wi-Fi
 * settings, and then confirming the connection. Each step has a cover view and a checkmark, which
 * the fragment reveals as steps complete. When the inherited currentOwl is an OwlBLEInterface, the
 * fragment sends it commands to turn AP mode on and off. After the join button is pressed, a
 * Runnable on firstConnectionHandler polls once a second until the phone reports being on the
 * Owl's SSID or the attempt budget runs out. Any failure goes to showErrorState, which locks the
 * later steps again.
 */
package com.telteren.meetingowl.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.WifiSetupActivity;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.util.network.OwlNetworkConnection;

public class ProxyCaptivePortalFragment extends BaseOwlFragment {
    private static final String TAG = "ProxyCaptivePortalFragment";
    /**
     * With the one-second interval, the first check runs one second after the press and up to 30
     * re-posts follow it. That allows 31 checks in total, so a phone that never joins reaches the
     * error state about 31 seconds after the press.
     */
    private static final int OWL_AP_FIRST_CONNECTION_MAX_ATTEMPTS = 30;
    private static final int OWL_AP_CHECK_INTERVAL_MS = 1000;

    private Button checkConnectionButton;
    private Button joinOwlWiFiButton;
    private Button goToWiFiSettingsButton;
    private ProgressBar spinnerStep1;
    private ImageView checkmarkStep1;
    private ImageView checkmarkStep2;
    private View coverStep2;
    private View coverStep3;
    private TextView errorTextView;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * polling Runnable can change views directly.
     */
    private Handler firstConnectionHandler = new Handler();
    private Runnable firstConnectionRunnable;
    private int numFirstConnectionAttempts = 0;
    private Context applicationContext = null;

    public interface CaptivePortalDetectionListener {
        void onDetectionCompleted(Boolean isSetup);
        void onError(Error error);
    }

    public ProxyCaptivePortalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // The host must be a WifiSetupActivity; any other activity makes this cast throw.
        applicationContext = ((WifiSetupActivity) getActivity()).getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_proxy_captive_portal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        checkConnectionButton = view.findViewById(R.id.captive_portal_check_connection_button);
        checkConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkConnectionButtonPressed();
            }
        });

        joinOwlWiFiButton = view.findViewById(R.id.captive_portal_join_owl_wifi_button);
        joinOwlWiFiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinOwlWiFiButtonPressed();
            }
        });

        goToWiFiSettingsButton = view.findViewById(R.id.captive_portal_go_to_wifi_settings_button);
        goToWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is about to leave the app for system settings, so the Owl link must
                // survive backgrounding here; onResume sets this back to true on return.
                currentOwl.setShouldDisconnectOnBackground(false);
                checkmarkStep2.setVisibility(View.VISIBLE);       // User has exercised the new method of connecting
                coverStep3.setVisibility(View.INVISIBLE);         // Unlock the final step's button
                checkConnectionButton.setEnabled(true);

                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        spinnerStep1 = view.findViewById(R.id.spinner_step_1);
        checkmarkStep1 = view.findViewById(R.id.checkmark_step_1);
        checkmarkStep2 = view.findViewById(R.id.checkmark_step_2);
        coverStep2 = view.findViewById(R.id.step_2_cover);
        coverStep3 = view.findViewById(R.id.step_3_cover);
        errorTextView = view.findViewById(R.id.captive_portal_proxy_error);

        // The AP is requested as soon as the view exists, so the Owl's network can already be up
        // when the user presses join.
        enableOwlAp();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs again on return from system settings, in case the AP dropped while the app was
        // in the background.
        enableOwlAp();
        applicationContext = ((WifiSetupActivity) getActivity()).getApplicationContext();
        currentOwl.setShouldDisconnectOnBackground(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This cancels any poll still queued, so it cannot run against this fragment's views after
        // destruction.
        firstConnectionHandler.removeCallbacks(firstConnectionRunnable);
        firstConnectionHandler = null;

        currentOwl.setShouldDisconnectOnBackground(true);
    }

    private void enableOwlAp() {
        // The AP commands go only over the BLE interface; for any other kind of Owl, or when
        // currentOwl is null, this call does nothing.
        if (currentOwl instanceof OwlBLEInterface)
            ((OwlBLEInterface) currentOwl).send(OwlCommand.ENABLE_AP_MODE, null);
    }

    private void disableOwlAp() {
        if (currentOwl instanceof OwlBLEInterface)
            ((OwlBLEInterface) currentOwl).send(OwlCommand.DISABLE_AP_MODE, null);
    }

    private void joinOwlWiFiButtonPressed() {
        enableOwlAp();

        // The counter is reset on every press, so each attempt gets the full retry budget. An
        // earlier attempt still polling stops, so only this one counts.
        if (firstConnectionRunnable != null) {
            firstConnectionHandler.removeCallbacks(firstConnectionRunnable);
        }
        numFirstConnectionAttempts = 0;

        spinnerStep1.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.INVISIBLE);
        // Clearing the step-2 checkmark means that after a new join attempt the user must open
        // settings again before confirming.
        checkmarkStep2.setVisibility(View.INVISIBLE);

        if (currentOwl == null || currentOwl.getSerial() == null) {
            Log.e(TAG, "owlSerial was null");
            showErrorState();
            return;
        }
        final String owlSerial = currentOwl.getSerial();

        // If the connection request itself fails, the error state is shown right away and no
        // polling starts.
        if (OwlNetworkConnection.connectToOwlsWifi(applicationContext, owlSerial)) {
            firstConnectionRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, owlSerial + "<owlSerial isConnectedToOwlSsid: " + OwlNetworkConnection.isConnectedToOwlSsid(applicationContext, owlSerial));

                    if (OwlNetworkConnection.isConnectedToOwlSsid(applicationContext, owlSerial)) {
                        spinnerStep1.setVisibility(View.GONE);
                        checkmarkStep1.setVisibility(View.VISIBLE);

                        coverStep2.setVisibility(View.INVISIBLE);

                        // Success ends polling because nothing re-posts the Runnable; this call
                        // also drops any copy still queued.
                        firstConnectionHandler.removeCallbacks(this);
                    } else {
                        // numFirstConnectionAttempts counts only re-posts, so it reaches 30 on the
                        // 30th retry, and the 31st failed check falls through to the error branch.
                        if (numFirstConnectionAttempts < OWL_AP_FIRST_CONNECTION_MAX_ATTEMPTS) {
                            numFirstConnectionAttempts++;
                            firstConnectionHandler.postDelayed(this, OWL_AP_CHECK_INTERVAL_MS);
                        } else {
                            Log.d(TAG, "Timed out trying to initially connect to Owl AP");
                            showErrorState();
                        }
                    }
                }
            };
            firstConnectionHandler.postDelayed(firstConnectionRunnable, OWL_AP_CHECK_INTERVAL_MS);
        } else {
            showErrorState();
        }
    }

    /**
     * The error state re-enables join, hides progress and the step-1 checkmark, re-covers steps 2
     * and 3, and disables the confirm button, so the user can only restart from step 1.
     */
    private void showErrorState() {
        joinOwlWiFiButton.setEnabled(true);

        errorTextView.setVisibility(View.VISIBLE);

        spinnerStep1.setVisibility(View.GONE);
        checkmarkStep1.setVisibility(View.GONE);
        coverStep2.setVisibility(View.VISIBLE);
        coverStep3.setVisibility(View.VISIBLE);

        checkConnectionButton.setEnabled(false);
    }

    private void checkConnectionButtonPressed() {
        // The Owl's AP is turned off before the screen is dismissed, since the user has confirmed
        // the connection.
        disableOwlAp();

        // If the host is not a WifiSetupActivity, the AP is still disabled but the screen stays
        // open.
        if (getActivity() instanceof WifiSetupActivity) {
            ((WifiSetupActivity) getActivity()).dismissProxyCaptivePortal();
        }
    }
}
