/*
 * Base activity for screens tied to the app's current Owl. It loads the current device, or its
 * pair, from the application on create and again on resume, and registers itself as that device's
 * listener. On a disconnect it sends the user back to the nearby list. Analytics events go through
 * mixpanelTrack, which attaches device version and MAC properties; the client is flushed on
 * destroy and on disconnect. promptUserForPasscode decides whether a passcode is needed, then
 * either asks the device and rechecks after a delay or shows an entry dialog, and reports the
 * outcome through the completion handler.
 */
package com.telteren.meetingowl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.dialog.PasscodePromptDialog;
import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.interfaces.CompletionHandlerInterface;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlListener;
import com.telteren.meetingowl.models.interfaces.OwlPasscodeSetInterface;
import com.telteren.meetingowl.models.interfaces.PasscodePromptInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlBLEFailureMode;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.util.AndroidHelpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most listener callbacks are empty here for subclasses to override; onDisconnect and
 * onReconnectStart have default behavior.
 */
public class BaseOwlActivity extends Activity implements OwlListener, PasscodePromptInterface {
    private static final String TAG = BaseOwlActivity.class.getSimpleName();

    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Refreshed from the application in onCreate and onResume, and replaced by the non-pair lookup
     * in backToNearbyActivity.
     */
    protected Owl currentOwl;
    public MixpanelAPI mixpanel;

    private PasscodePromptDialog passcodePromptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentOwl = ((OwlApp) getApplication()).getCurrentOwlOrPair();

