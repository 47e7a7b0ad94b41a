/*
 * Hosts the region-focus screens, choosing a fragment on every resume. When the Owl is BUSY and
 * already has a region (a zoom region for Owls with the zoom interface, otherwise a plain region),
 * it shows a remote control; in every other case it shows a start screen. The camera lock mode
 * read from the launching intent decides whether that remote is RegionFocusRemoteFragment or
 * RegionFocusJoystickFragment. The screen is kept on while a remote is shown and released on every
 * pause. A dynamic-properties update that arrives while the remote fragment is up sends the screen
 * back to the start fragment once the Owl reports AVAILABLE.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.RegionFocusJoystickFragment;
import com.telteren.meetingowl.fragment.RegionFocusRemoteFragment;
import com.telteren.meetingowl.fragment.RegionFocusStartFragment;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCameraLockMode;
import com.telteren.meetingowl.models.types.OwlStatus;
import com.telteren.meetingowl.util.AndroidHelpers;

// Activity that displays different options for controlling the Region Focus feature
public class RegionFocusActivity extends BaseOwlActivity {
    private static final String TAG = RegionFocusActivity.class.getSimpleName();

    /**
     * Holds the fragment most recently placed in the container; onAttributeUpdate tests its type.
     */
    private Fragment currentFragment = null;

    /**
     * Public and defaulting to CAMERA_LOCK; onCreate overwrites it from the intent extra.
     */
    public OwlCameraLockMode camLockMode = OwlCameraLockMode.CAMERA_LOCK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_focus);
        this.getActionBar().setTitle(R.string.camera_controls_list_item_camera_lock_text);

        Intent activityIntent = getIntent();
        // A missing extra falls back to CAMERA_LOCK's id, so a plain launch leads to
        // RegionFocusRemoteFragment.
        int camLockModeId =
                activityIntent.getIntExtra(CameraControlsActivity.CAMERA_LOCK_MODE, OwlCameraLockMode.CAMERA_LOCK.getId());

        camLockMode = OwlCameraLockMode.from(camLockModeId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sanity check currentOwl object
        if (currentOwl == null) {
            // A null currentOwl is logged and then fetched again from OwlApp; if that also fails,
            // the method returns before any fragment is placed, so the container stays as the
            // layout left it.
            mixpanelTrack("DEBUG:REGION:Warning>currentOwlWasNull");

            // Attempt to grab it from application
            currentOwl = ((OwlApp) this.getApplication()).getCurrentOwlOrPair();

            // If still null, return early
            if (currentOwl == null) {
                mixpanelTrack("DEBUG:REGION:Warning>currentOwlWasNullAgain");
                if (currentOwl instanceof OwlBLEInterface) {
                    ((OwlBLEInterface) currentOwl).disconnect();
                }
                return;
            }
        }

        // The remote is chosen only when the Owl is BUSY and has a region; BUSY without a region,
        // or any other status, falls through to the start fragment.
        if (currentOwl.getStatus() == OwlStatus.BUSY) {
            boolean regionSet = false;
            // The zoom interface is tested first, so an Owl that implements both interfaces is
            // judged only by its zoom region.
            if (currentOwl instanceof OwlRegionFocusZoomInterface) {
                regionSet = (((OwlRegionFocusZoomInterface) currentOwl).getCurrentZoomRegion() != null);
            }
            else if (currentOwl instanceof OwlRegionFocusInterface) {
                regionSet = (((OwlRegionFocusInterface) currentOwl).getCurrentRegion() != null);
            }

            if (regionSet) {
                showRegionFocusRemoteFragment();
                return;
            }
        }

        // Default fragment
        showRegionFocusStartFragment();
    }

    @Override
    protected void onPause() {
        // The keep-screen-on flag set by showRegionFocusRemoteFragment is cleared on every pause;
        // the next onResume chooses the fragment again and sets the flag again if a remote is
        // shown.
        super.onPause();
        // Clear keep screen on flag
        AndroidHelpers.clearKeepScreenOn(this);
    }

    // Show the Region Focus start fragment
    public void showRegionFocusStartFragment() {
        // replace swaps out whatever is in the container; commit schedules the change, while
        // currentFragment is updated at once.
        currentFragment = new RegionFocusStartFragment();
        getFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
    }

    // Show the Region Focus Remote where user can drag/lock what region is active
    public void showRegionFocusRemoteFragment() {
        // The screen is kept on for both remote kinds, before the mode is checked.
        AndroidHelpers.keepScreenOn(this);

        // Any mode other than CAMERA_LOCK gets the joystick fragment.
        if (camLockMode.equals(OwlCameraLockMode.CAMERA_LOCK)) {
            currentFragment = new RegionFocusRemoteFragment();
            getFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
        } else {
            currentFragment = new RegionFocusJoystickFragment();
            getFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
        }
    }

    // Alerts the user that no meeting is in progress
    public void showRegionFocusNoMeetingAlert() {
        // No dialog is shown for an activity that is finishing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.prompt_dialog_region_no_meeting_title)
                .setCancelable(false)
                .setMessage(R.string.prompt_dialog_region_no_meeting_body)
                .setNegativeButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_help_desk, new DialogInterface.OnClickListener() {
                    // The help-desk button opens HelpActivity at the start-meeting help page and
                    // then closes the dialog.
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(RegionFocusActivity.this, HelpActivity.class);
                        intent.putExtra(HelpActivity.HELP_DISPLAY_URL, getString(R.string.web_preset_help_start_meeting));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    // Attribute update
    @Override
    public void onAttributeUpdate(OwlAttribute attr) {
        // When the response from a dynamic properties read request returns
        // Only applies if the Camera Lock Mode is selected
        if (attr == OwlAttribute.DYNAMIC_PROPERTIES) {
            // Only the remote fragment is swapped back; the joystick fragment and the start
            // fragment stay as they are when this update arrives.
            if (currentFragment instanceof RegionFocusRemoteFragment) {
                // If one meeting is in progress, don't do anything.
                // Otherwise, display the start fragment
                if (currentOwl instanceof OwlRegionFocusInterface) {
                    if (currentOwl.getStatus() == OwlStatus.AVAILABLE) {
                        // The switch is posted to the UI thread so the fragment transaction runs
                        // there.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showRegionFocusStartFragment();
                            }
                        });
                    }
                }
            }
        }
    }
}
