/*
 * Collects a new passcode twice, requires the two entries to be non-empty and equal, then after a
 * confirmation dialog sends the SHA-1 hash of the text to the current Owl through
 * OwlPasscodeSetInterface; the Erase button asks the same interface to clear the passcode with no
 * dialog. The Owl's answer arrives later through onCommandResponse, where a SET_PASSCODE_HASH
 * result picks one of three dialogs: failure, removed (the Owl's stored hash is null afterwards)
 * or set. Each of those dialogs has a Continue button that calls proceed() from the setup base
 * class, so the setup flow moves on only after the user acknowledges the outcome, even after a
 * failure.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.interfaces.OwlPasscodeSetInterface;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.util.security.Crypto;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

// Activity that lets the user set or erase the Owl's passcode.
public class PasscodeSetActivity extends BaseOwlSetupActivity {
    private static final String TAG = PasscodeSetActivity.class.getSimpleName();

    /**
     * Both fields are assigned in onCreate, and onResume and submitNewPasscode read them, so they
     * rely on onCreate having run first.
     */
    private EditText newPasscodeEditText, confirmPasscodeEditText;
    private TextView errorTextView;

    @Override
    protected OwlSetupStep getSetupStep() {
        return OwlSetupStep.NAME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_set);
        this.getActionBar().setTitle(R.string.passcode_set_title);

        // Mixpanel
        mixpanelTrack("PASSCODESET:Start");

        // Treat Confirm button
        Button submitButton = findViewById(R.id.passcode_set_confirm_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNewPasscode();
            }
        });

        // Treat Erase button
        Button eraseButton = findViewById(R.id.passcode_set_erase_button);
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                erasePasscode();
            }
        });

        // Treat edit texts
        newPasscodeEditText = findViewById(R.id.passcode_set_new_passcode_edit_text);
        // On the keyboard's "next" action focus moves to the confirm field; returning false lets
        // the keyboard's default handling run as well.
        newPasscodeEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    confirmPasscodeEditText.requestFocus();
                }
                return false;
            }
        });

        confirmPasscodeEditText = findViewById(R.id.passcode_set_confirm_passcode_edit_text);
        // Here "next" sends focus back to the new-passcode field, so the two fields form a loop
        // rather than leaving the form.
        confirmPasscodeEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    newPasscodeEditText.requestFocus();
                }
                return false;
            }
        });

        errorTextView = findViewById(R.id.passcode_set_error_body_text_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard is forced visible only when the focus request succeeded, since requestFocus
        // returns false when the view cannot take focus.
        if (newPasscodeEditText.requestFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // User clicked Confirm button
    /*
        Validates passcode text fields and then asks to set the Owl's passcode.
        If the passcodes are empty or don't match, try again.
     */
    private void submitNewPasscode() {
        // Any earlier error is hidden first, so a stale message does not stay on screen after an
        // attempt that passes.
        errorTextView.setVisibility(View.INVISIBLE);
        final String newPasscodeText = newPasscodeEditText.getText().toString();
        String confirmPasscodeText = confirmPasscodeEditText.getText().toString();
        if (newPasscodeText == null || confirmPasscodeText == null) {
            Log.e("", "Passcode text was null");
            return;
        }

        // Example: "1234" and "1234" pass; "" and "" fail because the text is empty; "1234" and
        // "1243" fail because they differ.
        boolean isValid = !newPasscodeText.isEmpty() && newPasscodeText.equals(confirmPasscodeText);

        if (!isValid) {
            // A trackable error
            if (!newPasscodeText.equals(confirmPasscodeText)) {
                mixpanelTrack("PASSCODESET:PasscodesDidNotMatch");
                errorTextView.setText(R.string.passcode_set_passcode_mismatch_error);
            }
            else {
                mixpanelTrack("PASSCODESET:EnterPasscodeToProceed");
                errorTextView.setText(R.string.passcode_set_enter_passcode_error);
            }

            // Both fields are cleared on any failure, so the user must retype both before trying
            // again.
            newPasscodeEditText.setText("");
            confirmPasscodeEditText.setText("");
            errorTextView.setVisibility(View.VISIBLE);
            newPasscodeEditText.requestFocus();
            return;
        }

        // The dialog is posted with runOnUiThread and skipped while the activity is finishing, so
        // no dialog is built for an activity that is going away.
        PasscodeSetActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // The dialog cannot be cancelled by tapping outside it, so the user must pick
                // either set or cancel.
                new AlertDialog.Builder(PasscodeSetActivity.this).setTitle(R.string.alert_dialog_confirm_set_passcode_title)
                        .setMessage(R.string.alert_dialog_confirm_set_passcode_body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_confirm_set_passcode_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Only an Owl implementing OwlPasscodeSetInterface can take a
                                // passcode; any other Owl gets a log line and nothing is sent.
                                if (currentOwl instanceof OwlPasscodeSetInterface) {
                                    // The plain text is hashed with Crypto.SHA1 before it goes to
                                    // the Owl; if hashing throws, the error is only logged,
                                    // nothing is sent and the user sees no message.
                                    try {
                                        ((OwlPasscodeSetInterface) currentOwl).setPasscodeHash(Crypto.SHA1(newPasscodeText));
                                    } catch (NoSuchAlgorithmException nsae) {
                                        Log.e(TAG, "Passcode Error: NoSuchAlgorithmException: " + nsae.getLocalizedMessage());
                                    } catch (UnsupportedEncodingException uee) {
                                        Log.e(TAG, "Passcode Error: UnsupportedEncodingException: " + uee.getLocalizedMessage());
                                    }
                                }
                                else {
                                    Log.e(TAG, "Passcode Error: Owl does not conform to OwlPasscodeSetInterface");
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; both fields keep their text, so
                            // Confirm can be tapped again.
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        });


    }

    // Treat the user tapping the erase button
    private void erasePasscode() {
        Log.d(TAG, "Erase Passcode!");
        // Unlike setting, erasing has no confirmation step, and the error text is hidden only when
        // the clear request is actually sent.
        if (currentOwl instanceof OwlPasscodeSetInterface) {
            errorTextView.setVisibility(View.INVISIBLE);
            ((OwlPasscodeSetInterface) currentOwl).clearPasscode();
        }
        else {
            Log.e(TAG, "Error: Owl does not conform to OwlPasscodeSetInterface");
        }
    }

    @Override
    public void onCommandResponse(final OwlCommand command, final boolean success) {
        // The base class handles the response first; only SET_PASSCODE_HASH is handled further
        // here, and it covers both setting and erasing.
        super.onCommandResponse(command, success);

        if (command == OwlCommand.SET_PASSCODE_HASH) {
            // The dialog is built inside runOnUiThread, so it ends up on the UI thread whichever
            // thread delivers the response.
            PasscodeSetActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    int messageID;
                    int titleID;
                    // On success, a null stored hash is read as an erase and anything else as a
                    // new passcode, so this check depends on the Owl's hash being updated before
                    // this callback runs.
                    if (!success) {
                        mixpanelTrack("PASSCODESET:ErrorCouldNotSet");
                        titleID = R.string.alert_dialog_passcode_error_title;
                        messageID = R.string.alert_dialog_passcode_error_body;
                    }
                    else if (currentOwl.getPasscodeHash() == null){
                        mixpanelTrack("PASSCODESET:UserErasedPasscode");
                        titleID = R.string.alert_dialog_passcode_removed_title;
                        messageID = R.string.alert_dialog_passcode_removed_body;
                    }
                    else {
                        mixpanelTrack("PASSCODESET:UserSetPasscode");
                        titleID = R.string.alert_dialog_passcode_success_title;
                        messageID = R.string.alert_dialog_passcode_success_body;
                    }

                    new AlertDialog.Builder(PasscodeSetActivity.this).setTitle(titleID)
                            .setCancelable(false)
                            .setMessage(messageID)
                            .setPositiveButton(R.string.dialog_continue_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // proceed() runs only after the user taps Continue, and it
                                    // runs for failure, removal and success alike.
                                    proceed();
                                }
                            }).create().show();
                }
            });
        }
    }

    // Don't show default menu option menu/overflow in ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing any options menu.
        return false;
    }
}
