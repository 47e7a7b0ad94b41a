/*
 * Runs the home screen for the current owl. On creation it asks the owl for its passcode, then its
 * feature flags, then, if the launching intent asks, an eye flash, spacing these requests by
 * delays that add up in delayForFeatureRequests. A card click first waits out whatever part of
 * that delay remains, showing a spinner with input blocked. It then prompts for the passcode
 * before camera controls or Pro Connect, or opens About for the owl or its pair. onResume re-reads
 * the owl, lays out the pair views, registers the feature-flag listener and fetches Wi-Fi state,
 * which can raise a no-internet alert.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.Owl_12;
import com.telteren.meetingowl.models.Owl_21;
import com.telteren.meetingowl.models.WifiEntry;
import com.telteren.meetingowl.models.interfaces.CompletionHandlerInterface;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlFeatureFlagInterface;
import com.telteren.meetingowl.models.interfaces.OwlFeatureFlagListener;
import com.telteren.meetingowl.models.interfaces.OwlNetInterface;
import com.telteren.meetingowl.models.interfaces.OwlPasscodeSetInterface;
import com.telteren.meetingowl.models.interfaces.OwlSettingsInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlFeatureFlag;
import com.telteren.meetingowl.util.AndroidHelpers;

import java.util.List;

public class OwlHomeActivity extends BaseOwlActivity {

    private static final String TAG = "OwlHomeActivity";
    /**
     * Boolean intent extra key; when true and the owl's API version equals Owl_12's or Owl_21's,
     * onCreate schedules flashOwlEyes after the other startup requests.
     */
    public static final String SHOULD_FLASH_EYES = "com.telteren.meetingowl.SHOULD_FLASH_EYES";

    /**
     * Milliseconds of staggering for startup requests: it starts at 0, gains 2000 when a passcode
     * request went out, and gains 1250 more for the eye flash when feature flags were requested.
     * calculateUiDelay reads the final total.
     */
    int delayForFeatureRequests = 0;
    /**
     * Wall-clock time set in onCreate; calculateUiDelay measures elapsed time from it.
     */
    long onCreateTime;

    /**
     * True from just before a card's passcode prompt until its completion runs; showWiFiAlert does
     * nothing while it is set, and onResume clears it.
     */
    boolean isShowingPasscodeDialog = false;
    /**
     * showWiFiAlert sets it, and onResume clears it, so the alert shows at most once per resume.
     */
    boolean hasAlreadyShownWiFiAlertOnce = false;

    /**
     * Each card has its own spinner, shown only while a click waits for the startup requests to
     * finish.
     */
    private ProgressBar cameraControlsSpinner;
    private ProgressBar proConnectSpinner;
    private ProgressBar aboutSpinner;
    private ProgressBar aboutPairSpinner;

    private View proConnectCard;
    private View aboutPairCard;
    private View pairToolbar;
    private TextView pairToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        mixpanelTrack("HOME:Start");

        // When the base activity left currentOwl unset, it falls back to the application's current
        // owl or pair.
        if (currentOwl == null) {
            mixpanelTrack("DEBUG:HOME:Warning>currentOwlWasNull");
            currentOwl = ((OwlApp) getApplication()).getCurrentOwlOrPair();

            if (currentOwl == null) {
                mixpanelTrack("DEBUG:HOME:Warning>currentOwlWasNullAgain");
                if (currentOwl instanceof OwlBLEInterface) {
                    OwlBLEInterface owlBleInterface = (OwlBLEInterface) currentOwl;
                    owlBleInterface.disconnect();
                }
                // Returning here skips every view lookup and click listener below, so the screen
                // stays without handlers.
                return;
            }
        }

        if (currentOwl.getOwlPair() != null) {
            Log.d(TAG , "owlPair!!!" + currentOwl.getOwlPair().getSerial());
        }

        // These flags record which requests were sent so the later request can add its own delay
        // on top.
        boolean didRequestPasscode = false;
        boolean didRequestFeatureFlags = false;

        onCreateTime = System.currentTimeMillis();

        if (currentOwl instanceof OwlPasscodeSetInterface) {
            Log.d(TAG , "requesting owl passcode!!!");
            OwlPasscodeSetInterface owlPasscodeSetInterface = (OwlPasscodeSetInterface) currentOwl;
            owlPasscodeSetInterface.requestPasscode();
            didRequestPasscode = true;

        } else {
            Log.d(TAG , "could not request owl passcode!!!");
        }

        if (currentOwl instanceof OwlFeatureFlagInterface) {
            // The feature-flag request is held back 2000 ms behind the passcode request; without a
            // passcode request it is posted with no delay.
            if (didRequestPasscode) {
                delayForFeatureRequests += 2000;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "requesting owl feature flags!!!");
                    OwlFeatureFlagInterface owlFeatureFlagInterface = (OwlFeatureFlagInterface) currentOwl;
                    owlFeatureFlagInterface.requestFeatureFlags();
                }
            }, delayForFeatureRequests);
            didRequestFeatureFlags = true;
        }

        if(getIntent().getBooleanExtra(OwlHomeActivity.SHOULD_FLASH_EYES, false)) {
            // With the passcode and feature flags both requested, the flash runs at 2000 + 1250 =
            // 3250 ms after creation.
            if (currentOwl.getAPIVersion() == Owl_12.API_VERSION || currentOwl.getAPIVersion() == Owl_21.API_VERSION) {
                if (didRequestFeatureFlags) {
                    delayForFeatureRequests += 1250;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentOwl instanceof OwlSettingsInterface) {
                            OwlSettingsInterface owlSettingsInterface = (OwlSettingsInterface) currentOwl;
                            owlSettingsInterface.flashOwlEyes();
                        }
                    }
                }, delayForFeatureRequests);
            }
        }

        cameraControlsSpinner = findViewById(R.id.item_cameracontrols_spinner);
        // Each card click follows the same pattern: compute the remaining startup delay, block
        // input and show the spinner only if it is positive, then run the action after that delay,
        // unblocking input first.
        findViewById(R.id.item_cameracontrols_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delayMs = calculateUiDelay();
                if(delayMs > 0) {
                    cameraControlsSpinner.setVisibility(View.VISIBLE);
                    AndroidHelpers.disableUserInteraction(OwlHomeActivity.this);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AndroidHelpers.enableUserInteraction(OwlHomeActivity.this);
                        cameraControlsSpinner.setVisibility(View.INVISIBLE);
                        // Set before prompting so a Wi-Fi alert that fires while the passcode
                        // dialog is up is suppressed.
                        isShowingPasscodeDialog = true;
                        promptUserForPasscode(new CompletionHandlerInterface() {
                            @Override
                            public void completion(boolean passed) {
                                isShowingPasscodeDialog = false;
                                if(passed) {
                                    gotoCameraControls();
                                }
                            }
                        });
                    }
                }, delayMs);
            }
        });

        proConnectSpinner = findViewById(R.id.item_proconnect_spinner);
        proConnectCard = findViewById(R.id.item_proconnect_container);
        // The card is first shown only when the owl has a pair; onResume and featureFlagListener
        // can also show it once the PRO_CONNECT flag is enabled.
        if(proConnectCard != null && currentOwl.getOwlPair() != null) {
            proConnectCard.setVisibility(View.VISIBLE);
        }

        proConnectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delayMs = calculateUiDelay();
                if(delayMs > 0) {
                    proConnectSpinner.setVisibility(View.VISIBLE);
                    AndroidHelpers.disableUserInteraction(OwlHomeActivity.this);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AndroidHelpers.enableUserInteraction(OwlHomeActivity.this);
                        proConnectSpinner.setVisibility(View.INVISIBLE);
                        isShowingPasscodeDialog = true;
                        promptUserForPasscode(new CompletionHandlerInterface() {
                            @Override
                            public void completion(boolean passed) {
                                isShowingPasscodeDialog = false;
                                if(passed) {
                                    gotoProConnect();
                                }
                            }
                        });
                    }
                }, delayMs);
            }
        });

        aboutSpinner = findViewById(R.id.item_about_spinner);
        findViewById(R.id.item_about_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delayMs = calculateUiDelay();
                if(delayMs > 0) {
                    aboutSpinner.setVisibility(View.VISIBLE);
                    AndroidHelpers.disableUserInteraction(OwlHomeActivity.this);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AndroidHelpers.enableUserInteraction(OwlHomeActivity.this);
                        aboutSpinner.setVisibility(View.INVISIBLE);
                        OwlApp app = (OwlApp) getApplication();
                        // The app-wide flag is the only difference between this card and the
                        // About-pair card, which sets it to true before opening the same screen.
                        app.setUsePairInstead(false);
                        gotoAbout();
                    }
                }, delayMs);
            }
        });

        aboutPairSpinner = findViewById(R.id.item_about_pair_spinner);
        aboutPairCard = findViewById(R.id.item_about_pair_container);
        aboutPairCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delayMs = calculateUiDelay();
                if(delayMs > 0) {
                    aboutPairSpinner.setVisibility(View.VISIBLE);
                    AndroidHelpers.disableUserInteraction(OwlHomeActivity.this);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AndroidHelpers.enableUserInteraction(OwlHomeActivity.this);
                        aboutPairSpinner.setVisibility(View.INVISIBLE);
                        OwlApp app = (OwlApp) getApplication();
                        app.setUsePairInstead(true);
                        gotoAbout();
                    }
                }, delayMs);
            }
        });

    }

    /**
     * Returns how many milliseconds remain until the last delayed startup request has fired, or 0
     * once that time has passed. Example: with delayForFeatureRequests at 3250 and a click 1000 ms
     * after onCreate, it returns 2250; a click at 4000 ms returns 0.
     */
    private long calculateUiDelay() {
        long currentTime = System.currentTimeMillis();
        long timeSinceOnCreate = currentTime - onCreateTime;
        Log.d(TAG, "timeSinceOnCreate: " + timeSinceOnCreate);
        long uiDelayMs = 0;
        if(timeSinceOnCreate < delayForFeatureRequests) {
            uiDelayMs = delayForFeatureRequests - timeSinceOnCreate;
        }
        Log.d(TAG, "uiDelayMs: " + uiDelayMs);
        return uiDelayMs;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help_link, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_nearby_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.menu_about_disconnect:
                if (currentOwl instanceof OwlBLEInterface) {
                    OwlBLEInterface owlInterface = (OwlBLEInterface) currentOwl;
                    owlInterface.disconnect();
                }
                break;
            case R.id.menu_about_reconnect:
                // This case has no break and falls through into default, which only breaks.
                if(currentOwl != null) {
                    currentOwl.forceReconnect();
                }
            default:
                break;
        }

        // The superclass handler runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Restores input that a pending card click may have blocked.
        AndroidHelpers.enableUserInteraction(this);
    }

    private void gotoCameraControls() {
        Intent intent = new Intent(this, CameraControlsActivity.class);
        startActivity(intent);
    }

    private void gotoProConnect() {
        Intent intent = new Intent(this, ProConnectActivity.class);
        startActivity(intent);
    }

    private void gotoAbout() {
        Intent intent = new Intent(this, AboutOwlActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here lets the no-internet alert show again once after each resume.
        hasAlreadyShownWiFiAlertOnce = false;

        // The connected GATT devices are only logged; nothing here depends on them.
        BluetoothManager bluetoothManager = (BluetoothManager)getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedGattDevices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);

        for(BluetoothDevice device : connectedGattDevices) {
            if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                Log.d(TAG, "Connected to: " + device.toString());
            }
        }

        OwlApp app = (OwlApp) getApplication();
        Log.d(TAG, "OWLHOME getUsePairInstead: " + app.getUsePairInstead());

        // Input and the passcode flag are reset because a click's spinner or prompt may still have
        // been in effect when another screen opened.
        AndroidHelpers.enableUserInteraction(this);
        isShowingPasscodeDialog = false;
        // The listener is registered on every resume so flag updates that arrive later can still
        // show the Pro Connect card.
        if (currentOwl instanceof OwlFeatureFlagInterface) {
            OwlFeatureFlagInterface owlFeatureFlagInterface = (OwlFeatureFlagInterface) currentOwl;
            owlFeatureFlagInterface.setFeatureFlagListener(featureFlagListener);
        }

        if (currentOwl != null) {
            OwlApp owlApp = (OwlApp) getApplication();
            // The flag is reset to false before the current owl is read again from the
            // application, undoing what the About-pair card set.
            owlApp.setUsePairInstead(false);

            currentOwl = ((OwlApp) getApplication()).getCurrentOwlOrPair();
            getActionBar().setTitle(currentOwl.getName());

            pairToolbarTitle = findViewById(R.id.about_owl_pair_toolbar_title_text);
            pairToolbar = findViewById(R.id.about_owl_pair_toolbar);

            // The pair toolbar and About-pair card are shown only when a pair exists and are
            // hidden otherwise.
            if (currentOwl.getOwlPair() != null) {
                pairToolbarTitle.setText(currentOwl.getOwlPair().getName());
                pairToolbar.setVisibility(View.VISIBLE);
                aboutPairCard.setVisibility(View.VISIBLE);
            } else {
                pairToolbar.setVisibility(View.GONE);
                aboutPairCard.setVisibility(View.GONE);
            }
        }

        // The Pro Connect card is shown if the flag is already enabled; this code never hides it
        // again.
        if (currentOwl instanceof OwlFeatureFlagInterface
                && currentOwl instanceof OwlNetInterface) {
            OwlFeatureFlagInterface owlFeatureFlagInterface = (OwlFeatureFlagInterface) currentOwl;
            if (owlFeatureFlagInterface.isFeatureFlagEnabled(OwlFeatureFlag.PRO_CONNECT)) {
                proConnectCard.setVisibility(View.VISIBLE);
            }
        }

        if (currentOwl instanceof OwlBLEInterface) {
            OwlBLEInterface owlBleInterface = (OwlBLEInterface) currentOwl;

            // The resulting WIFISTATE update is handled in onAttributeUpdate, which may schedule
            // the no-internet alert.
            owlBleInterface.fetchAttribute(OwlAttribute.WIFISTATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onAttributeUpdate(final OwlAttribute attribute) {
        super.onAttributeUpdate(attribute);
        // The work runs on the UI thread, so the Handler created below is tied to the main looper
        // and the alert is built there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (attribute == OwlAttribute.WIFISTATE) {
                    WifiEntry network = currentOwl.getCurrentWiFiNetwork();

                    if (network == null) {
                        return;
                    }

                    // Only INTERNET_UNAVAILABLE and WIFI_ERROR schedule the alert, 5000 ms later;
                    // other states are ignored, and showWiFiAlert checks its guards again when it
                    // fires.
                    switch (network.getState()) {
                        case INTERNET_UNAVAILABLE:
                        case WIFI_ERROR:
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showWiFiAlert();
                                }
                            }, 5000);
                            break;
                    }
                }
            }
        });
    }

    /**
     * The checks run in order: a finishing activity, an open passcode dialog, or an alert already
     * shown since the last resume each stop the alert.
     */
    private void showWiFiAlert() {
        if(isFinishing()) return;

        if(isShowingPasscodeDialog) {
            Log.d(TAG, "Won't show WiFi alert because passcode dialog should be up");
            return;
        }

        if(hasAlreadyShownWiFiAlertOnce) {
            Log.d(TAG, "Won't show WiFi alert because it has already been shown once");
            return;
        }
        // Set before the dialog is built, so any further WIFISTATE updates until the next resume
        // are ignored.
        hasAlreadyShownWiFiAlertOnce = true;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prompt_dialog_home_no_internet_title)
                .setCancelable(false)
                .setMessage(R.string.prompt_dialog_home_no_internet_body)
                .setPositiveButton(R.string.dialog_fix_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opening Wi-Fi setup from the alert needs the passcode, just like the
                        // protected cards.
                        promptUserForPasscode(new CompletionHandlerInterface() {
                            @Override
                            public void completion(boolean passed) {
                                if(passed) {
                                    Intent intent = new Intent(OwlHomeActivity.this, WifiSetupActivity.class);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Shows the Pro Connect card when flags update and PRO_CONNECT is enabled for an owl that is
     * also an OwlNetInterface; the visibility change is posted to the UI thread, and the card is
     * never hidden here.
     */
    private OwlFeatureFlagListener featureFlagListener = new OwlFeatureFlagListener() {
        @Override
        public void onFeatureFlagUpdate() {
            if (currentOwl instanceof OwlFeatureFlagInterface
                && currentOwl instanceof OwlNetInterface) {
                OwlFeatureFlagInterface owlFeatureFlagInterface= (OwlFeatureFlagInterface) currentOwl;
                if (owlFeatureFlagInterface.isFeatureFlagEnabled(OwlFeatureFlag.PRO_CONNECT)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            proConnectCard.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

}
