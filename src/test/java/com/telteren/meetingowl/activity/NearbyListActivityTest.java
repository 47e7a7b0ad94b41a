/*
 * Tests the nearby owl list: the rows it shows, its timed scan windows, the order of its
 * permission prompts, and its no-owls banner and update offer. A simulated registration server
 * runs for each test. Simulated owls advertise in turn, and the test moves the main looper's clock
 * forward to end scan windows. The rows helper reads the recycler view as text, so the expected
 * lists can be compared directly.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.OwlDevice;
import standin.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class NearbyListActivityTest {

    private RegistrationServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.ready();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public static List<String> rows(NearbyListActivity activity) {
        List<String> rows = new ArrayList<>();
        for (RecyclerView.ViewHolder holder : Phone.rows(activity.findViewById(R.id.nearby_list_recycler_view))) {
            // Solo rows hold a single name view. Pair rows lack it and show both names joined with
            // " + ", for example "New Owl 5e6f7081 + New Owl 9a0b1c2d".
            TextView solo = holder.itemView.findViewById(R.id.list_item_owl_name);
            if (solo != null) {
                rows.add(solo.getText().toString());
            } else {
                rows.add(((TextView) holder.itemView.findViewById(R.id.list_item_owl_name_primary)).getText() + " + "
                        + ((TextView) holder.itemView.findViewById(R.id.list_item_owl_name_secondary)).getText());
            }
        }
        return rows;
    }

    @Test
    public void listsSoloOwlsAndJoinedPairsAndDropsOwlsNoLongerSeen() {
        OwlDevice solo = new OwlDevice(24, "1a2b3c4d");
        solo.name = "Board Room";
        OwlDevice primary = new OwlDevice(23, "5e6f7081");
        OwlDevice secondary = new OwlDevice(23, "9a0b1c2d");
        // Joining the two owls makes them one row, so three advertising owls give two rows.
        OwlDevice.joinPair(primary, secondary);
        NearbyListActivity activity = Robolectric.buildActivity(NearbyListActivity.class).setup().get();

        solo.advertise();
        primary.advertise();
        secondary.advertise();
        Phone.waitFor("three owls in two rows", () -> rows(activity).size() == 2);
        // Owls left without a name are listed as "New Owl" followed by their serial.
        assertEquals(List.of("Board Room", "New Owl 5e6f7081 + New Owl 9a0b1c2d"), rows(activity));

        // A scan window ends after 60 s; the next one, 5 s later, lists only the owls seen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        solo.advertise();
        Phone.waitFor("only the solo owl", () -> rows(activity).equals(List.of("Board Room")));
    }

    @Test
    public void promptsForLocationServicesThenPermissionThenBluetooth() {
        Phone.setLocationServices(false);
        Phone.setBluetooth(false);
        // Location permission is denied on top of both services being off, so all three prompts
        // are pending.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<NearbyListActivity> controller = Robolectric.buildActivity(NearbyListActivity.class).setup();

        assertEquals(Phone.text(R.string.prompt_dialog_location_services_body), Phone.alertMessage());
        Phone.setLocationServices(true);
        // Each prompt is checked again on resume, and the next missing requirement is shown once
        // the earlier one is met.
        controller.pause().resume();
        assertEquals(Phone.text(R.string.prompt_dialog_permissions_body), Phone.alertMessage());
        Phone.grantLocation();
        controller.pause().resume();
        assertEquals(Phone.text(R.string.prompt_dialog_bluetooth_body), Phone.alertMessage());
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button asks the system to turn Bluetooth on through a started-for-result
        // intent.
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void noOwlsBannerOpensHelpAndANewerVersionIsOffered() {
        // Publishing a newer version than the app's own makes the list offer an update.
        server.publishVersion("com.telteren.meetingowl", "2.6.0");
        NearbyListActivity activity = Robolectric.buildActivity(NearbyListActivity.class).setup().get();
        // The screen takes the server's answer when it comes, without waiting for it.
        Phone.waitFor("the update prompt", () -> Phone.text(R.string.alert_dialog_new_app_body).equals(Phone.alertMessage()));

        // The scan window passes with no owl in range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View banner = activity.findViewById(R.id.nearby_list_no_owls_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The banner passes the no-owls help page as the address extra.
        assertTrue(help.getStringExtra("com.telteren.meetingowl.HELP_DISPLAY_URL").endsWith("help-no-owls.html"));
    }

    @Test
    public void aScanStartedAgainAfterAPauseRunsItsWholeWindow() {
        ActivityController<NearbyListActivity> controller = Robolectric.buildActivity(NearbyListActivity.class).setup();
        View banner = controller.get().findViewById(R.id.nearby_list_no_owls_banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Pause and resume restart the scan, so the window now runs from 30 s to 90 s.
        controller.pause().resume();
        // The first window would have ended now; the new one has 29 s to go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // At 61 s the restarted window still has 29 s left, so no banner yet.
        assertNotEquals(View.VISIBLE, banner.getVisibility());
        // At 91 s the restarted window has ended, and the banner appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
