/*
 * Tests the owl Wi-Fi setup screens: scanning, choosing and joining a network, long non-ASCII
 * network names, wrong passwords and unseen networks, and the two captive-portal paths. openList
 * connects an OwlDevice, opens WifiSetupActivity, taps connect on the start fragment and waits
 * until the list fragment has one row per entry in networksInRange. pick then taps the matching
 * row and, when given a password, fills the credentials dialog. Results come from the app's alerts
 * and from OwlDevice fields such as wifiState, wifiSsid and lastJoinPassword. The proxy test also
 * sets the phone's own Wi-Fi connection through Robolectric's WifiManager shadow.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.CaptivePortalFragment;
import com.telteren.meetingowl.fragment.ProxyCaptivePortalFragment;
import com.telteren.meetingowl.fragment.WifiListFragment;
import com.telteren.meetingowl.fragment.WifiStartFragment;
import com.telteren.meetingowl.models.WifiEntry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;

import standin.OwlDevice;

public class WifiSetupActivityTest extends NearbyTestCase {

    private static OwlDevice owlWithNetworks(int apiVersion, String serial) {
        OwlDevice owl = new OwlDevice(apiVersion, serial);
        owl.name = "Studio";
        owl.networksInRange.add(new OwlDevice.Network("Office", "WPA2", -40, "secret1234"));
        // Index 1 holds the open network, which the captive-portal tests replace with set(1, ...).
        owl.networksInRange.add(new OwlDevice.Network("Lobby", "None", -70, null));
        return owl;
    }

    /** Connects the owl, opens Wi-Fi setup, starts it and waits for the owl's scan in the list. */
    private Activity openList(OwlDevice owl) {
        Phone.tapFirstOwl(nearby, owl);
        Activity wifi = Phone.open(new android.content.Intent(nearby, WifiSetupActivity.class)).get();
        assertTrue(SetupFlowTest.shown(wifi) instanceof WifiStartFragment);
        SetupFlowTest.shown(wifi).getView().findViewById(R.id.wifi_start_connect_button).performClick();
        // Requiring both the list fragment and a full row count means that pick later sees every
        // scanned network, not a partly filled list.
        Phone.waitFor("the scanned networks", () -> SetupFlowTest.shown(wifi) instanceof WifiListFragment
                && ((RecyclerView) SetupFlowTest.shown(wifi).getView().findViewById(R.id.list_wifi_recycler_view))
                .getAdapter().getItemCount() == owl.networksInRange.size());
        return wifi;
    }

    private static void pick(Activity wifi, String ssid, String password) {
        RecyclerView list = SetupFlowTest.shown(wifi).getView().findViewById(R.id.list_wifi_recycler_view);
        // The loop has no break, so each row with a matching SSID is clicked.
        for (RecyclerView.ViewHolder row : Phone.rows(list)) {
            if (((TextView) row.itemView.findViewById(R.id.list_item_wifi_ssid)).getText().toString().equals(ssid)) {
                row.itemView.performClick();
            }
        }
        // An open network connects at once; any other asks for its password.
        if (password != null) {
            // The password dialog is expected to be the newest dialog once a secured row is
            // tapped.
            Dialog credentials = ShadowDialog.getLatestDialog();
            ((EditText) credentials.findViewById(R.id.dialog_wifi_pass_entry)).setText(password);
            credentials.findViewById(R.id.dialog_wifi_submit_button).performClick();
        }
        // Idling lets the join request and the device's reply run before the caller starts
        // waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinsTheNetworkWithTheEncryptedPassword() {
        OwlDevice owl = owlWithNetworks(24, "1a2b3c4d");
        Activity wifi = openList(owl);
        pick(wifi, "Office", "secret1234");
        // The success alert opens with the owl's quoted name, Studio, the name owlWithNetworks
        // gives.
        Phone.waitFor("the success dialog", () -> Phone.alertMessage() != null && Phone.alertMessage().startsWith("'Studio' "));
        // The device ends up holding exactly the typed password, so whatever the app does to it on
        // the way is undone on the device side.
        assertEquals("secret1234", owl.lastJoinPassword);
        assertEquals(4, owl.wifiState);
        assertEquals("Office", owl.wifiSsid);
        // The app records the chosen network's auth type as WPA2, taken from the scanned network's
        // auth string.
        assertEquals(WifiEntry.WiFiAuthType.WPA2, ((OwlApp) wifi.getApplication()).getOnlyCurrentOwl().getNewWiFiNetwork().getAuthType());
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wifi.isFinishing());
    }

    @Test
    public void networkNamesKeepCharactersThatTheOwlSplitsOverTwoFragments() {
        OwlDevice owl = new OwlDevice(24, "1a2b3c4d");
        java.util.Set<String> names = new java.util.HashSet<>();
        // Sixteen distinct non-ASCII names with signals from -40 down to -55. Comparing sets
        // ignores the order of the rows but needs every name intact, so a name with a character
        // broken when the device splits it across two fragments shows up as a mismatch.
        for (int i = 0; i < 16; i++) {
            names.add("第" + i + "会議室ネットワーク");
            owl.networksInRange.add(new OwlDevice.Network("第" + i + "会議室ネットワーク", "None", -40 - i, null));
        }
        Activity wifi = openList(owl);
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (RecyclerView.ViewHolder row : Phone.rows(SetupFlowTest.shown(wifi).getView().findViewById(R.id.list_wifi_recycler_view))) {
            shown.add(((TextView) row.itemView.findViewById(R.id.list_item_wifi_ssid)).getText().toString());
        }
        assertEquals(names, shown);
    }

    @Test
    public void wrongPasswordAndAnOutOfRangeNetworkShowTheWifiError() {
        OwlDevice owl = owlWithNetworks(24, "2b3c4d5e");
        Activity wifi = openList(owl);
        pick(wifi, "Office", "wrong");
        Phone.waitFor("the error dialog", () -> Phone.text(R.string.alert_dialog_wifi_sub_error_wifi).equals(Phone.alertMessage()));
        assertEquals(3, owl.wifiState);
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);

        // Another network, typed in by hand, that the owl cannot see.
        shadowOf(wifi).clickMenuItem(R.id.menu_wifi_list_other);
        Dialog credentials = ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.dialog_wifi_ssid_entry)).setText("Basement");
        ((android.widget.Spinner) credentials.findViewById(R.id.dialog_wifi_auth_spinner)).setSelection(3);
        ((EditText) credentials.findViewById(R.id.dialog_wifi_pass_entry)).setText("whatever1");
        credentials.findViewById(R.id.dialog_wifi_submit_button).performClick();
        // The wait checks both the error text and the SSID, so it cannot pass on the first,
        // already dismissed error.
        Phone.waitFor("the second error", () -> Phone.text(R.string.alert_dialog_wifi_sub_error_wifi).equals(Phone.alertMessage())
                && "Basement".equals(owl.wifiSsid));
        assertEquals("whatever1", owl.lastJoinPassword);
    }

    @Test
    public void captivePortalFieldsParsedByTheOwlAreFilledAndBypassed() {
        OwlDevice owl = owlWithNetworks(11, "3c4d5e6f");
        OwlDevice.Network hotel = new OwlDevice.Network("Hotel", "None", -50, null);
        hotel.captivePortalFields = new java.util.ArrayList<>(Arrays.asList(new String[] {"room", "text", "Room number"},
                new String[] {"name", "text", "Name"}, new String[] {"email", "email", "Email"}));
        // more fields than the screen holds
        for (int i = 0; i < 10; i++) {
            hotel.captivePortalFields.add(new String[] {"answer" + i, "text", "Answer " + i});
        }
        owl.networksInRange.set(1, hotel);
        Activity wifi = openList(owl);
        pick(wifi, "Hotel", null);
        Phone.waitFor("the captive portal prompt", () -> Phone.text(R.string.prompt_dialog_wifi_captive_detected).equals(Phone.alertMessage()));
        // Joining the portal network leaves wifiState at 5, alongside the captive-portal prompt.
        assertEquals(5, owl.wifiState);
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);

        Phone.waitFor("the portal's fields", () -> SetupFlowTest.shown(wifi) instanceof CaptivePortalFragment
                && ((RecyclerView) SetupFlowTest.shown(wifi).getView().findViewById(R.id.captive_portal_form_list))
                .getAdapter().getItemCount() == 13);
        // The next frame lays the fields out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        RecyclerView form = SetupFlowTest.shown(wifi).getView().findViewById(R.id.captive_portal_form_list);
        assertEquals("Room number", ((TextView) form.getChildAt(0).findViewById(R.id.list_item_form_input_label)).getText().toString());
        // A plain text field gets the no-suggestions flag, while an email field gets the
        // email-address variation instead.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                ((EditText) form.getChildAt(1).findViewById(R.id.list_item_form_input_text)).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) form.getChildAt(2).findViewById(R.id.list_item_form_input_text)).getInputType());
        // The user scrolls down the form, filling each field, and back up to connect.
        for (int i = 0; i < 13; i++) {
            // Scrolling to each position and idling binds that row's holder, so
            // findViewHolderForAdapterPosition is not null when its text is set.
            form.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            ((EditText) form.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.list_item_form_input_text)).setText("412-" + i);
        }
        form.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // After scrolling back to the top, row 12 has no holder, so connect is tapped while the
        // last field is off-screen, and the join still has to succeed.
        assertEquals(null, form.findViewHolderForAdapterPosition(12));
        SetupFlowTest.shown(wifi).getView().findViewById(R.id.captive_portal_connect_button).performClick();
        Phone.waitFor("the success dialog", () -> Phone.alertMessage() != null && Phone.alertMessage().startsWith("'Studio' "));
        assertEquals(4, owl.wifiState);
    }

    @Test
    public void newerOwlsTakeTheProxyPathThroughTheOwlsAccessPoint() {
        OwlDevice owl = owlWithNetworks(24, "4d5e6f70");
        OwlDevice.Network hotel = new OwlDevice.Network("Hotel", "None", -50, null);
        hotel.captivePortalFields = Arrays.asList(new String[][] {{"room", "text", "Room number"}});
        owl.networksInRange.set(1, hotel);
        Activity wifi = openList(owl);
        pick(wifi, "Hotel", null);
        Phone.waitFor("the captive portal prompt", () -> Phone.text(R.string.prompt_dialog_wifi_captive_detected).equals(Phone.alertMessage()));
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SetupFlowTest.shown(wifi) instanceof ProxyCaptivePortalFragment);
        Phone.waitFor("the owl's access point", () -> owl.apMode);

        // Each mark shows once its step is reached; a join that never lands ends in the error text.
        View proxy = SetupFlowTest.shown(wifi).getView();
        TextView error = proxy.findViewById(R.id.captive_portal_proxy_error);
        // Before any join attempt, the step-1 mark and the error are both GONE.
        assertEquals(View.GONE, proxy.findViewById(R.id.checkmark_step_1).getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        proxy.findViewById(R.id.captive_portal_join_owl_wifi_button).performClick();
        WifiManager wifiManager = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo office = ShadowWifiInfo.newInstance();
        shadowOf(office).setSSID("Office");
        shadowOf(wifiManager).setConnectionInfo(office);
        // A second tap while the first is still checking starts the checks over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The phone is still on Office, not the owl's access point, so the checks keep failing.
        // This second tap, ten seconds after the first, restarts them.
        proxy.findViewById(R.id.captive_portal_join_owl_wifi_button).performClick();
        office = ShadowWifiInfo.newInstance();
        shadowOf(office).setSSID("Office");
        shadowOf(wifiManager).setConnectionInfo(office);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // The error is INVISIBLE 25 s after the restart and VISIBLE by 32 s. With the same
        // timeout, a first check left running would have shown it by 32 s after the first tap,
        // before this 35 s mark.
        assertEquals(View.INVISIBLE, error.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(Phone.text(R.string.captive_portal_proxy_error_text), error.getText().toString());

        // The phone joins the owl's access point when the app asks for it again.
        proxy.findViewById(R.id.captive_portal_join_owl_wifi_button).performClick();
        // The third tap adds a configured network whose SSID is the owl's access-point name, Owl-
        // plus the serial, in the double quotes WifiConfiguration uses.
        assertEquals("\"Owl-4d5e6f70\"", wifiManager.getConfiguredNetworks().get(0).SSID);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("Owl-4d5e6f70");
        shadowOf(wifiManager).setConnectionInfo(joined);
        // Once the phone reports that SSID, one second is enough for step 1's mark to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, proxy.findViewById(R.id.checkmark_step_1).getVisibility());

        proxy.findViewById(R.id.captive_portal_go_to_wifi_settings_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wifi).getNextStartedActivity().getAction());
        // The device completes the portal sign-in through its access point. Check connection then
        // ends in the success alert, with wifiState 4 and access-point mode off.
        owl.signInThroughAccessPoint();
        proxy.findViewById(R.id.captive_portal_check_connection_button).performClick();
        Phone.waitFor("the success dialog", () -> Phone.alertMessage() != null && Phone.alertMessage().startsWith("'Studio' "));
        assertEquals(4, owl.wifiState);
        assertFalse(owl.apMode);
    }
}
