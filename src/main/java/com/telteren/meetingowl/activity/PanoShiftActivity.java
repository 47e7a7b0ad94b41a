/*
 * Runs the Pano Shift flow in one container, swapping a start fragment and a remote fragment.
 * onResume fetches the owl's locked region, preferring the zoom-capable interface, and always
 * returns to the start fragment. Switching to the remote keeps the screen on, deletes the
 * currently locked region, resets the display mode 500 ms later and swaps the remote in. While the
 * remote is showing, a DYNAMIC_PROPERTIES update with the owl AVAILABLE sends the user back to the
 * start fragment.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.PanoShiftRemoteFragment;
import com.telteren.meetingowl.fragment.PanoShiftStartFragment;
import com.telteren.meetingowl.models.OwlAngleZoomTiltRegion;
import com.telteren.meetingowl.models.OwlLockedRegion;
import com.telteren.meetingowl.models.interfaces.OwlDisplayModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlDisplayMode;
import com.telteren.meetingowl.models.types.OwlStatus;
import com.telteren.meetingowl.util.AndroidHelpers;

public class PanoShiftActivity extends BaseOwlActivity {
    private static final String TAG = "PanoShiftActivity";

    /**
     * The fragment last placed in the container; onAttributeUpdate uses its type to tell whether
     * the remote is showing.
     */
    private Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pano_shift);
        getActionBar().setTitle(R.string.pano_activity_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The zoom interface is checked first, so an owl with both interfaces takes only the zoom
        // path.
        if (currentOwl instanceof OwlRegionFocusZoomInterface) {
            OwlRegionFocusZoomInterface owlRegionFocusZoomInterface
                    = (OwlRegionFocusZoomInterface) currentOwl;
            owlRegionFocusZoomInterface.fetchLockedZoomRegion();
        } else if (currentOwl instanceof OwlRegionFocusInterface) {
            OwlRegionFocusInterface owlRegionFocusInterface
                    = (OwlRegionFocusInterface) currentOwl;
            owlRegionFocusInterface.fetchLockedRegion();
        }

        // Every resume lands on the start fragment, whichever fragment was showing before.
        showPanoShiftStartFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the keep-screen-on flag that showPanoShiftRemoteFragment sets, so it does not
        // last past this screen.
        AndroidHelpers.clearKeepScreenOn(this);
    }

    public void showPanoShiftStartFragment() {
        // the start screen does not keep the screen on, which the remote may have set
        AndroidHelpers.clearKeepScreenOn(this);
        currentFragment = new PanoShiftStartFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, currentFragment)
                .commit();
    }

    public void showPanoShiftRemoteFragment() {
        AndroidHelpers.keepScreenOn(this);

        // Deletes the currently locked region by id, zoom variant first; with no current region,
        // nothing is deleted.
        if (currentOwl instanceof OwlRegionFocusZoomInterface) {
            OwlRegionFocusZoomInterface owlRegionFocusZoomInterface
                    = (OwlRegionFocusZoomInterface) currentOwl;
            OwlAngleZoomTiltRegion zoomRegion = owlRegionFocusZoomInterface.getCurrentZoomRegion();
            if (zoomRegion != null) {
                owlRegionFocusZoomInterface.deleteLockedZoomRegion(zoomRegion.getId());
            }
        } else if (currentOwl instanceof OwlRegionFocusInterface) {
            OwlRegionFocusInterface owlRegionFocusInterface
                    = (OwlRegionFocusInterface) currentOwl;
            OwlLockedRegion currentRegion = owlRegionFocusInterface.getCurrentRegion();
            if (currentRegion != null) {
                owlRegionFocusInterface.deleteLockedRegion(currentRegion.getId());
            }
        }

        // The display mode is set to DEFAULT 500 ms later, after the delete request has been
        // issued, and only for owls that support display modes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentOwl instanceof OwlDisplayModeInterface) {
                    OwlDisplayModeInterface owlDisplayModeInterface
                            = (OwlDisplayModeInterface) currentOwl;
                    owlDisplayModeInterface.setDisplayMode(OwlDisplayMode.DEFAULT);
                }
            }
        }, 500);

        currentFragment = new PanoShiftRemoteFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, currentFragment)
                .commit();
    }

    /**
     * Shows nothing once the activity is finishing; otherwise a non-cancelable dialog offers OK or
     * the help desk page.
     */
    public void showPanoShiftNoMeetingAlert() {
        if(isFinishing()) return;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prompt_dialog_pano_no_meeting_title)
                .setCancelable(false)
                .setMessage(R.string.prompt_dialog_pano_no_meeting_body)
                .setNegativeButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_help_desk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(PanoShiftActivity.this, HelpActivity.class);
                        // The help screen opens at the start-meeting help URL taken from
                        // resources.
                        intent.putExtra(HelpActivity.HELP_DISPLAY_URL, getString(R.string.web_preset_help_start_meeting));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    public void onAttributeUpdate(OwlAttribute attribute) {
        if (attribute == OwlAttribute.DYNAMIC_PROPERTIES) {
            // Return to the start screen once the owl is available again while the remote is shown
            if (currentFragment instanceof PanoShiftRemoteFragment) {
                // The swap back to the start fragment runs only for region-focus owls whose status
                // is AVAILABLE, and it is posted to the UI thread for the fragment transaction.
                if (currentOwl instanceof OwlRegionFocusInterface
                        && currentOwl.getStatus() == OwlStatus.AVAILABLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPanoShiftStartFragment();
                        }
                    });
                }
            }
        }
    }
}
