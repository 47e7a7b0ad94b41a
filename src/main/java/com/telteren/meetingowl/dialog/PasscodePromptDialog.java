/*
 * Modal prompt for a passcode. OK and Cancel both close the dialog, so the caller checks
 * isSubmitting after dismissal to tell them apart, then reads the text with getUserPasscode.
 * onStart sets the title and focuses the entry field with the keyboard shown.
 */
package com.telteren.meetingowl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.telteren.meetingowl.R;

public class PasscodePromptDialog extends Dialog {

    private static final String TAG = "PasscodePromptDialog";

    private EditText passcodeInputText;
    private Button submitButton;
    private Button cancelButton;

    /**
     * Set to true only by the OK button; cancel and back leave it false.
     */
    public boolean isSubmitting = false;

    /**
     * Works only after onCreate, which is where passcodeInputText is assigned.
     */
    public String getUserPasscode() {
        return passcodeInputText.getText().toString();
    }

    public PasscodePromptDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_passcode_prompt);

        passcodeInputText = findViewById(R.id.dialog_passcode_entry);

        submitButton = findViewById(R.id.dialog_passcode_ok_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        cancelButton = findViewById(R.id.dialog_passcode_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        setTitle(R.string.dialog_passcode_title_label);

        // The keyboard is forced visible only when the field actually took focus.
        if (passcodeInputText.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    private void submit() {
        isSubmitting = true;
        dismiss();
    }
}
