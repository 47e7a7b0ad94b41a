/*
 * Exercises Pro Connect pairing from the primary owl's side: finding a second advertising owl,
 * connecting and pairing it, undoing the pair, and recovering from a failure that the primary
 * reports as the screen opens. Both tests open home for a flagged primary with Phone.home, then
 * start ProConnectActivity with Phone.open. Progress is read from OwlDevice fields (partner,
 * netState, isConnected) and from the app's OwlNetInterface status, with Phone.waitFor and looper
 * idling covering the asynchronous steps.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.OwlNetStatus;
import com.telteren.meetingowl.models.interfaces.OwlNetInterface;

import org.junit.Test;

import java.time.Duration;

import standin.OwlDevice;

public class ProConnectActivityTest extends NearbyTestCase {

    @Test
    public void findsConnectsPairsAndUnpairsASecondOwl() {
        OwlDevice first = OwlHomeActivityTest.setUpOwl(24, "1a2b3c4d");
        first.featureFlags.put("enableProConnect", true);
        Phone.home(nearby, first);
        Activity proConnect = Phone.open(new Intent(nearby, ProConnectActivity.class)).get();

        OwlDevice second = OwlHomeActivityTest.setUpOwl(24, "2b3c4d5e");
        second.name = "Back Wall";
        // Only after advertise can the scan list find the second owl. The wait needs exactly one
        // row before row 0 is tapped.
        second.advertise();
        RecyclerView found = proConnect.findViewById(R.id.nearby_list_recycler_view);
        Phone.waitFor("the second owl", () -> found.getAdapter().getItemCount() == 1);
        Phone.rows(found).get(0).itemView.performClick();
        // The main button connects to the selected row's owl.
        proConnect.findViewById(R.id.pro_connect_main_button).performClick();

        Phone.waitFor("the second owl connected", second::isConnected);
        // The secondary is told to join three seconds after the primary starts the pairing.
        OwlNetInterface current = (OwlNetInterface) ((OwlApp) proConnect.getApplication()).getOnlyCurrentOwl();
        // Waiting for CONNECTING first means the three-second idle below starts after the primary
        // has begun pairing, so the delayed join message to the secondary falls inside it.
        Phone.waitFor("the pairing started", () -> current.getOwlNetStatus() != null
                && current.getOwlNetStatus().getState() == OwlNetStatus.OwlNetState.CONNECTING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Phone.waitFor("the success dialog",
                () -> Phone.text(R.string.pro_connect_dialog_pairing_success_subtitle_text).equals(Phone.alertMessage()));
        // assertSame checks that the primary's partner is that same OwlDevice object, not an equal
        // copy.
        assertSame(second, first.partner);
        assertEquals("connected", second.netState);
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, proConnect.findViewById(R.id.pro_connect_paired_layout).getVisibility());

        // On the paired layout the main button asks about unpairing. The alert's negative button
        // is the one that leads to the pair being undone, after a further three seconds.
        proConnect.findViewById(R.id.pro_connect_main_button).performClick();
        Phone.pressAlert(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Phone.waitFor("the pair undone", () -> first.netState.equals("unpaired") && !second.isConnected());

        shadowOf(proConnect).clickMenuItem(R.id.menu_info);
        // Phone.follow builds whichever activity the info menu item started, here the guide.
        Activity guide = Phone.follow(proConnect).get();
        assertEquals(ProConnectGuideActivity.class, guide.getClass());
        guide.findViewById(R.id.pro_connect_guide_classroom_layout).performClick();
        assertEquals(View.GONE, guide.findViewById(R.id.pro_connect_guide_largeconf_checkmark).getVisibility());
    }

    @Test
    public void aFailedPairReportedBeforeAnyOwlIsChosenGoesBackToSearching() {
        OwlDevice first = OwlHomeActivityTest.setUpOwl(24, "1a2b3c4d");
        first.featureFlags.put("enableProConnect", true);
        // Preset to connectionFailed, the primary reports a failed pair before any second owl is
        // chosen. Confirming the alert returns the screen to its searching view.
        first.netState = "connectionFailed";
        Phone.home(nearby, first);
        Activity proConnect = Phone.open(new Intent(nearby, ProConnectActivity.class)).get();
        Phone.waitFor("the failure dialog",
                () -> Phone.text(R.string.pro_connect_dialog_connection_failed_subtitle_text).equals(Phone.alertMessage()));
        Phone.pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, proConnect.findViewById(R.id.pro_connect_searching_view).getVisibility());
    }
}
