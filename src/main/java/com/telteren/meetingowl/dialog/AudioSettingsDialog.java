/*
 * Dialog that shows and edits an owl's noise suppression, double-talk detection and residual-echo
 * level. setCurrentOwl must be called before the dialog is created, because onCreate reads
 * currentOwl. That call registers the listener and asks the owl to fetch its audio parameters.
 * When the owl reports AUDIO_SETTINGS, the listener fills the controls on the main thread. Submit
 * sends the values through the setAudioSettings overload that matches the owl's API and software
 * version. A disconnect, reconnect or BLE failure closes the dialog.
 */
package com.telteren.meetingowl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.Owl_11;
import com.telteren.meetingowl.models.Owl_21;
import com.telteren.meetingowl.models.interfaces.OwlAudioSettingsInterface;
import com.telteren.meetingowl.models.interfaces.OwlListener;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlBLEFailureMode;
import com.telteren.meetingowl.models.types.OwlCommand;

public class AudioSettingsDialog extends Dialog {

    private Switch noiseSwitch;
    private Switch doubleTalkSwitch;
    private TextView residualEchoValueText;
    private LinearLayout residualEchoRow;
    private Button residualEchoDownButton;
    private Button residualEchoUpButton;

    /**
     * -1 means no value has come from the owl yet. Submit then sends the owl's own value instead.
     * Before the first update, pressing up moves -1 to 0, while pressing down leaves it unchanged.
     */
    private int residualEchoVal = -1;


    private Owl currentOwl;
    /**
     * setCurrentOwl registers this listener on the owl. Every view change and dismissal it
     * triggers is posted to the main looper rather than run on the calling thread.
     */
    private OwlListener owlListener = new OwlListener() {
        @Override
        public void onAttributeUpdate(OwlAttribute attribute) {
            if (attribute == OwlAttribute.AUDIO_SETTINGS) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An owl without audio-settings support leaves the controls at their
                        // layout defaults.
                        if (!(currentOwl instanceof OwlAudioSettingsInterface)) {
                            return;
                        }
                        noiseSwitch.setChecked(((OwlAudioSettingsInterface) currentOwl).isEnableNoiseSuppression());
                        boolean isDoubleTalkDetectionEnabled = ((OwlAudioSettingsInterface) currentOwl).isEnableDoubleTalkDetection();
                        doubleTalkSwitch.setChecked(isDoubleTalkDetectionEnabled);
                        residualEchoVal = ((OwlAudioSettingsInterface) currentOwl).getResidualEchoValue();
                        residualEchoValueText.setText("" + residualEchoVal);
                        // The residual-echo row is shown only when the API is at least
                        // Owl_21.API_VERSION, the software version is above 1020400, and double
                        // talk is on. This callback never hides the row; only the double-talk
                        // switch does.
                        if (currentOwl.getAPIVersion() >= Owl_21.API_VERSION && currentOwl.getSoftwareVersionInt() > 1020400) {
                            if (isDoubleTalkDetectionEnabled) {
                                residualEchoRow.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                });
            }
        }

        @Override
        public void onCommandResponse(OwlCommand command, boolean success) {

        }

        @Override
        public void onDisconnect() {
            // Routed through finish, so the dismissal runs on the main thread whatever thread
            // reports the event.
            finish();
        }

        @Override
        public void onConnect() {

        }

        @Override
        public void onReconnectStart() {
            finish();
        }

        @Override
        public void onBLEFailure(OwlBLEFailureMode failureMode) {
            finish();
        }
    };

    public AudioSettingsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_settings);
        setTitle(R.string.dialog_audio_title);


        Button submitButton = findViewById(R.id.dialog_audio_settings_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the owl lacks audio-settings support, the click does nothing and the dialog
                // stays open.
                if (currentOwl instanceof OwlAudioSettingsInterface) {
                    // The overload is chosen by capability: newer owls also get the residual-echo
                    // level, owls at Owl_11.API_VERSION or above get double talk, and older ones
                    // get only noise suppression. The first argument is always 0.
                    if (currentOwl.getAPIVersion() >= Owl_21.API_VERSION && currentOwl.getSoftwareVersionInt() > 1020400) {
                        ((OwlAudioSettingsInterface) currentOwl).setAudioSettings(
                                0,
                                noiseSwitch.isChecked(),
                                doubleTalkSwitch.isChecked(),
                                // before the first update the owl's own value stands in for -1
                                residualEchoVal < 0 ? ((OwlAudioSettingsInterface) currentOwl).getResidualEchoValue() : residualEchoVal);
                    } else if (currentOwl.getAPIVersion() >= Owl_11.API_VERSION) {
                        ((OwlAudioSettingsInterface) currentOwl).setAudioSettings(
                                0,
                                noiseSwitch.isChecked(),
                                doubleTalkSwitch.isChecked());
                    } else{
                        ((OwlAudioSettingsInterface) currentOwl).setAudioSettings(
                                0,
                                noiseSwitch.isChecked());
                    }
                    // The dialog closes only after settings were sent, so nothing is lost by
                    // dismissing here.
                    dismiss();
                }
            }
        });

        noiseSwitch = findViewById(R.id.dialog_audio_noise_switch);
        doubleTalkSwitch = findViewById(R.id.dialog_audio_double_talk_switch);
        doubleTalkSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On owls without residual-echo support the switch only toggles itself and the row
                // stays hidden.
                if (!(currentOwl.getAPIVersion() >= Owl_21.API_VERSION && currentOwl.getSoftwareVersionInt() > 1020400)) {
                    return;
                }
                if (doubleTalkSwitch.isChecked()) {
                    residualEchoRow.setVisibility(View.VISIBLE);
                } else {
                    residualEchoRow.setVisibility(View.GONE);
                }
            }
        });
        // The double-talk switch is revealed only for API Owl_11.API_VERSION and up; otherwise it
        // keeps its layout visibility.
        if(currentOwl.getAPIVersion() >= Owl_11.API_VERSION){
            doubleTalkSwitch.setVisibility(View.VISIBLE);
        }
        residualEchoValueText = findViewById(R.id.dialog_audio_residual_value);
        residualEchoRow = findViewById(R.id.dialog_audio_residual_row);

        residualEchoDownButton = findViewById(R.id.dialog_audio_residual_down_button);
        residualEchoDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The down button stops at 0 and the up button stops at 7. For example, at 7 a
                // press on up leaves 7.
                if (residualEchoVal > 0) {
                    residualEchoVal--;
                    residualEchoValueText.setText("" + residualEchoVal);
                }
            }
        });

        residualEchoUpButton = findViewById(R.id.dialog_audio_residual_up_button);
        residualEchoUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (residualEchoVal < 7) {
                    residualEchoVal++;
                    residualEchoValueText.setText("" + residualEchoVal);
                }
            }
        });

        Button cancelButton = findViewById(R.id.dialog_audio_settings_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Posts dismiss to the main looper, so listener callbacks from any thread can close the
     * dialog.
     */
    private void finish() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    /**
     * The fetched values arrive later through onAttributeUpdate with AUDIO_SETTINGS, not as a
     * return value.
     */
    public void setCurrentOwl(Owl owl) {
        currentOwl = owl;
        currentOwl.setOwlListener(owlListener);
        if (owl instanceof OwlAudioSettingsInterface) {
            ((OwlAudioSettingsInterface) owl).fetchAudioParams();
        }
    }

}
