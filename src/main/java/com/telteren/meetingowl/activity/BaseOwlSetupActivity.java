/*
 * Base for setup screens. Intent extras decide whether Up navigation is hidden and whether the
 * options menu offers Skip or Finish. Either button tracks an event and calls proceed, which
 * removes this screen's step from the device's remaining steps, finishes the activity and sends
 * SETUP_STEP_DONE_EVENT as a local broadcast. Subclasses supply their step by overriding
 * getSetupStep; with the default null, finishStep and the no-argument setStepComplete do nothing.
 */
package com.telteren.meetingowl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.types.OwlSetupStep;
import com.telteren.meetingowl.util.AndroidHelpers;

public class BaseOwlSetupActivity  extends BaseOwlActivity {

    private boolean disableBack = false;
    private boolean menuOptionFinish = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableBack = getIntent().getBooleanExtra(SetupMainActivity.DISABLE_BACK, false);
        menuOptionFinish = getIntent().getBooleanExtra(SetupMainActivity.MENU_OPTION_FINISH, false);
        // Hides Up navigation when the extra disables back, overriding the enabled state set by
        // the superclass.
        getActionBar().setHomeButtonEnabled(!disableBack);
        getActionBar().setDisplayHomeAsUpEnabled(!disableBack);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With back navigation enabled, no menu is shown and false is returned.
        if (disableBack) {
            if (menuOptionFinish) {
                getMenuInflater().inflate(R.menu.menu_setup_finish, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_setup_skip, menu);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.menu_setup_skip_button) {
            mixpanelTrack(getSetupStep().toString() + ":SkipPressed");
            // Skipping the WiFi step also marks REGISTER as completed on the device.
            if (getSetupStep().equals(OwlSetupStep.WIFI)) {
                // If skipping WiFi, mark registration as complete
                setStepComplete(OwlSetupStep.REGISTER);
            }
            proceed();
        } else if (item.getItemId() == R.id.menu_setup_finish_button) {
            mixpanelTrack(getSetupStep().toString() + ":FinishPressed");
            proceed();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    public void proceed() {
        AndroidHelpers.hideKeyboard(this);
        finishStep();

        finish();
        // The broadcast follows the finish request, which lets the listener know the step is done.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SetupMainActivity.SETUP_STEP_DONE_EVENT));
    }

    protected void setStepComplete() {
        if (currentOwl!= null && getSetupStep() != null)
            currentOwl.setupStepCompleted(getSetupStep());
    }

    protected void setStepComplete(OwlSetupStep setupStep) {
        if (currentOwl != null && setupStep != null) {
            currentOwl.setupStepCompleted(setupStep);
        }
    }

    private void finishStep() {
        if (currentOwl != null && getSetupStep() != null) {
            // The contains check makes removing a step that is already gone a no-op.
            if (currentOwl.getSetupStepsRemaining().contains(getSetupStep()))
                currentOwl.getSetupStepsRemaining().remove(getSetupStep());
        }
    }

    protected OwlSetupStep getSetupStep() {
        return null;
    }

}
