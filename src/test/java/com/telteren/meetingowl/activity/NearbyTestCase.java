package com.telteren.meetingowl.activity;

import com.telteren.meetingowl.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.RegistrationServer;

/** A phone ready to scan, with the registration server up and the nearby list open. */
@RunWith(RobolectricTestRunner.class)
public abstract class NearbyTestCase {

    protected RegistrationServer server;
    protected NearbyListActivity nearby;

    @Before
    public void openNearbyList() throws Exception {
        server = Phone.ready();
        nearby = Robolectric.buildActivity(NearbyListActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
