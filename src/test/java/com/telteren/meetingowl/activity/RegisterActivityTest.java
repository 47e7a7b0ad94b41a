/*
 * Covers owl registration: the country choice, the data-sharing step, form validation, what the
 * registration server stores, what is written back to the owl, skipping for an owl already
 * registered, and retry after a server error. register connects the first nearby owl and opens
 * RegisterActivity. shown idles the main looper, then returns the fragment in R.id.container, so
 * each check sees the screen after pending fragment transactions. The server field from
 * NearbyTestCase is looked up by serial to read the stored registration.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.RegisterDoneFragment;
import com.telteren.meetingowl.fragment.RegisterFormFragment;
import com.telteren.meetingowl.fragment.SetupCountryFragment;
import com.telteren.meetingowl.fragment.SetupPrivacyComplianceFragment;

import org.json.JSONObject;
import org.junit.Test;

import standin.OwlDevice;

public class RegisterActivityTest extends NearbyTestCase {

    /** Connects the owl and opens registration as the setup flow does. */
    private RegisterActivity register(OwlDevice owl) {
        Phone.tapFirstOwl(nearby, owl);
        return (RegisterActivity) Phone.open(new android.content.Intent(nearby, RegisterActivity.class)).get();
    }

    private static Fragment shown(RegisterActivity activity) {
        // Idling first commits pending fragment transactions, otherwise findFragmentById could
        // return the previous step.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static void waitForFragment(RegisterActivity activity, Class<?> type) {
        // The fragment's simple class name serves as the wait's description.
        Phone.waitFor(type.getSimpleName(), () -> type.isInstance(shown(activity)));
    }

    private static void fillForm(RegisterActivity activity, String email) {
        // Name and company are fixed; only the email varies between calls, so it decides whether
        // the form passes validation.
        View form = shown(activity).getView();
        ((EditText) form.findViewById(R.id.registration_name_input_text)).setText("Ada");
        ((EditText) form.findViewById(R.id.registration_company_input_text)).setText("Engines Ltd");
        ((EditText) form.findViewById(R.id.registration_email_input_text)).setText(email);
        form.findViewById(R.id.register_button).performClick();
    }

    @Test
    public void newVersionTwoOwlRegistersThroughCountryPrivacyAndForm() throws Exception {
        // An API-24 owl with no setup progress starts at the country step. The API-12 owl in the
        // next test goes straight to the form.
        OwlDevice owl = new OwlDevice(24, "1a2b3c4d");
        RegisterActivity activity = register(owl);
        waitForFragment(activity, SetupCountryFragment.class);

        // Pick Germany from the country list.
        shown(activity).getView().findViewById(R.id.current_country_text).performClick();
        Phone.waitFor("the country list", () -> shown(activity).getView().findViewById(R.id.country_list) != null);
        RecyclerView countries = shown(activity).getView().findViewById(R.id.country_list);
        // Only the row whose text is Germany gets clicked. If that row is not among the bound
        // rows, nothing is clicked and the Germany assertion below fails.
        for (RecyclerView.ViewHolder row : Phone.rows(countries)) {
            TextView name = row.itemView.findViewById(R.id.country_name);
            if (name != null && name.getText().toString().equals("Germany")) {
                name.performClick();
                break;
            }
        }
        waitForFragment(activity, SetupCountryFragment.class);
        assertEquals("Germany", ((TextView) shown(activity).getView().findViewById(R.id.current_country_text)).getText().toString());
        shown(activity).getView().findViewById(R.id.continue_button).performClick();

        // Germany requires the data-sharing step.
        waitForFragment(activity, SetupPrivacyComplianceFragment.class);
        shown(activity).getView().findViewById(R.id.data_sharing_share_button).performClick();
        waitForFragment(activity, RegisterFormFragment.class);
        // For Germany the email opt checkbox is shown, unlike the US case below where it is GONE.
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.registration_email_opt_checkbox).getVisibility());

        fillForm(activity, "not-an-email");
        assertEquals(Phone.text(R.string.alert_dialog_register_email_field_error), Phone.alertMessage());
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        // An email that fails validation only raises the alert, so the server holds nothing for
        // this serial.
        assertNull(server.registration("1a2b3c4d"));

        fillForm(activity, "ada@example.com");
        waitForFragment(activity, RegisterDoneFragment.class);
        // The stored record reflects the choices made: DE from the country pick, UserOptedIn from
        // the share button, and UserOptedOut for email because the visible checkbox was left
        // untouched.
        JSONObject stored = server.registration("1a2b3c4d");
        assertEquals("ada@example.com", stored.getString("email"));
        assertEquals("DE", stored.getString("owlCountry"));
        assertEquals("UserOptedIn", stored.getString("owlDataSharingChoice"));
        assertEquals("UserOptedOut", stored.getString("emailOptInState"));
        // The same choices must also reach the device, including bit 2 of its setupProgress.
        Phone.waitFor("the choices on the owl", () -> "DE".equals(owl.countryCode) && owl.dataSharing
                && (owl.setupProgress & 2) == 2);
    }

    @Test
    public void versionOneOwlGoesStraightToTheFormAndARegisteredOwlSkipsTheStep() {
        OwlDevice owl = new OwlDevice(12, "2b3c4d5e");
        RegisterActivity first = register(owl);
        waitForFragment(first, RegisterFormFragment.class);
        // The device's country here is the US, where the email opt-out is not offered.
        assertEquals(View.GONE, shown(first).getView().findViewById(R.id.registration_email_opt_checkbox).getVisibility());
        fillForm(first, "grace@example.com");
        waitForFragment(first, RegisterDoneFragment.class);
        // optString returns an empty string instead of throwing if the key is absent, so a missing
        // field fails the comparison rather than erroring.
        assertEquals("UserNotGivenChoice", server.registration("2b3c4d5e").optString("emailOptInState"));

        // Opening registration again for the now-registered owl finishes the activity by itself.
        RegisterActivity again = (RegisterActivity) Phone.open(new android.content.Intent(nearby, RegisterActivity.class)).get();
        Phone.waitFor("the step to finish", again::isFinishing);
    }

    @Test
    public void serverErrorShowsTheDialogAndRetryWorks() {
        // failNext makes the server fail a request (here with arguments 509 and 1), so the first
        // registration attempt ends in the server-error alert.
        server.failNext(509, 1);
        RegisterActivity activity = register(new OwlDevice(24, "3c4d5e6f"));
        Phone.waitFor("the error dialog", () -> Phone.alertMessage() != null);
        assertEquals(Phone.text(R.string.alert_dialog_register_server_error), Phone.alertMessage());
        // The neutral button retries, and the flow then reaches the country step with its view
        // built.
        Phone.pressAlert(DialogInterface.BUTTON_NEUTRAL);
        waitForFragment(activity, SetupCountryFragment.class);
        assertNotNull(shown(activity).getView());
    }
}
