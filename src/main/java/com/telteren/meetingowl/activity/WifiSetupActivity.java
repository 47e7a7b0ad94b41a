/*
 * Connects an Owl to a Wi-Fi network and reports the result in dialogs. connectToWifi sets
 * isConnectingToWifi, shows a progress dialog, arms a 90-second timeout and sends the network to
 * the owl. WIFISTATE attribute updates then drive the outcome: internet available shows success,
 * internet unavailable rearms the timer, and an error shows an error dialog. A captive portal
 * listener, registered whenever the Wi-Fi list is shown, cancels the timer and either offers the
 * captive portal screen or reports no internet. The success, timeout and error handlers only show
 * a dialog while isConnectingToWifi is set and then clear it, so a single attempt shows at most
 * one of those three dialogs.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.dialog.WifiCredentialsDialog;
import com.telteren.meetingowl.fragment.CaptivePortalFragment;
import com.telteren.meetingowl.fragment.ProxyCaptivePortalFragment;
import com.telteren.meetingowl.fragment.WebViewFragment;
import com.telteren.meetingowl.fragment.WifiListFragment;
import com.telteren.meetingowl.fragment.WifiStartFragment;
import com.telteren.meetingowl.models.Owl_11;
import com.telteren.meetingowl.models.WifiEntry;
import com.telteren.meetingowl.models.interfaces.OwlCaptivePortalInterface;
import com.telteren.meetingowl.models.interfaces.OwlCaptivePortalListener;
import com.telteren.meetingowl.models.interfaces.OwlSettingsInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCaptivePortalProgressState;
import com.telteren.meetingowl.models.types.OwlSetupStep;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupActivity extends BaseOwlSetupActivity {
    private static final String TAG = WifiSetupActivity.class.getSimpleName();

    /**
     * Multiplied by 1000 when scheduled: 90 * 1000 = 90000 ms.
     */
    private final int WIFI_TIMEOUT_SECS = 90; //1 minute and a half
    /**
     * Set by connectToWifi; dismissProgressDialog clears it only if it is still showing.
     */
    private ProgressDialog progressDialog;
    private WifiCredentialsDialog credentialsDialog;
    /**
     * Set by connectToWifi and cleared by the success, timeout and error handlers; while false,
     * those three handlers only track the event and dismiss the progress dialog.
     */
    private boolean isConnectingToWifi = false;
    /**
     * At most one timer is meant to be pending; it is replaced through cancelWiFiTimer before a
     * new one is scheduled.
     */
    private Timer wifiTaskTimer = null;
    private Fragment currentFragment = null;
    private Fragment webViewFragment = null;
    /**
     * Called from the owl off the UI thread, so the work is posted with runOnUiThread; the captive
     * portal result ends the wait, so the timeout timer is cancelled first.
     */
    private OwlCaptivePortalListener owlCaptivePortalListener = new OwlCaptivePortalListener() {
        @Override
        public void onProgressUpdate(final OwlCaptivePortalProgressState state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelWiFiTimer();
                    if(state == OwlCaptivePortalProgressState.PRESENT) {
                        onCaptivePortalsDetected();
                    } else {
                        showNoInternet();
                    }
                }
            });
        }

        @Override
        public void onFieldsUpdate(List<Map<String, String>> captivePortalFields) {

        }
    };

    /***************************************************************************
     * Activity lifecycle
     **************************************************************************/

    @Override
    protected OwlSetupStep getSetupStep() {
        return OwlSetupStep.WIFI;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_container);

        getActionBar().setTitle(R.string.activity_wifi_list_title);

        mixpanelTrack("WIFI:Start");

        // A loaded owl in any of the three connected states goes straight to the list; a null
        // currentOwl also takes the else branch.
        if (null != currentOwl
                && currentOwl.getCurrentWiFiNetwork().getState() != WifiEntry.WiFiState.WIFI_CONNECTED
                && currentOwl.getCurrentWiFiNetwork().getState() != WifiEntry.WiFiState.INTERNET_AVAILABLE
                && currentOwl.getCurrentWiFiNetwork().getState() != WifiEntry.WiFiState.INTERNET_UNAVAILABLE) {
            // Not (yet) connected to WiFi
            showStartFragment();

        } else { // Already have WiFi or Internet connection established
            showWifiListFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        getActionBar().setTitle(R.string.activity_wifi_list_title);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dropped when the activity leaves the foreground; a later success
        // or error only calls the dismiss helper, which does nothing once the field is null.
        dismissProgressDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops a pending timeout from firing onWiFiTimeout after the activity is no longer
        // visible.
        cancelWiFiTimer();
    }

    @Override
    public void onBackPressed() {
        // In-app portal goes back to the list only, while the proxy and web view screens also
        // retry the current network, which shows the progress dialog and arms a new timeout.
        if (currentFragment instanceof CaptivePortalFragment) {
            showWifiListFragment();

        } else if (currentFragment instanceof ProxyCaptivePortalFragment || currentFragment instanceof WebViewFragment) {
            // Return to the Wi-Fi list and retry the connection
            if (null != currentOwl && null != currentOwl.getCurrentWiFiNetwork()) {
                showWifiListFragment();
                connectToWifi(currentOwl.getCurrentWiFiNetwork());
            } else {
                Log.e(TAG, "Could not get currentOwl / getCurrentNetwork");
            }
        } else {
            super.onBackPressed();
        }
    }

    public void showStartFragment() {
        Fragment fragment = new WifiStartFragment();
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        currentFragment = fragment;
    }

    /**
     * Registers owlCaptivePortalListener on every call for owls that support captive portal
     * detection, so results reach this activity whenever the list is showing.
     */
    public void showWifiListFragment() {
        getActionBar().setTitle(R.string.activity_wifi_list_title);

        mixpanelTrack("WIFI:StartWiFiList");

        Fragment fragment = new WifiListFragment();
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

        if (currentOwl instanceof OwlCaptivePortalInterface) {
            OwlCaptivePortalInterface captivePortalOwl = (OwlCaptivePortalInterface) currentOwl;
            captivePortalOwl.setCaptivePortalListener(owlCaptivePortalListener);
        }
        currentFragment = fragment;
    }

    /**
     * Requires currentOwl to be set, because its API version is read directly. An owl reporting
     * exactly Owl_11.API_VERSION still gets CaptivePortalFragment.
     */
    public void showCaptivePortalFragment() {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        // Only owls at or below the Owl_11 API version get the in-app portal. Newer ones take the
        // proxy flow through their own access point.
        Fragment fragment;
        if (currentOwl.getAPIVersion() <= Owl_11.API_VERSION) {
            mixpanelTrack("WIFI:StartCaptivePortal");

            fragment = new CaptivePortalFragment();
        } else {
            mixpanelTrack("WIFI:StartCaptivePortalProxy");

            fragment = new ProxyCaptivePortalFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        currentFragment = fragment;
    }

    /**
     * Goes through onBackPressed, so from the proxy or web view screen it returns to the list and
     * retries the current network.
     */
    public void dismissProxyCaptivePortal() {
        onBackPressed();
    }

    /**
     * Does nothing while webViewFragment is null and leaves currentFragment unchanged.
     */
    public void dismissProxyCaptivePortalWebView() {
        if (webViewFragment != null) {
            getFragmentManager().beginTransaction().remove(webViewFragment).commit();
        }
    }


    /***************************************************************************
     * Handlers for different outcomes
     **************************************************************************/

    public void onWifiSuccess() {
        mixpanelTrack("WIFI:InternetAvailable");

        dismissProgressDialog();

        // A result arriving after a timeout or error, or while the activity is finishing, shows
        // nothing.
        if (isConnectingToWifi && !isFinishing()) {
            isConnectingToWifi = false;

            // The no-argument call marks this activity's step; REGISTER is then marked explicitly.
            setStepComplete();
            setStepComplete(OwlSetupStep.REGISTER); // Mark the register step complete as well

            String owlName;
            // For example, a name Lobby yields the prefix 'Lobby ' with quotes and a trailing
            // space; a null name yields Owl followed by a space.
            if (null != currentOwl.getName()) {
                owlName = "'" + currentOwl.getName() + "' ";
            } else {
                owlName = "Owl ";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_dialog_title_success);
            builder.setCancelable(false);
            builder.setMessage(owlName + getApplicationContext().getResources().getString(R.string.alert_dialog_wifi_sub_success_wifi));
            builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Moving on happens only from this button, since the dialog cannot be
                    // cancelled.
                    proceed();
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onWiFiTimeout() {
        mixpanelTrack("WIFI:Timeout");

        dismissProgressDialog();

        // Clearing the flag after showing the dialog means a late success or error for the same
        // attempt is ignored.
        if (isConnectingToWifi && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_dialog_title_error);
            builder.setCancelable(false);
            builder.setMessage(R.string.alert_dialog_wifi_sub_timeout_wifi);
            builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Captive portal flow is only offered for Owl version 2 and later
            if (null != currentOwl && currentOwl.getOWLVersion() >= 2) {
                builder.setNeutralButton(R.string.dialog_try_captive_portal_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUserRequestedCaptivePortalFlow();
                        dialog.dismiss();
                    }
                });
            }

            builder.setNegativeButton(R.string.dialog_help_desk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(WifiSetupActivity.this, HelpActivity.class);
                    // Opens the help page for a failed network connection, the same page the error
                    // dialog links to.
                    intent.putExtra(HelpActivity.HELP_DISPLAY_URL, getString(R.string.web_preset_help_could_not_connect_to_network));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            isConnectingToWifi = false;
        }
    }

    private void onWiFiError() {
        mixpanelTrack("WIFI:WiFiError");

        dismissProgressDialog();

        // Reached both from a WIFI_ERROR update and from an exception in connectToWifi; that path
        // leaves the timer armed, but with the flag cleared the later timeout only tracks and
        // dismisses.
        if (isConnectingToWifi && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_dialog_title_error);
            builder.setCancelable(false);
            builder.setMessage(R.string.alert_dialog_wifi_sub_error_wifi);
            builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.dialog_help_desk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(WifiSetupActivity.this, HelpActivity.class);
                    intent.putExtra(HelpActivity.HELP_DISPLAY_URL, getString(R.string.web_preset_help_could_not_connect_to_network));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            isConnectingToWifi = false;
        }
    }

    /**
     * Unlike the success, timeout and error handlers, this is not gated by isConnectingToWifi; it
     * only stops if the activity is finishing, where a dialog could not be shown.
     */
    private void onCaptivePortalsDetected() {
        mixpanelTrack("WIFI:CaptivePortalDetected");

        dismissProgressDialog();

        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt_dialog_wifi_title_captive);
        builder.setCancelable(false);
        builder.setMessage(R.string.prompt_dialog_wifi_captive_detected);
        builder.setPositiveButton(R.string.dialog_continue_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCaptivePortalFragment();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_go_back_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Going back shows the list and then the no-internet dialog, whose OK button shows
                // the list once more.
                showWifiListFragment();
                dialog.dismiss();
                showNoInternet();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reached from the timeout dialog's neutral button, which exists only for owls of version 2 or
     * later; it leads to the same portal screen as automatic detection.
     */
    private void onUserRequestedCaptivePortalFlow() {
        mixpanelTrack("WIFI:CaptivePortalRequestedByUser");

        dismissProgressDialog();

        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt_dialog_wifi_title_captive_user);
        builder.setCancelable(false);
        builder.setMessage(R.string.prompt_dialog_wifi_captive_requested);
        builder.setPositiveButton(R.string.dialog_continue_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCaptivePortalFragment();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_go_back_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showWifiListFragment();
                dialog.dismiss();
                showNoInternet();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shown when the captive portal check finds no portal, or after the user declines the portal
     * flow.
     */
    private void showNoInternet() {
        mixpanelTrack("WIFI:InternetUnavailable");

        dismissProgressDialog();

        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt_dialog_home_no_internet_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.alert_dialog_wifi_sub_error_internet);
        builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showWifiListFragment();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /***************************************************************************
     * Connect to Wi-Fi network
     **************************************************************************/

    public void showInputDialog(final WifiEntry wifiEntry) {
        // A null entry or any secured network asks for credentials; only an entry with auth type
        // NONE connects at once.
        if (null == wifiEntry || wifiEntry.getAuthType() != WifiEntry.WiFiAuthType.NONE) {
            credentialsDialog = new WifiCredentialsDialog(this);
            credentialsDialog.setContentView(R.layout.dialog_wifi_credentials);
            credentialsDialog.setCurrentOwl(currentOwl);
            credentialsDialog.setWifiEntry(wifiEntry);
            credentialsDialog.show();
            // Applied after show; the dialog can still be closed through its own controls, which
            // is why the dismiss listener checks isSubmitting.
            credentialsDialog.setCancelable(false);
            credentialsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Connects with the dialog's entry rather than the argument, so a null
                    // argument uses whatever entry the dialog holds when submitted.
                    if (credentialsDialog.isSubmitting) {
                        connectToWifi(credentialsDialog.getWifiEntry());
                    }
                }
            });
        } else {
            connectToWifi(wifiEntry);
        }
    }

    /**
     * network must be non-null, since its SSID titles the progress dialog.
     */
    private void connectToWifi(WifiEntry network) {
        mixpanelTrack("WIFI:AttemptToConnect");

        isConnectingToWifi = true;
        // Indeterminate and not cancelable, so the dialog stays until a result handler, onPause or
        // the portal screen dismisses it.
        progressDialog = ProgressDialog.show(
                this, network.getSsid(),
                getResources().getString(R.string.progress_dialog_wifi_sub_connecting),
                true, false);

        // Schedule task for when wifi timer ends
        cancelWiFiTimer();
        wifiTaskTimer = new Timer();
        wifiTaskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onWiFiTimeout();
                    }
                });
            }
        }, WIFI_TIMEOUT_SECS * 1000);

        // An owl without settings support gets no request, but the timer is already armed, so the
        // attempt ends in the timeout dialog.
        if (currentOwl instanceof OwlSettingsInterface) {
            try {
                OwlSettingsInterface settingsOwl = (OwlSettingsInterface) currentOwl;
                settingsOwl.connectToWiFi(network);

            } catch (Exception e) {
                // onWiFiError shows its dialog here because isConnectingToWifi was set above.
                onWiFiError();
                Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
            }
        }
    }


    /***************************************************************************
     * Handle attribute updates
     **************************************************************************/

    @Override
    public void onAttributeUpdate(OwlAttribute attribute) {
        // The base handling always runs first; only Wi-Fi state changes are handled further here.
        super.onAttributeUpdate(attribute);
        if (attribute != OwlAttribute.WIFISTATE) {
            return;
        }

        if (null == currentOwl) {
            Log.d(TAG, "Unexpected Owl null");
            return;
        }

        // Update on UI and respond to connection state
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new network is read on the UI thread, so the state acted on is the one
                // current when the runnable runs.
                final WifiEntry newWiFiNetwork = currentOwl.getNewWiFiNetwork();
                if (null == newWiFiNetwork) return;

                switch (newWiFiNetwork.getState()) {
                    case INTERNET_AVAILABLE:
                        cancelWiFiTimer();
                        onWifiSuccess();
                        break;
                    case INTERNET_UNAVAILABLE:
                        // Reaching the network without internet restarts the wait: the old timer
                        // is cancelled and a fresh 90-second one starts.
                        cancelWiFiTimer();

                        if (null != progressDialog) {
                            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_wifi_sub_captive));
                        }

                        wifiTaskTimer = new Timer();
                        wifiTaskTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onWiFiTimeout();
                                    }
                                });
                            }
                        }, WIFI_TIMEOUT_SECS * 1000); // Allow user more time to connect
                        break;
                    // The timer keeps running here, since a connected network without an internet
                    // result can still time out.
                    case WIFI_CONNECTED:
                        mixpanelTrack("WIFI:Connected");

                        if (null != progressDialog) {
                            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_wifi_sub_internet));
                        }

                        // Remember the newly joined network as the current one
                        if (null != currentOwl.getNewWiFiNetwork()) {
                            // Recording the new network as current means a retry from the back
                            // button targets the network just joined.
                            currentOwl.setCurrentWiFiNetwork(currentOwl.getNewWiFiNetwork());
                        }
                        break;
                    case WIFI_ERROR:
                        cancelWiFiTimer();
                        onWiFiError();
                        break;
                    // Any other state is ignored and the pending timeout stays in place.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Nulling the field makes repeated calls harmless and lets connectToWifi and onStop call it
     * without checks.
     */
    private void cancelWiFiTimer() {
        if (null != wifiTaskTimer) {
            wifiTaskTimer.cancel();
            wifiTaskTimer = null;
        }
    }

    private void dismissProgressDialog() {
        // A dialog already dismissed elsewhere, for example by showCaptivePortalFragment, is left
        // in the field because it is no longer showing.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
