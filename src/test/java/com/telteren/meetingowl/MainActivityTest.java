/*
 * Robolectric tests of MainActivity start-up and of UndeliverableErrorHandler. The first expects
 * that opening the activity registers the handler with Plugins and leaves the orientation
 * unspecified. The second expects the handler to return quietly only for an UndeliverableException
 * whose direct cause is a SuppressibleException, and to rethrow the same instance for anything
 * else.
 */
package com.telteren.meetingowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import errors.SuppressibleException;
import exceptions.UndeliverableException;
import plugins.Plugins;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTheHandlerInstalledAndKeepsOrientationWhenNotPortraitOnly() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertSame(UndeliverableErrorHandler.INSTANCE, Plugins.INSTANCE.getInstalledErrorHandler());
        // R.bool.portrait_only is false in this build, so the orientation is left as it was.
        assertEquals(false, RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.portrait_only));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void handlerSwallowsOnlyUndeliverableSuppressibleFailures() {
        // This call has no assertThrows; the test passes here only if invoke returns without
        // throwing.
        UndeliverableErrorHandler.INSTANCE.invoke(new UndeliverableException(new SuppressibleException("gone")));

        RuntimeException other = new RuntimeException("boom");
        // assertSame checks that the handler rethrows the very object it received rather than
        // wrapping it.
        assertSame(other, assertThrows(RuntimeException.class, () -> UndeliverableErrorHandler.INSTANCE.invoke(other)));

        UndeliverableException wrapped = new UndeliverableException(new IllegalStateException("real"));
        assertSame(wrapped, assertThrows(UndeliverableException.class, () -> UndeliverableErrorHandler.INSTANCE.invoke(wrapped)));

        // Only the direct cause counts.
        UndeliverableException nested = new UndeliverableException(new RuntimeException(new SuppressibleException("deep")));
        assertTrue(assertThrows(UndeliverableException.class, () -> UndeliverableErrorHandler.INSTANCE.invoke(nested)) == nested);
    }
}
