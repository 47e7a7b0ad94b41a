/*
 * Only the started and stopped callbacks change anything; the other five callbacks are left empty.
 * The listener field is public and is read at each transition, so it can be set after the tracker
 * is registered. With no listener the count still moves, but the change goes unreported.
 */
package com.telteren.meetingowl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities: the listener hears onAppForeground when the first one
 * starts and onAppBackground when the last one stops.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public interface AppLifecycleListener {
        void onAppForeground();
        void onAppBackground();
    }

    public AppLifecycleListener listener;

    /**
     * When the user moves between two of the app's activities, the new one starts before the old
     * one stops. The count goes 1, 2, 1, so neither event fires.
     */
    private int startedActivities = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && listener != null) {
            listener.onAppForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0 && listener != null) {
            listener.onAppBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
