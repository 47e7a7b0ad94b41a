/*
 * Walks the setup flow started from the nearby list: SetupMainActivity launching naming, Wi-Fi and
 * the tutorial in turn, the rule on name length, and the tutorial's pages both inside setup and
 * when opened on their own. shown and pressPrimary are shared helpers that WifiSetupActivityTest
 * also uses; both idle the main looper, so fragment swaps and posted clicks have run before the
 * next look. Child screens are opened with Phone.follow on the setup activity's next started
 * intent, and results are checked on the OwlDevice's name and setupProgress bits.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.SetupDoneFragment;
import com.telteren.meetingowl.fragment.tutorial.TutorialPlacementFragment;
import com.telteren.meetingowl.fragment.tutorial.TutorialSoftwareSelectionFragment;
import com.telteren.meetingowl.fragment.tutorial.TutorialSoftwareSetupFragment;
import com.telteren.meetingowl.fragment.tutorial.TutorialStartFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.OwlDevice;

public class SetupFlowTest extends NearbyTestCase {

    /**
     * Package-visible and static so that WifiSetupActivityTest can reuse it on its own activities.
     */
    static Fragment shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    static void pressPrimary(Activity activity) {
        // The idle after the click lets the next fragment replace the current one before the
        // caller inspects it.
        shown(activity).getView().findViewById(R.id.setup_primary_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void name(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.name_owl_input_text)).setText(name);
        // Only taps next. The trimming, the length check and the write to the owl happen in the
        // activity, whose alert callers wait for.
        activity.findViewById(R.id.name_owl_next_button).performClick();
    }

    @Test
    public void setupRunsEachRemainingStepInTurnThenGoesHome() {
        OwlDevice owl = new OwlDevice(24, "1a2b3c4d");
        // With only bit 2 set in setupProgress, the first primary press starts naming.
        owl.setupProgress = 2;
        owl.wifiState = 3;
        ActivityController<SetupMainActivity> setup = Phone.open(Phone.tapFirstOwl(nearby, owl));

        pressPrimary(setup.get());
        Activity naming = Phone.follow(setup.get()).get();
        assertTrue(naming instanceof NameOwlActivity);
        name(naming, "Huddle");
        Phone.waitFor("the name confirmed", () -> Phone.alertMessage() != null);
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Huddle", owl.name);

        // Skipping Wi-Fi marks registration done too.
        Phone.waitFor("the Wi-Fi step", () -> shadowOf(setup.get()).peekNextStartedActivity() != null);
        Activity wifi = Phone.follow(setup.get()).get();
        assertTrue(wifi instanceof WifiSetupActivity);
        shadowOf(wifi).clickMenuItem(R.id.menu_setup_skip_button);

        Phone.waitFor("the tutorial step", () -> shadowOf(setup.get()).peekNextStartedActivity() != null);
        Activity tutorial = Phone.follow(setup.get()).get();
        assertTrue(tutorial instanceof TutorialActivity);
        shadowOf(tutorial).clickMenuItem(R.id.menu_setup_finish_button);
        assertTrue(tutorial.isFinishing());
        // 6 covers bits 2 and 4, so the wait passes only when both are set on the device.
        Phone.waitFor("registration and tutorial done on the owl", () -> (owl.setupProgress & 6) == 6);

        // Pausing and resuming makes SetupMainActivity show SetupDoneFragment, whose primary
        // button opens OwlHomeActivity.
        setup.pause().resume();
        assertTrue(shown(setup.get()) instanceof SetupDoneFragment);
        pressPrimary(setup.get());
        assertEquals(OwlHomeActivity.class.getName(),
                shadowOf(setup.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nameMustHaveThreeCharactersAfterTrimming() {
        OwlDevice owl = new OwlDevice(12, "2b3c4d5e");
        Phone.tapFirstOwl(nearby, owl);
        // DISABLE_BACK is passed as the setup flow passes it. When the name is accepted, the
        // activity then finishes after the success alert.
        Intent intent = new Intent(nearby, NameOwlActivity.class).putExtra(SetupMainActivity.DISABLE_BACK, true);
        Activity naming = Phone.open(intent).get();

        // Trimmed, the first name is two characters, so the too-short alert appears. After
        // settling, the device still has its default name, which is its serial.
        name(naming, "  ab  ");
        assertEquals(Phone.text(R.string.alert_dialog_name_too_short), Phone.alertMessage());
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        owl.settle();
        assertEquals("2b3c4d5e", owl.name);

        // The second name trims to the three characters "Den", which is the least accepted, and
        // that trimmed form is what the device stores.
        name(naming, "  Den  ");
        Phone.waitFor("the name confirmed", () -> Phone.text(R.string.alert_dialog_name_success).equals(Phone.alertMessage()));
        assertEquals("Den", owl.name);
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(naming.isFinishing());
    }

    @Test
    public void tutorialWalksItsScreensInsideSetupAndFromAbout() {
        OwlDevice owl = new OwlDevice(24, "3c4d5e6f");
        owl.name = "Annex";
        owl.setupProgress = 2;
        Phone.tapFirstOwl(nearby, owl);
        Intent inSetup = new Intent(nearby, TutorialActivity.class)
                .putExtra(SetupMainActivity.DISABLE_BACK, true).putExtra(SetupMainActivity.MENU_OPTION_FINISH, true);
        Activity tutorial = Phone.open(inSetup).get();

        assertTrue(shown(tutorial) instanceof TutorialStartFragment);
        pressPrimary(tutorial);
        assertTrue(shown(tutorial) instanceof TutorialPlacementFragment);
        pressPrimary(tutorial);
        assertTrue(shown(tutorial) instanceof TutorialSoftwareSelectionFragment);
        RecyclerView options = shown(tutorial).getView().findViewById(R.id.list_software_select_recycler_view);
        // Checks the second software option; the selection page is then left with one item chosen.
        Phone.rows(options).get(1).itemView.findViewById(R.id.list_item_checklist_checkbox).performClick();
        pressPrimary(tutorial);
        assertTrue(shown(tutorial) instanceof TutorialSoftwareSetupFragment);
        pressPrimary(tutorial);
        assertTrue(tutorial.isFinishing());
        Phone.waitFor("the tutorial done on the owl", () -> (owl.setupProgress & 4) == 4);

        // From About the tutorial skips the software choice and ends on the done page.
        Activity again = Phone.open(new Intent(nearby, TutorialActivity.class)).get();
        pressPrimary(again);
        pressPrimary(again);
        assertTrue(shown(again) instanceof TutorialSoftwareSetupFragment);
        pressPrimary(again);
        assertTrue(shown(again) instanceof SetupDoneFragment);
        pressPrimary(again);
        assertTrue(again.isFinishing());
        assertNull(Phone.alertMessage());
    }
}
