/*
 * Collects Wi-Fi credentials in one of two modes chosen in onStart. With no WifiEntry set, it asks
 * for SSID, auth type and password, and creates an empty entry to fill. With an entry given
 * through setWifiEntry, only the password field shows and the SSID becomes the title. The spinner
 * writes the chosen auth type into the entry, and submit copies the text fields into it. The
 * caller reads getWifiEntry and isSubmitting after the dialog closes. setWifiEntry must be called
 * before onStart to choose the mode.
 */
package com.telteren.meetingowl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.WifiEntry;

public class WifiCredentialsDialog extends Dialog {

    private static final String TAG = "WifiCredentialsDialog";

    /**
     * Null selects new-network mode; after onStart it is never null.
     */
    private WifiEntry wifiEntry = null;

    private ScrollView scrollView;
    private View ssidContainer;
    private EditText ssidInputText;
    private View passwordContainer;
    private EditText passwordInputText;
    private View wifiAuthTypeContainer;
    private Spinner wifiAuthTypeSpinner;
    private Button submitButton;
    private Button cancelButton;

    private Owl currentOwl;
    public boolean isSubmitting = false;

    public WifiCredentialsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_credentials);

        scrollView = findViewById(R.id.dialog_wifi_scrollview);

        ssidContainer = findViewById(R.id.dialog_wifi_ssid_container);
        ssidInputText = findViewById(R.id.dialog_wifi_ssid_entry);

        passwordContainer = findViewById(R.id.dialog_wifi_pass_container);
        passwordInputText = findViewById(R.id.dialog_wifi_pass_entry);

        wifiAuthTypeContainer = findViewById(R.id.dialog_wifi_auth_container);
        wifiAuthTypeSpinner = findViewById(R.id.dialog_wifi_auth_spinner);
        wifiAuthTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The first spinner entry hides the password field; any later entry shows it.
                if (position > 0) {
                    passwordContainer.setVisibility(View.VISIBLE);
                } else {
                    passwordContainer.setVisibility(View.GONE);
                }

                // The spinner label is mapped to an auth type. A null result leaves the entry's
                // previous auth type unchanged.
                WifiEntry.WiFiAuthType authType = WifiEntry.WiFiAuthType.from((String) wifiAuthTypeSpinner.getItemAtPosition(position));
                if (authType != null) {
                    wifiEntry.setAuthType(authType);
                }
                // The scroll is posted so it runs after the visibility change has been laid out,
                // bringing the password field into view once an SSID is typed.
                if (authType != WifiEntry.WiFiAuthType.NONE && !ssidInputText.getText().toString().equals("")) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        submitButton = findViewById(R.id.dialog_wifi_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        cancelButton = findViewById(R.id.dialog_wifi_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiCredentialsDialog.this.cancel();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (wifiEntry == null) {
            ssidContainer.setVisibility(View.VISIBLE);
            wifiAuthTypeContainer.setVisibility(View.VISIBLE);
            setTitle(R.string.dialog_wifi_title_label);
            if (wifiEntry == null) {
                // Starts with an empty SSID and password, so submit later takes the SSID from the
                // text field.
                wifiEntry = new WifiEntry("", "", 0);
            }

            if (ssidInputText.requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } else {
            // Known network: SSID and auth type are hidden, and the password field shows
            // regardless of the entry's auth type.
            ssidContainer.setVisibility(View.GONE);
            wifiAuthTypeContainer.setVisibility(View.GONE);
            passwordContainer.setVisibility(View.VISIBLE);
            setTitle(wifiEntry.getSsid());

            if (passwordInputText.requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

    }

    private void submit() {
        // The text field's SSID is used only when the entry has none, so a preset entry keeps its
        // own SSID.
        if (wifiEntry.getSsid() == null || wifiEntry.getSsid().equals("")) {
            wifiEntry.setSSID(ssidInputText.getText().toString());
        }
        // The password is always overwritten, even with an empty string.
        wifiEntry.setPassword(passwordInputText.getText().toString());
        Log.d(TAG, "New SSID: " + wifiEntry.getSsid() + " - " + wifiEntry.getAuthType());
        enableForm(false);
        // Set before dismiss, so a dismiss listener can tell submit from cancel.
        isSubmitting = true;
        this.dismiss();
    }

    /**
     * Public so the caller can re-enable the form; the cancel button is never disabled.
     */
    public void enableForm(boolean enable) {
        submitButton.setEnabled(enable);
        ssidInputText.setEnabled(enable);
        passwordInputText.setEnabled(enable);
        wifiAuthTypeSpinner.setEnabled(enable);
    }

    public WifiEntry getWifiEntry() {
        return wifiEntry;
    }

    public void setWifiEntry(WifiEntry wifiEntry) {
        this.wifiEntry = wifiEntry;
    }

    public void setCurrentOwl(Owl currentOwl) {
        this.currentOwl = currentOwl;
    }
}
