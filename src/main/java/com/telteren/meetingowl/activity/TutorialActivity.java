/*
 * Runs the Owl tutorial as a chain of fragments in one container and tracks the visible one in
 * currentFragment. onFragmentStepCompleted moves forward and onBackPressed moves back, both
 * choosing the next screen from the type of currentFragment. The software selection screen is
 * shown only while TUTORIAL is still a remaining setup step and the device language is not
 * Japanese. When the tutorial ends, proceed marks the step complete before handing over to the
 * base activity.
 */
package com.telteren.meetingowl.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.SetupDoneFragment;
import com.telteren.meetingowl.fragment.SetupFragmentListener;
import com.telteren.meetingowl.fragment.tutorial.TutorialPlacementFragment;
import com.telteren.meetingowl.fragment.tutorial.TutorialSoftwareSelectionFragment;
import com.telteren.meetingowl.fragment.tutorial.TutorialSoftwareSetupFragment;
import com.telteren.meetingowl.fragment.tutorial.TutorialStartFragment;
import com.telteren.meetingowl.models.types.OwlSetupStep;

import java.util.Locale;

public class TutorialActivity extends BaseOwlSetupActivity implements SetupFragmentListener {
    private final static String TAG = TutorialActivity.class.getSimpleName();

    /**
     * Updated in showFragment right after each commit, so the next forward or back decision sees
     * the new screen even before the transaction has run.
     */
    private Fragment currentFragment = null;

    @Override
    protected OwlSetupStep getSetupStep() {
        return OwlSetupStep.TUTORIAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_container);
        getActionBar().setTitle(R.string.tutorial_activity_title);

        mixpanelTrack("TUTORIAL:Start");

        showStartFragment();
    }

    @Override
    public void onBackPressed() {
        // Step back through the tutorial screens before leaving the activity

        if (currentFragment instanceof TutorialPlacementFragment) {
            showStartFragment();
        } else if (currentFragment instanceof TutorialSoftwareSetupFragment) {
            // the way back matches the way forward, which skips the selection for Japanese users
            if (isPartOfSetup() && !Locale.getDefault().getLanguage().equals((new Locale("ja")).getLanguage())) {
                showSoftwareSelectFragment();
            } else {
                showPlacementFragment();
            }
        } else if (currentFragment instanceof TutorialSoftwareSelectionFragment) {
            showPlacementFragment();
        } else {
            super.onBackPressed();
        }
    }


    public void showStartFragment() {
        showFragment(new TutorialStartFragment());
    }

    public void showPlacementFragment() {
        showFragment(new TutorialPlacementFragment());
    }

    public void showSoftwareSetupFragment() {
        showFragment(new TutorialSoftwareSetupFragment());
    }

    public void showSoftwareSelectFragment() {
        showFragment(new TutorialSoftwareSelectionFragment());
    }

    public void showSetupDoneFragment() {
        showFragment(new SetupDoneFragment());
    }

    @Override
    public void onFragmentStepCompleted() {
        // Specific flow defined with software setup

        if (currentFragment instanceof TutorialStartFragment) {
            showPlacementFragment();
        } else if (currentFragment instanceof TutorialPlacementFragment) {
            if (this.isPartOfSetup() && !Locale.getDefault().getLanguage().equals((new Locale("ja")).getLanguage())) { // Skip software selection for Japanese users
                showSoftwareSelectFragment();
            } else {
                showSoftwareSetupFragment();
            }
        } else if (currentFragment instanceof TutorialSoftwareSelectionFragment) {
            showSoftwareSetupFragment();
        } else if (currentFragment instanceof TutorialSoftwareSetupFragment) {
            // During setup the activity moves on directly; a tutorial opened outside setup shows
            // the done screen first, and completing that reaches the final else and proceeds.
            if (this.isPartOfSetup()) {
                proceed();
            } else {
                showSetupDoneFragment();
            }
        } else {
            proceed();
        }
    }

    /**
     * True only when an owl is loaded and TUTORIAL is still in its remaining steps; a null
     * currentOwl counts as outside setup.
     */
    private boolean isPartOfSetup() {
        return (null != currentOwl && currentOwl.getSetupStepsRemaining().contains(OwlSetupStep.TUTORIAL));
    }

    @Override
    public void proceed() {
        // Mark the tutorial step complete before moving on

        setStepComplete();

        super.proceed();
    }

    /**
     * Replaces whatever is in R.id.container, so no back stack is built and back navigation is
     * handled by onBackPressed alone.
     */
    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        currentFragment = fragment;
    }
}
