/*
 * Drives the owl home screen against OwlDevice objects built by setUpOwl, checking which cards
 * show, where each card and menu item leads, how the app reconnects after the device drops, and
 * how a passcode gates the cards. Each test opens home through Phone.home from the nearby list
 * that NearbyTestCase builds. Replies from the device arrive as posted work, so the looper is
 * advanced with idle, idleFor or Phone.waitFor before each assertion. getNextStartedActivity
 * removes the intent it returns from the shadow's queue, so the order of taps and reads matters.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.util.security.Crypto;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.OwlDevice;

public class OwlHomeActivityTest extends NearbyTestCase {

    /** A set-up owl on the office network, connected from the nearby list, and its home screen. */
    static OwlDevice setUpOwl(int apiVersion, String serial) {
        OwlDevice owl = new OwlDevice(apiVersion, serial);
        owl.name = "Boardroom";
        // 6 sets bits 2 and 4, the bits SetupFlowTest waits on as registration and tutorial done,
        // so the home screen is reached without the setup steps.
        owl.setupProgress = 6;
        // The device can only report a Wi-Fi network that is listed in networksInRange, and
        // wifiSsid names that same network.
        OwlDevice.Network office = new OwlDevice.Network("Office", "WPA2", -40, "secret1234");
        owl.networksInRange.add(office);
        owl.wifiSsid = "Office";
        // 4 is the wifiState that WifiSetupActivityTest asserts after a successful join;
        // noInternetAlertLeadsToWifiSetup overrides it with 5.
        owl.wifiState = 4;
        return owl;
    }

    private ActivityController<OwlHomeActivity> home(OwlDevice... owls) {
        // Returns the controller rather than the activity so that tests can call get() again or
        // drive the lifecycle.
        return Phone.home(nearby, owls);
    }

    /** Taps a card and returns the screen it opens, once any passcode is dealt with. */
    private static Intent tapCard(Activity home, int card) {
        home.findViewById(card).performClick();
        // Four seconds of looper time let posted work run, such as a passcode check or a delayed
        // start. If a passcode prompt stops the start, nothing is queued and the result is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void cardsOpenTheirScreensAndProConnectShowsByFeatureFlag() {
        OwlDevice owl = setUpOwl(24, "1a2b3c4d");
        owl.featureFlags.put("enableProConnect", true);
        OwlHomeActivity home = home(owl).get();

        assertEquals("Boardroom", home.getActionBar().getTitle());
        assertEquals(View.GONE, home.findViewById(R.id.item_about_pair_container).getVisibility());
        Phone.waitFor("the Pro Connect card", () -> home.findViewById(R.id.item_proconnect_container).getVisibility() == View.VISIBLE);
        assertEquals(CameraControlsActivity.class.getName(), tapCard(home, R.id.item_cameracontrols_container).getComponent().getClassName());
        assertEquals(ProConnectActivity.class.getName(), tapCard(home, R.id.item_proconnect_container).getComponent().getClassName());
        assertEquals(AboutOwlActivity.class.getName(), tapCard(home, R.id.item_about_container).getComponent().getClassName());
    }

    @Test
    public void aPairShowsItsAboutCardAndProConnectWithoutTheFlag() {
        OwlDevice primary = setUpOwl(24, "2b3c4d5e");
        OwlDevice secondary = setUpOwl(24, "3c4d5e6f");
        secondary.name = "Back Wall";
        // joinPair links the two devices, and both are passed to home so that the app sees a pair.
        // The Pro Connect card is then visible even though neither device sets enableProConnect.
        OwlDevice.joinPair(primary, secondary);
        OwlHomeActivity home = home(primary, secondary).get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.item_proconnect_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.item_about_pair_container).getVisibility());
        assertEquals(AboutOwlActivity.class.getName(), tapCard(home, R.id.item_about_pair_container).getComponent().getClassName());
        // Tapping the pair's About card leaves OwlApp set to use the pair rather than a single
        // owl.
        assertTrue(((com.telteren.meetingowl.OwlApp) home.getApplication()).getUsePairInstead());
    }

    @Test
    public void noInternetAlertLeadsToWifiSetup() {
        OwlDevice owl = setUpOwl(24, "4d5e6f70");
        // With wifiState 5, the home screen raises the no-internet alert within five seconds of
        // idling. Its positive button starts WifiSetupActivity.
        owl.wifiState = 5;
        OwlHomeActivity home = home(owl).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Phone.text(R.string.prompt_dialog_home_no_internet_body), Phone.alertMessage());
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WifiSetupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensHelpDisconnectsAndReconnects() {
        // An API-22 owl. Reconnect from the menu makes the device count a second connection before
        // the wait passes.
        OwlDevice owl = setUpOwl(22, "5e6f7081");
        ActivityController<OwlHomeActivity> home = home(owl);
        shadowOf(home.get()).clickMenuItem(R.id.menu_nearby_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());

        shadowOf(home.get()).clickMenuItem(R.id.menu_about_reconnect);
        Phone.waitFor("the owl back", () -> owl.connections == 2 && owl.isConnected());
        // The user taps again once the app has taken the owl back.
        owl.settle();

        shadowOf(home.get()).clickMenuItem(R.id.menu_about_disconnect);
        // The later wait uses peekNextStartedActivity because the lambda may run many times, and
        // peek leaves the intent queued.
        Phone.waitFor("the owl dropped", () -> !owl.isConnected());
        // Losing the owl leads back to the nearby list.
        Phone.waitFor("the nearby list", () -> {
            Intent next = shadowOf(home.get()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(NearbyListActivity.class.getName());
        });
    }

    @Test
    public void anOwlBackInRangeIsFoundByScanUnlessTheUserDisconnectedMeanwhile() {
        OwlDevice owl = setUpOwl(22, "708192a3");
        ActivityController<OwlHomeActivity> home = home(owl);
        owl.settle();
        android.bluetooth.le.BluetoothLeScanner scanner = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        // The direct reconnect gets no answer; three seconds on, the app scans for the owl.
        android.bluetooth.BluetoothGatt first = owl.gatt();
        // The wait below needs the shadow scanner to report at least one active scan.
        owl.leaveRange();
        Phone.waitFor("the scan for the owl", () -> !shadowOf(scanner).getActiveScans().isEmpty());
        owl.returnToRange();
        Phone.waitFor("the owl back", () -> owl.connections == 2 && owl.isConnected());
        assertTrue(shadowOf(first).isClosed());
        owl.settle();

        owl.leaveRange();
        Phone.waitFor("the scan for the owl", () -> !shadowOf(scanner).getActiveScans().isEmpty());
        // The disconnect empties the active scans at once, with no idling, so the scan stops on
        // the tap itself.
        shadowOf(home.get()).clickMenuItem(R.id.menu_about_disconnect);
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        owl.returnToRange();
        owl.settle();
        // The count is still 2 after the owl returns and settles, so no third connection was made
        // once the user had disconnected.
        assertEquals(2, owl.connections);
    }

    @Test
    public void passcodeOrTheSerialsBackupCodeUnlocksAndAWrongOneIsRefused() throws Exception {
        OwlDevice owl = setUpOwl(24, "6f708192");
        // The device holds Crypto.SHA1 of the passcode. The app's owl model must pick that hash
        // up, as the next wait checks, before a card tap will prompt.
        owl.passcodeHash = Crypto.SHA1("2468");
        OwlHomeActivity home = home(owl).get();
        com.telteren.meetingowl.models.Owl current = ((com.telteren.meetingowl.OwlApp) home.getApplication()).getCurrentOwlOrPair();
        Phone.waitFor("the owl's passcode hash", () -> current.getPasscodeHash() != null);

        // A null intent means the tap showed the passcode dialog instead of opening camera
        // controls.
        assertNull(tapCard(home, R.id.item_cameracontrols_container));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.dialog_passcode_entry)).setText("1111");
        prompt.findViewById(R.id.dialog_passcode_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong entry gives the incorrect-passcode alert. After it is dismissed there is still
        // no started activity.
        assertEquals(Phone.text(R.string.alert_dialog_passcode_incorrect_body), Phone.alertMessage());
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(home).getNextStartedActivity());

        assertNull(tapCard(home, R.id.item_cameracontrols_container));
        prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.dialog_passcode_entry)).setText("2468");
        prompt.findViewById(R.id.dialog_passcode_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraControlsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Locked again, the serial's backup code opens it too.
        ((com.telteren.meetingowl.models.interfaces.OwlPasscodeSetInterface) current).requestPasscode();
        Phone.waitFor("locked again", () -> !current.isPasscodeUnlocked());
        assertNull(tapCard(home, R.id.item_cameracontrols_container));
        prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.dialog_passcode_entry)).setText(Crypto.SHA1("6f708192").toUpperCase());
        prompt.findViewById(R.id.dialog_passcode_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraControlsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
