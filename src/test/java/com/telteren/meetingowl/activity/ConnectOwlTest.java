/*
 * Tests connecting to owls from the nearby list against a simulated owl and registration server.
 * Each test starts the server, builds the nearby list activity and taps the first listed owl. The
 * intent that tap starts shows where the app goes next: setup for a new owl, home for one already
 * set up, or nothing when the connection fails. The pair tests and background tests pause and stop
 * the list activity, then check when each owl's link drops.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.OwlDevice;
import standin.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectOwlTest {

    private RegistrationServer server;
    private ActivityController<NearbyListActivity> nearby;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the activity is built, and it is stopped after each
        // test.
        server = Phone.ready();
        nearby = Robolectric.buildActivity(NearbyListActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent tapFirstOwl(OwlDevice... owls) {
        // Returns the activity started by the tap, or null when none was started.
        return Phone.tapFirstOwl(nearby.get(), owls);
    }

    @Test
    public void newOwlGoesToSetup() {
        OwlDevice fresh = new OwlDevice(24, "1a2b3c4d");
        Intent next = tapFirstOwl(fresh);
        assertEquals(SetupMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(fresh.isConnected());
        OwlApp app = (OwlApp) RuntimeEnvironment.getApplication();
        // The app records the connected owl as current, matched here by serial.
        assertEquals("1a2b3c4d", app.getCurrentOwlOrPair().getSerial());
    }

    @Test
    public void setUpOwlGoesHome() {
        OwlDevice done = new OwlDevice(12, "2b3c4d5e");
        done.name = "Lab";
        // With a name and a setupProgress of 6, the tap leads home rather than to setup.
        done.setupProgress = 6;
        assertEquals(OwlHomeActivity.class.getName(), tapFirstOwl(done).getComponent().getClassName());
    }

    @Test
    public void failedConnectionShowsTheErrorDialog() {
        OwlDevice broken = new OwlDevice(24, "3c4d5e6f");
        // Service discovery fails, so no screen is started and the connect error alert shows.
        broken.failServiceDiscovery = true;
        assertEquals(null, tapFirstOwl(broken));
        assertEquals(Phone.text(R.string.alert_dialog_ble_sub_error_connect), Phone.alertMessage());
        Phone.waitFor("the link dropped", () -> !broken.isConnected());
        // The app hears of the drop and scans again within this test.
        broken.settle();
        // Runs the rescan the app posts after hearing of the drop, so it does not spill into the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairConnectsItsSecondOwlAfterTheFirstAndBothDisconnectInBackground() {
        OwlDevice primary = new OwlDevice(24, "4d5e6f70");
        OwlDevice secondary = new OwlDevice(24, "5e6f7081");
        OwlDevice.joinPair(primary, secondary);
        Intent next = tapFirstOwl(primary, secondary);
        assertEquals(SetupMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(primary.isConnected() && secondary.isConnected());
        OwlApp app = (OwlApp) RuntimeEnvironment.getApplication();
        // The pair's second owl is reached through the first owl's getOwlPair.
        assertEquals("5e6f7081", app.getOnlyCurrentOwl().getOwlPair().getSerial());

        // Going to the background drops the second owl first, then the first a second later.
        nearby.pause().stop();
        Phone.waitFor("the second owl dropped", () -> !secondary.isConnected());
        assertTrue(primary.isConnected());
        // The first owl drops only after another second of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Phone.waitFor("the first owl dropped", () -> !primary.isConnected());
    }

    @Test
    public void backgroundKeepsTheOwlWhenTurnedOffForTheMoment() {
        OwlDevice owl = new OwlDevice(24, "6f708192");
        tapFirstOwl(owl);
        OwlApp app = (OwlApp) RuntimeEnvironment.getApplication();
        // Turns off disconnect-on-background for the current owl only until the app returns to the
        // foreground.
        app.getOnlyCurrentOwl().setShouldDisconnectOnBackground(false);
        nearby.pause().stop();
        // Two seconds is longer than the one-second delay seen for pairs, so a pending drop would
        // have happened by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        owl.settle();
        assertTrue(owl.isConnected());

        // Coming back re-arms it.
        nearby.start().resume();
        nearby.pause().stop();
        Phone.waitFor("the owl dropped", () -> !owl.isConnected());
        assertFalse(owl.isConnected());
    }
}
