/*
 * Screen of camera controls for the current owl device. Its entries open RegionFocusActivity in
 * one of three lock modes, and two switches set panorama display mode and presenter mode. onCreate
 * resolves currentOwl and shows each card only when the device's interfaces, feature flags and,
 * for presenter mode, software version allow it. A switch change is sent to the device only while
 * its status is BUSY; otherwise an alert shows and the switch is reverted. Device updates arrive
 * through onAttributeUpdate and the feature-flag listener, which is registered in onResume and
 * cleared in onPause; both post view changes with runOnUiThread.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlDisplayModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlFeatureFlagInterface;
import com.telteren.meetingowl.models.interfaces.OwlFeatureFlagListener;
import com.telteren.meetingowl.models.interfaces.OwlPresenterModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusInterface;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomInterface;
import com.telteren.meetingowl.models.interfaces.OwlWhiteboardStateInterface;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCameraLockMode;
import com.telteren.meetingowl.models.types.OwlDisplayMode;
import com.telteren.meetingowl.models.types.OwlFeatureFlag;
import com.telteren.meetingowl.models.types.OwlStatus;

public class CameraControlsActivity extends BaseOwlActivity {

    private static final String TAG = "CameraControlsActivity";

    /**
     * Intent extra key under which the goto methods store an OwlCameraLockMode id for
     * RegionFocusActivity.
     */
    public static final String CAMERA_LOCK_MODE = "com.telteren.meetingowl.CAMERA_LOCK_MODE";

    private TextView whiteboardModeTextLabel;
    private View whiteboardCard;
    private Switch panoramaSwitch;
    /**
     * Kept in a field so onAttributeUpdate can reattach this same listener after it syncs the
     * switch without triggering it.
     */
    private CompoundButton.OnCheckedChangeListener panoramaSwitchListener;
    private View presenterModeCard;
    private Switch presenterModeSwitch;
    /**
     * Kept for the same reason as panoramaSwitchListener: onAttributeUpdate detaches it and then
     * restores it.
     */
    private CompoundButton.OnCheckedChangeListener presenterModeSwitchListener;

    /**
     * Called when the device's feature flags change. It can only reveal the whiteboard and
     * presenter cards, never hide them, and it posts to the UI thread whatever thread invokes it.
     */
    private OwlFeatureFlagListener featureFlagListener = new OwlFeatureFlagListener() {
        @Override
        public void onFeatureFlagUpdate() {
            // The cards are only read here after onCreate has set them, because the listener is
            // registered in onResume and only when currentOwl is non-null.
            if (currentOwl instanceof OwlFeatureFlagInterface &&
                    ((OwlFeatureFlagInterface) currentOwl).isFeatureFlagEnabled(OwlFeatureFlag.WHITEBOARD)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        whiteboardCard.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (currentOwl instanceof OwlFeatureFlagInterface &&
                    ((OwlFeatureFlagInterface) currentOwl).isFeatureFlagEnabled(OwlFeatureFlag.PRESENTER_MODE)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        presenterModeCard.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_controls);
        mixpanelTrack("CAMERACONTROLS:Start");

        // The inherited currentOwl may be unset. It falls back to the app's current or paired owl,
        // and the screen is only built once a device is found.
        if (currentOwl == null) {
            mixpanelTrack("DEBUG:CAMERACONTROLS:Warning>currentOwlWasNull");
            currentOwl = ((OwlApp) getApplication()).getCurrentOwlOrPair();
            if (currentOwl == null) {
                mixpanelTrack("DEBUG:CAMERACONTROLS:Warning>currentOwlWasNullAgain");
                if (currentOwl instanceof OwlBLEInterface) {
                    ((OwlBLEInterface) currentOwl).disconnect();
                }
                // Returning here leaves every view field null; onResume's instanceof checks and
                // onAttributeUpdate's null guards tolerate that.
                return;
            }
        }

        View cameraLockRegionContainer = findViewById(R.id.item_camera_lock_container);
        cameraLockRegionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoCameraLock();
            }
        });

        View cameraLockZoomContainer = findViewById(R.id.item_camera_lock_zoom_container);
        // Devices with whiteboard state get the zoom lock entry in place of the plain region lock
        // entry.
        if (currentOwl instanceof OwlWhiteboardStateInterface) {
            cameraLockZoomContainer.setVisibility(View.VISIBLE);
            cameraLockRegionContainer.setVisibility(View.GONE);
        }
        cameraLockZoomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoCameraLockZoom();
            }
        });

        whiteboardCard = findViewById(R.id.item_whiteboard_container);
        // The whiteboard card shows only when the device has whiteboard state and the WHITEBOARD
        // flag is on. Its click handler is set either way, because featureFlagListener may reveal
        // the card later.
        if (currentOwl instanceof OwlWhiteboardStateInterface &&
                ((OwlFeatureFlagInterface) currentOwl).isFeatureFlagEnabled(OwlFeatureFlag.WHITEBOARD)) {
            whiteboardModeTextLabel = findViewById(R.id.item_whiteboard_label);
            // Html.fromHtml renders the label with a small superscript BETA marker after a
            // non-breaking space.
            whiteboardModeTextLabel.setText(
                    Html.fromHtml(getString(R.string.camera_controls_list_item_whiteboard_text) + "<sup><small>&nbsp;BETA</small></sup>"));
            whiteboardCard.setVisibility(View.VISIBLE);
        }
        whiteboardCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWhiteboard();
            }
        });

        // pano
        View panoramaView = findViewById(R.id.item_panorama_container);
        panoramaSwitch = findViewById(R.id.item_panorama_switch);
        if (currentOwl instanceof OwlDisplayModeInterface) {
            panoramaView.setVisibility(View.VISIBLE);
            // The switch is checked only for DEFAULT; any other display mode leaves it unchecked.
            if (((OwlDisplayModeInterface) currentOwl).getDisplayMode().equals(OwlDisplayMode.DEFAULT)) {
                panoramaSwitch.setChecked(true);
            } else {
                panoramaSwitch.setChecked(false);
            }
        }
        // Checked sends DEFAULT and unchecked sends NO_PANO. It reads panoramaSwitch.isChecked(),
        // which matches the isChecked argument.
        panoramaSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // currentOwl is non-null here, since the listener is attached only after the early
                // return for a missing device.
                if (currentOwl.getStatus() == OwlStatus.BUSY) {
                    if (currentOwl instanceof OwlDisplayModeInterface) {
                        if (panoramaSwitch.isChecked()) {
                            mixpanelTrack("CAMERACONTROLS:UserToggledPano360:On");
                            ((OwlDisplayModeInterface) currentOwl).setDisplayMode(OwlDisplayMode.DEFAULT);
                        } else {
                            mixpanelTrack("CAMERACONTROLS:UserToggledPano360:Off");
                            ((OwlDisplayModeInterface) currentOwl).setDisplayMode(OwlDisplayMode.NO_PANO);
                        }
                    }
                } else {
                    // Outside a meeting nothing is sent and the switch is set back to checked,
                    // without this listener, so the alert shows once.
                    showRegionFocusNoMeetingAlert();
                    panoramaSwitch.setOnCheckedChangeListener(null);
                    panoramaSwitch.setChecked(true);
                    // Passing this reattaches the same anonymous instance that
                    // panoramaSwitchListener holds.
                    panoramaSwitch.setOnCheckedChangeListener(this);
                }
            }
        };
        panoramaSwitch.setOnCheckedChangeListener(panoramaSwitchListener);

        // presenter
        presenterModeCard = findViewById(R.id.item_presenter_mode_container);
        presenterModeSwitch = findViewById(R.id.item_presenter_mode_switch);
        // All three conditions must hold for the card to show. As a trace, 2020000 passes
        // isFWVersionValid. Any value from 99000000 to 100020000 inclusive fails both tests.
        // 100020001 passes isPrereleaseFWVersion.
        boolean isPresenterModeFFEnabled = (currentOwl instanceof OwlFeatureFlagInterface &&
                ((OwlFeatureFlagInterface) currentOwl).isFeatureFlagEnabled(OwlFeatureFlag.PRESENTER_MODE));
        boolean isFWVersionValid = (currentOwl.getSoftwareVersionInt() >= 2020000 &&
                currentOwl.getSoftwareVersionInt() < 99000000);
        boolean isPrereleaseFWVersion = currentOwl.getSoftwareVersionInt() > 100020000;
        if (currentOwl instanceof OwlPresenterModeInterface &&
                isPresenterModeFFEnabled &&
                (isFWVersionValid || isPrereleaseFWVersion)
                ) {
            presenterModeCard.setVisibility(View.VISIBLE);
            // The initial switch state mirrors whether the device reports it is presenting.
            if (((OwlPresenterModeInterface) currentOwl).isPresenting()) {
                presenterModeSwitch.setChecked(true);
            } else {
                presenterModeSwitch.setChecked(false);
            }
        }
        // Follows the same BUSY rule as the panorama listener: checked sends
        // setPresenterMode(true) and unchecked sends false.
        presenterModeSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (currentOwl.getStatus() == OwlStatus.BUSY) {
                    if (currentOwl instanceof OwlPresenterModeInterface) {
                        if (presenterModeSwitch.isChecked()) {
                            mixpanelTrack("CAMERACONTROLS:UserToggledPresenterMode:On");
                            ((OwlPresenterModeInterface) currentOwl).setPresenterMode(true);
                        } else {
                            mixpanelTrack("CAMERACONTROLS:UserToggledPresenterMode:Off");
                            ((OwlPresenterModeInterface) currentOwl).setPresenterMode(false);
                        }
                    }
                } else {
                    // Outside a meeting the switch is set back to unchecked, without this listener.
                    showRegionFocusNoMeetingAlert();
                    presenterModeSwitch.setOnCheckedChangeListener(null);
                    presenterModeSwitch.setChecked(false);
                    presenterModeSwitch.setOnCheckedChangeListener(this);
                }
            }
        };
        presenterModeSwitch.setOnCheckedChangeListener(presenterModeSwitchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set only when a device was resolved, matching the early return in onCreate.
        if (currentOwl != null) {
            getActionBar().setTitle(R.string.activity_camera_controls_title);
        }
        // Paired with onPause, which clears the listener so flag updates don't reach a paused
        // screen.
        if (currentOwl instanceof OwlFeatureFlagInterface) {
            ((OwlFeatureFlagInterface) currentOwl).setFeatureFlagListener(featureFlagListener);
        }
        // A device with both interfaces gets only the zoom request, because the zoom interface is
        // tested first. A device with neither interface gets no request.
        if (currentOwl instanceof OwlRegionFocusZoomInterface) {
            ((OwlRegionFocusZoomInterface) currentOwl).requestZoomMeetingInfo();
        } else if (currentOwl instanceof OwlRegionFocusInterface) {
            ((OwlRegionFocusInterface) currentOwl).requestMeetingInfo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers it again
        if (currentOwl instanceof OwlFeatureFlagInterface) {
            ((OwlFeatureFlagInterface) currentOwl).setFeatureFlagListener(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help_link, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case breaks and then falls through to the superclass, whose result is returned for
        // every item.
        switch (item.getItemId()) {
            case R.id.menu_about_disconnect:
                // Only BLE devices can be disconnected from this menu; for others the item does
                // nothing.
                if (currentOwl instanceof OwlBLEInterface) {
                    ((OwlBLEInterface) currentOwl).disconnect();
                }
                break;

            case R.id.menu_about_reconnect:
                if (currentOwl != null) {
                    currentOwl.forceReconnect();
                }
                break;

            case R.id.menu_nearby_help:
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The three goto methods differ only in the OwlCameraLockMode id placed under
     * CAMERA_LOCK_MODE.
     */
    private void gotoCameraLock() {
        Intent intent = new Intent(this, RegionFocusActivity.class);
        intent.putExtra(CAMERA_LOCK_MODE, OwlCameraLockMode.CAMERA_LOCK.getId());
        startActivity(intent);
    }

    private void gotoCameraLockZoom() {
        Intent intent = new Intent(this, RegionFocusActivity.class);
        intent.putExtra(CAMERA_LOCK_MODE, OwlCameraLockMode.CAMERA_LOCK_ZOOM.getId());
        startActivity(intent);
    }

    private void gotoWhiteboard() {
        Intent intent = new Intent(this, RegionFocusActivity.class);
        intent.putExtra(CAMERA_LOCK_MODE, OwlCameraLockMode.WHITEBOARD_LOCK.getId());
        startActivity(intent);
    }

    /**
     * Called by both switch listeners when the device isn't BUSY. It shows nothing once the
     * activity is finishing, because a dialog can't be attached to a finishing window.
     */
    public void showRegionFocusNoMeetingAlert() {
        if (isFinishing()) {
            return;
        }

        (new AlertDialog.Builder(this))
                .setTitle(R.string.prompt_dialog_region_no_meeting_title)
                .setCancelable(false)
                .setMessage(R.string.prompt_dialog_region_no_meeting_body)
                .setNegativeButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_help_desk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(CameraControlsActivity.this, HelpActivity.class);
                        // HelpActivity reads this extra in onCreate and opens the start-meeting
                        // help page in place of its default page.
                        intent.putExtra(HelpActivity.HELP_DISPLAY_URL, getString(R.string.web_preset_help_start_meeting));
                        startActivity(intent);
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Callbacks
     */

    @Override
    public void onAttributeUpdate(OwlAttribute attribute) {
        // Only DYNAMIC_PROPERTIES is handled. Device values are read on the calling thread,
        // captured as finals, then applied on the UI thread.
        if (attribute == OwlAttribute.DYNAMIC_PROPERTIES) {
            if (currentOwl instanceof OwlDisplayModeInterface) {
                final OwlDisplayMode mode = ((OwlDisplayModeInterface) currentOwl).getDisplayMode();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The switch is null if onCreate returned early without a device.
                        if (panoramaSwitch == null) {
                            return;
                        }
                        // The listener is detached while syncing, so the setChecked below isn't
                        // sent back to the device as a user toggle.
                        panoramaSwitch.setOnCheckedChangeListener(null);
                        // The switch changes only when it disagrees with the device. A mode that
                        // is neither DEFAULT nor NO_PANO leaves it as it is.
                        if (mode.equals(OwlDisplayMode.DEFAULT) && !panoramaSwitch.isChecked()) {
                            panoramaSwitch.setChecked(true);
                        } else if (mode.equals(OwlDisplayMode.NO_PANO) && panoramaSwitch.isChecked()) {
                            panoramaSwitch.setChecked(false);
                        }
                        panoramaSwitch.setOnCheckedChangeListener(panoramaSwitchListener);
                    }
                });
            }
            if (currentOwl instanceof OwlPresenterModeInterface) {
                final boolean isPresenting = ((OwlPresenterModeInterface) currentOwl).isPresenting();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (presenterModeSwitch == null) {
                            return;
                        }
                        // This uses the same detach, sync and reattach sequence as the panorama
                        // switch, driven by isPresenting.
                        presenterModeSwitch.setOnCheckedChangeListener(null);
                        if (isPresenting && !presenterModeSwitch.isChecked()) {
                            presenterModeSwitch.setChecked(true);
                        } else if (!isPresenting && presenterModeSwitch.isChecked()) {
                            presenterModeSwitch.setChecked(false);
                        }
                        presenterModeSwitch.setOnCheckedChangeListener(presenterModeSwitchListener);
                    }
                });
            }
        }
    }
}
