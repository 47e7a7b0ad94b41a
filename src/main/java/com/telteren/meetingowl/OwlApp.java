/*
 * Keeps the Owl the app is working with and disconnects it, and any paired owl, when the app goes
 * to the background. It also starts Firebase and the configuration manager, and makes PromiseKT
 * callbacks run on the main thread. Callers choose the owl with setCurrentOwl; getCurrentOwlOrPair
 * then returns its pair instead when usePairInstead is true.
 */
package com.telteren.meetingowl;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.elvivan.promisekt.PMKConfiguration;
import com.telteren.meetingowl.managers.ConfigurationManager;
import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;

import java.util.concurrent.Executor;

public class OwlApp extends Application {

    private final static String TAG = "OwlApp";

    private Owl currentOwl;

    public boolean getUsePairInstead() {
        return usePairInstead;
    }

    public void setUsePairInstead(boolean usePairInstead) {
        this.usePairInstead = usePairInstead;
    }

    protected boolean usePairInstead = false;

    private AppLifecycleTracker.AppLifecycleListener appLifecycleListener
            = new AppLifecycleTracker.AppLifecycleListener() {
        @Override
        public void onAppForeground() {
            Log.d(TAG, "App foreground");
            if (currentOwl != null) {
                // Coming back to the foreground sets the flag to true again, so a flag cleared
                // earlier only skips one trip to the background.
                currentOwl.setShouldDisconnectOnBackground(true);
            }
        }

        @Override
        public void onAppBackground() {
            Log.d(TAG, "App background");
            // Nothing is disconnected when no owl is set or when the owl's flag is false.
            if (currentOwl != null && currentOwl.getShouldDisconnectOnBackground()) {
                if (currentOwl.getOwlPair() != null) {
                    ((OwlBLEInterface) currentOwl.getOwlPair()).disconnect();

                    // The paired unit is disconnected first and the current owl only 1000 ms
                    // later: the owl that was current when the app went to the background.
                    final Owl backgroundedOwl = currentOwl;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((OwlBLEInterface) backgroundedOwl).disconnect();
                        }
                    }, 1000);
                } else {
                    ((OwlBLEInterface) currentOwl).disconnect();
                }

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        AppLifecycleTracker appLifecycleTracker = new AppLifecycleTracker();
        appLifecycleTracker.listener = appLifecycleListener;
        registerActivityLifecycleCallbacks(appLifecycleTracker);

        FirebaseApp.initializeApp(this);
        ConfigurationManager.Companion.getConfig().initialize();

        // Set handler for PromiseKT
        Executor mainThread = command -> new Handler(Looper.getMainLooper()).post(command);

        // The same executor fills both queue slots, so every PromiseKT handler is posted to the
        // main looper whatever thread settles the promise.
        PMKConfiguration.INSTANCE.setQ(new PMKConfiguration.Value(mainThread, mainThread));
    }   // end onCreate

    public void setCurrentOwl(Owl owl) {
        currentOwl = owl;
    }   // end setCurrentOwl

    /**
     * Returns the pair only when an owl is set, it has a pair and usePairInstead is true. For
     * example, with usePairInstead true and no pair, it returns the current owl. With no owl set,
     * it returns null.
     */
    public Owl getCurrentOwlOrPair() {
        // If pair mode is on and the owl has a pair, use the pair
        if (currentOwl != null && currentOwl.getOwlPair() != null
                && getUsePairInstead()) {
            return currentOwl.getOwlPair();
        }
        else {
            return currentOwl;
        }
    }
    /**
     * Returns the owl given to setCurrentOwl even when pair mode is on.
     */
    public Owl getOnlyCurrentOwl() {
        return currentOwl;
    }

}   // end OwlApp
