/*
 * Serves as the container for Owl setup. onCreate registers a local receiver for
 * SETUP_STEP_DONE_EVENT, recovers the current Owl, requests its passcode and, for two API
 * versions, flashes the Owl's eyes after 1250 ms. Each onResume shows the start fragment while
 * setup steps remain and otherwise the done fragment. A completed fragment or the broadcast calls
 * nextStep, which launches the activity for the first remaining step in the fixed order REGISTER,
 * NAME, WIFI, TUTORIAL. Completing the done fragment finishes setup and opens the home screen, and
 * onDestroy unregisters the receiver.
 */
package com.telteren.meetingowl.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.SetupDoneFragment;
import com.telteren.meetingowl.fragment.SetupFragmentListener;
import com.telteren.meetingowl.fragment.SetupStartFragment;
import com.telteren.meetingowl.models.Owl_12;
import com.telteren.meetingowl.models.Owl_21;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlPasscodeSetInterface;
import com.telteren.meetingowl.models.interfaces.OwlSettingsInterface;
import com.telteren.meetingowl.models.types.OwlSetupStep;

// Activity that serves as "container" for all Setup Owl screen
public class SetupMainActivity extends BaseOwlActivity implements SetupFragmentListener {
    private static final String TAG = SetupMainActivity.class.getSimpleName();
    /**
     * Extra keys passed by nextStep: DISABLE_BACK goes to the name, Wi-Fi and tutorial screens,
     * MENU_OPTION_FINISH only to the tutorial; SETUP_STEP_DONE_EVENT is the local broadcast action
     * that triggers nextStep.
     */
    public static final String DISABLE_BACK = "com.telteren.meetingowl.DISABLE_BACK";
    public static final String MENU_OPTION_FINISH = "com.telteren.meetingowl.MENU_OPTION_FINISH";
    public static final String SETUP_STEP_DONE_EVENT = "com.telteren.meetingowl.SETUP_STEP_DONE_EVENT";

    /**
     * Set by showFragment; onFragmentStepCompleted reads it to tell the done page from the start
     * page.
     */
    private Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_container);
        // Registration comes before the early return below, so the unregister in onDestroy always
        // has a matching registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(SETUP_STEP_DONE_EVENT));

        // Mixpanel
        mixpanelTrack("SETUP:Start");

        if (currentOwl == null) {
            // Sanity check currentOwl object
            mixpanelTrack("DEBUG:SETUP:Warning>currentOwlWasNull");

            // Attempt to grab it from application
            currentOwl = ((OwlApp) this.getApplication()).getCurrentOwlOrPair();

            // If still null, return early
            if (currentOwl == null) {
                mixpanelTrack("DEBUG:SETUP:Warning>currentOwlWasNullAgain");
                if (currentOwl instanceof OwlBLEInterface) {
                    ((OwlBLEInterface) currentOwl).disconnect();
                }
                // Returning here skips the passcode request and the eye flash, but onResume still
                // runs and, because of its null check, shows the done fragment.
                return;
            }
        }

        // Request the Owl's passcode on setup start
        if (currentOwl instanceof OwlPasscodeSetInterface) {
            // Only the request is sent here; the passcode the Owl returns is handled outside this
            // activity.
            Log.d(TAG, "requesting owl passcode!!!");
            ((OwlPasscodeSetInterface) currentOwl).requestPasscode();
        } else {
            Log.d(TAG, "could not request owl passcode!!!");
        }

        // Attempt to flash Eyes when starting setup activity
        if (currentOwl.getAPIVersion() == Owl_12.API_VERSION || currentOwl.getAPIVersion() == Owl_21.API_VERSION) {
            // A Handler created without a looper argument posts to the thread running onCreate;
            // after 1250 ms the interface is tested again, since currentOwl may have been
            // reassigned in the meantime.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (currentOwl instanceof OwlSettingsInterface) {
                        ((OwlSettingsInterface) currentOwl).flashOwlEyes();
                    }
                }
            }, 1250);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so coming back from a step activity decides again between the
        // start page and the done page; a null Owl or an empty list of steps leads to the done
        // page.
        if (currentOwl != null && currentOwl.getSetupStepsRemaining().size() > 0) {
            showFragment(new SetupStartFragment());
        }
        else {
            mixpanelTrack("SETUP:ShowDonePage");
            showFragment(new SetupDoneFragment());
            // Home and up are disabled on the done page, so the user leaves only through the
            // page's own completion.
            this.getActionBar().setHomeButtonEnabled(false);
            this.getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onFragmentStepCompleted() {
        // Completing the done page ends setup; completing any other page moves to the next step.
        if (currentFragment instanceof SetupDoneFragment) {
            done();
        }
        else {
            nextStep();
        }
    }

    private void showFragment(Fragment fragment) {
        // currentFragment is updated right after the transaction is scheduled, so
        // onFragmentStepCompleted sees the new page even before the swap is drawn.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        currentFragment = fragment;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
        // The intent's contents are ignored; any SETUP_STEP_DONE_EVENT simply runs nextStep on the
        // UI thread.
        SetupMainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                nextStep();
            }
        });
        }
    };

    public void done() {
        // finish() marks this activity to close while the call continues, so the home activity
        // still starts and setup is no longer on the back stack.
        finish();
        // Bring up main activity
        Intent intent = new Intent(this, OwlHomeActivity.class);
        startActivity(intent);
    }

    public void nextStep() {
        // Steps are checked in a fixed order and only the first one found is launched; for
        // example, if NAME and WIFI remain, NameOwlActivity opens, and if none of the four steps
        // remain, nothing happens.
        if (currentOwl.getSetupStepsRemaining().contains(OwlSetupStep.REGISTER)) {
            // RegisterActivity is launched without the DISABLE_BACK extra, unlike the later steps.
            startActivity(new Intent(this, RegisterActivity.class));
        }
        else if (currentOwl.getSetupStepsRemaining().contains(OwlSetupStep.NAME)) {
            Intent intent = new Intent(this, NameOwlActivity.class);
            intent.putExtra(DISABLE_BACK, true);
            startActivity(intent);
        }
        else if (currentOwl.getSetupStepsRemaining().contains(OwlSetupStep.WIFI)) {
            Intent intent = new Intent(this, WifiSetupActivity.class);
            intent.putExtra(DISABLE_BACK, true);
            startActivity(intent);
        }
        else if (currentOwl.getSetupStepsRemaining().contains(OwlSetupStep.TUTORIAL)) {
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra(DISABLE_BACK, true);
            intent.putExtra(MENU_OPTION_FINISH, true);
            startActivity(intent);
        }
    }
}
