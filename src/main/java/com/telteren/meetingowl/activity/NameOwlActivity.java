/*
 * Setup step NAME: the user types a device name, and submit() trims it and sends it when it has at
 * least three characters. The reply arrives in onCommandResponse as SET_NAME. On success the step
 * is marked complete and proceed() runs once the user confirms the dialog; on failure an error
 * dialog shows and the screen stays, so the user can retry.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.interfaces.OwlSettingsInterface;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.util.AndroidHelpers;

public class NameOwlActivity extends BaseOwlSetupActivity {

    private static final String TAG = "NameOwlActivity";

    /**
     * This caps typed input through the LengthFilter. Leading and trailing spaces count toward the
     * 20 here but are trimmed before the minimum check.
     */
    private static final int MAX_CHAR_LENGTH = 20;
    private EditText inputText;

    @Override
    protected OwlSetupStep getSetupStep() {
        return OwlSetupStep.NAME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_owl);
        getActionBar().setTitle(R.string.setup_name_title);
        mixpanelTrack("NAME:Start");

        Button nextButton = findViewById(R.id.name_owl_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        inputText = findViewById(R.id.name_owl_input_text);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Next action submits. Returning false still lets the system run its
                // default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submit();
                }
                return false;
            }
        });
        inputText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_CHAR_LENGTH)});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard is shown only when the field actually takes focus.
        if (inputText.requestFocus()) {
            AndroidHelpers.showKeyboard(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AndroidHelpers.hideKeyboard(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this step.
        return false;
    }

    private void submit() {
        // As a trace, "  ab " trims to "ab", whose length 2 is under 3, so the error dialog shows
        // and nothing is sent.
        String name = inputText.getText().toString().trim();
        if (name.length() < 3) {
            (new AlertDialog.Builder(this))
                    .setTitle(R.string.alert_dialog_title_error)
                    .setCancelable(false)
                    .setMessage(R.string.alert_dialog_name_too_short)
                    .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
            return;
        }
        // For a device without settings support nothing is sent, so no SET_NAME response follows
        // and no dialog appears.
        if (currentOwl instanceof OwlSettingsInterface) {
            ((OwlSettingsInterface) currentOwl).sendName(name);
        }
    }


    @Override
    public void onCommandResponse(OwlCommand command, final boolean success) {
        // The superclass handles the response first; this method then adds only the SET_NAME
        // dialogs.
        super.onCommandResponse(command, success);

        if (command == OwlCommand.SET_NAME) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the dialog if the activity is finishing by the time the UI thread runs
                    // this.
                    if (isFinishing()) {
                        return;
                    }
                    if (success) {
                        // The step is marked complete before the dialog, while proceed() waits for
                        // the user's OK.
                        setStepComplete();
                        (new AlertDialog.Builder(NameOwlActivity.this))
                                .setTitle(R.string.alert_dialog_title_success)
                                .setCancelable(false)
                                .setMessage(R.string.alert_dialog_name_success)
                                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        proceed();
                                    }
                                })
                                .create().show();
                    } else {
                        (new AlertDialog.Builder(NameOwlActivity.this))
                                .setTitle(R.string.alert_dialog_title_error)
                                .setCancelable(false)
                                .setMessage(R.string.alert_dialog_name_error)
                                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    }
                }
            });
        }
    }
}
