/*
 * Tests the owl's About screen against a simulated owl that is reached through the nearby list.
 * Before each test, the owl is set up with presenter mode enabled and made the phone's home owl.
 * The About activity is then opened and its settings fragment looked up. The tap and toggle
 * helpers call each preference's listener directly and then drain the main looper, so that the
 * test can read any screen that was started. The tests cover preference navigation, settings
 * written to the owl, debug settings revealed by serial taps, the passcode being set and erased,
 * and a reset that leads back to the nearby list.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.Switch;

import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.AboutSettingsFragment;
import com.telteren.meetingowl.util.security.Crypto;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.OwlDevice;

public class AboutOwlActivityTest extends NearbyTestCase {

    /**
     * Simulated owl shared with the activity; the tests read its fields to see what the app sent.
     */
    private OwlDevice owl;
    /**
     * The About activity, used both to find views and to read the next activity it started.
     */
    private Activity about;
    /**
     * Looked up by fragment id in the About layout; every preference key below is resolved through
     * it.
     */
    private AboutSettingsFragment settings;

    @Before
    public void openAbout() {
        // The first argument is passed unchanged to the shared owl setup helper; the serial also
        // appears as the owl's default name after reset.
        owl = OwlHomeActivityTest.setUpOwl(24, "1a2b3c4d");
        // Set before the phone homes on the owl, so the presenter mode preference exists when
        // toggled later.
        owl.featureFlags.put("enablePresenterMode", true);
        Phone.home(nearby, owl);
        about = Phone.open(new Intent(nearby, AboutOwlActivity.class)).get();
        settings = (AboutSettingsFragment) about.getFragmentManager().findFragmentById(R.id.about_settings_fragment);
    }

    /** Taps a preference and returns the screen it opens, if any. */
    private Intent tap(String key) {
        // A key missing from the fragment gives null here, and the next line then throws; a test
        // that hides preferences must reveal them before tapping.
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Click handlers may post work; idling runs it before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap opened a dialog or sent a command instead of starting a screen.
        return shadowOf(about).getNextStartedActivity();
    }

    private void toggle(String key) {
        Preference preference = settings.findPreference(key);
        // Only the change listener is invoked, with true, so the Preference's stored value is not
        // changed by this call itself.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String screen(Intent intent) {
        // Reduces an intent to its target class name so it can be compared with
        // Activity.class.getName().
        return intent.getComponent().getClassName();
    }

    @Test
    public void preferencesOpenTheirScreens() {
        assertEquals(NameOwlActivity.class.getName(), screen(tap("owl_name")));
        assertEquals(WifiSetupActivity.class.getName(), screen(tap("owl_wifi")));
        assertEquals(PanoShiftActivity.class.getName(), screen(tap("shift_pano")));
        assertEquals(PasscodeSetActivity.class.getName(), screen(tap("owl_passcode")));
        assertEquals(TutorialActivity.class.getName(), screen(tap("owl_tutorial")));
    }

    @Test
    public void settingsReachTheOwl() {
        // Check-in sends a command and shows an alert instead of starting a screen, hence the
        // null.
        assertNull(tap("manual_checkin"));
        Phone.waitFor("the check-in answer", () -> Phone.alertMessage() != null);
        assertEquals(Phone.text(R.string.alert_dialog_manual_checkin_success_body), Phone.alertMessage());
        // Exactly one check-in must reach the owl from a single tap.
        assertEquals(1, owl.checkIns);
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);

        toggle("flip_owl_cam");
        // Turning flip on asks for confirmation first; the owl only changes after the positive
        // button is pressed.
        assertEquals(Phone.text(R.string.prompt_dialog_sub_flip_owl_cam_on), Phone.alertMessage());
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        toggle("admin_panorama");
        toggle("admin_presenter_mode");
        // All three settings are checked in one wait, because they reach the owl in the
        // background. A display mode of 1 is the value the owl holds after the panorama toggle.
        Phone.waitFor("the owl's settings", () -> owl.videoFlipped && owl.displayModeAdmin == 1 && owl.presentingAdmin);
    }

    @Test
    public void serialTapsRevealDebugSettingsThatReachTheOwl() {
        // Hides the debug preferences first, so the six serial taps below are what brings them
        // back.
        settings.showHiddenPreferences(false);
        assertNull(settings.findPreference("owl_audio_settings"));
        // Six taps on the serial preference reveal the hidden debug entries.
        for (int i = 0; i < 6; i++) {
            tap("owl_serial");
        }
        assertNotNull(settings.findPreference("owl_audio_settings"));
        tap("owl_flash_eyes");

        // This preference opens a dialog rather than an activity; the dialog is taken as the
        // latest one shown.
        tap("owl_audio_settings");
        Dialog audio = ShadowDialog.getLatestDialog();
        ((Switch) audio.findViewById(R.id.dialog_audio_noise_switch)).setChecked(true);
        Switch doubleTalk = audio.findViewById(R.id.dialog_audio_double_talk_switch);
        // performClick flips the double-talk switch and runs its click handler, whereas the noise
        // switch is set through setChecked.
        doubleTalk.performClick();
        // The residual up button is pressed twice before submitting.
        audio.findViewById(R.id.dialog_audio_residual_up_button).performClick();
        audio.findViewById(R.id.dialog_audio_residual_up_button).performClick();
        audio.findViewById(R.id.dialog_audio_settings_submit_button).performClick();
        // The eye flash and the audio values are sent separately, so one wait covers both. The
        // numbers are what the owl must hold after the submit button is pressed.
        Phone.waitFor("the eyes flashed and the audio settings", () -> owl.eyeFlashes == 1
                && owl.noiseSuppressionLevel == 6 && owl.enableDTD && owl.dtdControl == 2);
    }

    @Test
    public void passcodeIsSetAndErasedAndResetForgetsTheOwlsSettings() throws Exception {
        // The passcode screen returned by tapping the preference is launched for real so its views
        // can be used.
        Activity passcode = Phone.open(tap("owl_passcode")).get();
        ((EditText) passcode.findViewById(R.id.passcode_set_new_passcode_edit_text)).setText("1357");
        ((EditText) passcode.findViewById(R.id.passcode_set_confirm_passcode_edit_text)).setText("1358");
        // 1357 against 1358 is a mismatch; the screen must show the mismatch error and send
        // nothing.
        passcode.findViewById(R.id.passcode_set_confirm_button).performClick();
        assertEquals(Phone.text(R.string.passcode_set_passcode_mismatch_error),
                ((android.widget.TextView) passcode.findViewById(R.id.passcode_set_error_body_text_view)).getText().toString());

        ((EditText) passcode.findViewById(R.id.passcode_set_new_passcode_edit_text)).setText("1357");
        ((EditText) passcode.findViewById(R.id.passcode_set_confirm_passcode_edit_text)).setText("1357");
        passcode.findViewById(R.id.passcode_set_confirm_button).performClick();
        // Runs the work posted by the confirm click, so the confirmation alert exists before it is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        // The owl stores the SHA-1 of the digits, so the check compares hashes, not the plain
        // passcode.
        String hash = Crypto.SHA1("1357");
        Phone.waitFor("the passcode on the owl", () -> hash.equals(owl.passcodeHash)
                && Phone.text(R.string.alert_dialog_passcode_success_body).equals(Phone.alertMessage()));
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);

        // A fresh passcode screen opened directly, now for an owl that has a passcode, offers the
        // erase button.
        Activity again = Phone.open(new Intent(nearby, PasscodeSetActivity.class)).get();
        again.findViewById(R.id.passcode_set_erase_button).performClick();
        // Erasing leaves an empty hash on the owl.
        Phone.waitFor("the passcode erased", () -> owl.passcodeHash.isEmpty()
                && Phone.text(R.string.alert_dialog_passcode_removed_body).equals(Phone.alertMessage()));
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);

        // Reset asks for confirmation in an alert, so tapping it starts no screen.
        assertNull(tap("owl_reset"));
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        // After reset the owl's name is back to its serial and its setup progress is 0.
        Phone.waitFor("the owl reset", () -> owl.name.equals(owl.serial) && owl.setupProgress == 0);
        // The clock moves one second before checking that the nearby list was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(NearbyListActivity.class.getName(), screen(shadowOf(about).getNextStartedActivity()));
        // The passcode erased earlier stays empty after reset.
        assertTrue(owl.passcodeHash.isEmpty());
    }
}