        // A client already assigned to this public field is kept rather than replaced.
        if (mixpanel == null) {
            mixpanel = MixpanelAPI.getInstance(this.getApplicationContext(), MIXPANEL_TOKEN);
        }
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setBackgroundDrawable(getDrawable(R.drawable.actionbar_layer_list));
    }

    @Override
    protected void onDestroy() {
        if (mixpanel != null)
            mixpanel.flush();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume and re-register this activity as the listener, so callbacks
        // reach the screen now in front.
        currentOwl = ((OwlApp) getApplication()).getCurrentOwlOrPair();
        if (currentOwl != null)
            currentOwl.setOwlListener(this);

        // Handles a connection that was already lost before this listener was attached, by
        // returning to the nearby list.
        if(currentOwl != null && !currentOwl.isConnected()){
            onDisconnect();
        }
    }

    public void mixpanelTrack(String event) {
        if (mixpanel == null) {
            Log.d(TAG, "mixpanel was null so cannot track event");
            return;
        }
        // Properties are added only when known: a version of 0 counts as unknown and null strings
        // are skipped. For example, version 3 gives hardware_version "V3".
        JSONObject properties = new JSONObject();
        try {
            if (currentOwl != null) {
                if (currentOwl.getOWLVersion() != 0) {
                    properties.put("hardware_version", "V" + currentOwl.getOWLVersion());
                }

                if (currentOwl.getSoftwareVersion() != null) {
                    properties.put("software_version", currentOwl.getSoftwareVersion());
                }

                if (currentOwl.getWifiMACAddress() != null)
                    properties.put("wifi_mac", currentOwl.getWifiMACAddress());
            }

        } catch (JSONException e) {
            // A JSON error still sends the event, carrying whatever properties were added before
            // it.
            Log.e(TAG, "Exception adding property to mixpanelTrack.");
            e.printStackTrace();
        }
        mixpanel.track(event, properties);

    }

    protected void backToNearbyActivity() {
        // Does nothing once the activity is finishing, so repeated disconnect callbacks do not
        // launch the nearby list again.
        if (isFinishing())
            return;

        // Uses the single current device rather than the pair lookup, so any pair is reached
        // through getOwlPair.
        currentOwl = ((OwlApp) getApplication()).getOnlyCurrentOwl();
        if (currentOwl instanceof OwlBLEInterface) {
            if (currentOwl.getOwlPair() != null) {
                // Disconnect the paired owl first, then this one after a short delay
                ((OwlBLEInterface) currentOwl.getOwlPair()).disconnect();
                // The delayed disconnect reads currentOwl when it runs one second later, not when
                // it is posted.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((OwlBLEInterface) currentOwl).disconnect();
                    }
                }, 1000);
            } else
                ((OwlBLEInterface) currentOwl).disconnect();

        }

        Intent intent = new Intent(this, NearbyListActivity.class);
        // CLEAR_TOP removes the activities stacked above an existing NearbyListActivity instead of
        // adding another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onDisconnect() {
        if (isFinishing())
            return;

        // The flush runs before the new event is tracked, so the disconnect event waits for a
        // later flush.
        mixpanel.flush();
        mixpanelTrack("DisconnectedFromOwl");
        AndroidHelpers.hideKeyboard(this);
        backToNearbyActivity();
    }

    @Override
    public void onCommandResponse(OwlCommand cmd, boolean success) {
    }

    @Override
    public void onAttributeUpdate(OwlAttribute attribute) {

    }

    @Override
    public void onBLEFailure(OwlBLEFailureMode mode) {
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onReconnectStart() {
        // The toast is posted to the UI thread because this callback is not assumed to arrive
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseOwlActivity.this, R.string.toast_sync, Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void promptUserForPasscode(final CompletionHandlerInterface completionHandler) {

        // Devices without passcode support, and devices that are already unlocked, succeed at once
        // without a prompt.
        if (!(currentOwl instanceof OwlPasscodeSetInterface)) {
            Log.d(TAG, "Passcode not required because OwlPasscodeSetInterface is not supported");
            completionHandler.completion(true);
            return;

        }

        if(currentOwl.isPasscodeUnlocked()) {
            Log.d(TAG, "Passcode not required");
            completionHandler.completion(true);
            return;
        }
        // With no stored hash, the device is asked for its passcode. After one second the request
        // succeeds if the device is now unlocked; otherwise a non-cancelable alert appears, and
        // its OK button reports failure.
        if (currentOwl.getPasscodeHash() == null) {
            Log.d(TAG, "passcode null, requesting again!!!");
            if(currentOwl instanceof OwlPasscodeSetInterface)
                ((OwlPasscodeSetInterface) currentOwl).requestPasscode();
            else
                Log.d(TAG, "passcode null and could not request owl passcode!!!");
            // Posted to the main looper so the alert is built there whichever thread called this
            // method.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(currentOwl.isPasscodeUnlocked())
                    {
                        completionHandler.completion(true);
                    } else {
                        new AlertDialog.Builder(BaseOwlActivity.this).setTitle(R.string.alert_dialog_passcode_failed_title).setCancelable(false).setMessage(R.string.alert_dialog_passcode_failed).setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                completionHandler.completion(false);
                            }
                        }).create().show();

                    }
                }
            }, 1000);
        } else {
            // The dialog is constructed on the calling thread but configured and shown on the UI
            // thread.
            passcodePromptDialog = new PasscodePromptDialog(BaseOwlActivity.this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    passcodePromptDialog.setContentView(R.layout.dialog_passcode_prompt);
                    passcodePromptDialog.setCancelable(false);
                    passcodePromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Only a submitted dialog reports a result. Any other dismissal leaves
                            // the completion handler uncalled.
                            if (passcodePromptDialog.isSubmitting) {
                                String passcode = passcodePromptDialog.getUserPasscode();
                                if (passcode == null) {
                                    Log.e(TAG, "Error: Passcode was null");
                                    completionHandler.completion(false);
                                } else if (((OwlPasscodeSetInterface) currentOwl).unlockWithPasscode(passcode)){

                                    completionHandler.completion(true);
                                } else {
                                    // For a wrong passcode, failure is reported right away,
                                    // without waiting for the user to close the alert.
                                    new AlertDialog.Builder(BaseOwlActivity.this).setTitle(R.string.alert_dialog_passcode_incorrect_title).setCancelable(false).setMessage(R.string.alert_dialog_passcode_incorrect_body).setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create().show();
                                    completionHandler.completion(false);
                                }
                            }
                        }
                    });


                    passcodePromptDialog.show();

                }
            });
        }
    }
}
