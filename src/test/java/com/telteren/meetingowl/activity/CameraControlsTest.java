/*
 * Tests the camera controls, region focus and pano shift screens against a simulated owl. The
 * inMeeting helper prepares an owl with a meeting active and the whiteboard and presenter mode
 * flags on. The open helper launches a screen with an optional lock mode extra and then lets one
 * second pass. The takeControl helper homes on the owl, opens region focus in a mode and presses
 * the control button. A first locked region must then appear on the owl before the test goes on.
 * Each test checks the owl's fields for what the app sent, or checks the no-meeting alert when
 * there is no meeting.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.PanoShiftRemoteFragment;
import com.telteren.meetingowl.fragment.RegionFocusJoystickFragment;
import com.telteren.meetingowl.fragment.RegionFocusRemoteFragment;
import com.telteren.meetingowl.models.interfaces.OwlRegionFocusZoomInterface;
import com.telteren.meetingowl.models.types.OwlCameraLockMode;
import com.telteren.meetingowl.widgets.RegionFocusSlider;

import org.junit.Test;

import java.time.Duration;

import standin.OwlDevice;

/** Camera controls, region focus and pano shift, against an owl in a meeting. */
public class CameraControlsTest extends NearbyTestCase {

    /**
     * Without meetingActive, the switches and the region control show the no-meeting alert instead
     * of sending anything; the test for that uses setUpOwl directly.
     */
    private OwlDevice inMeeting(int apiVersion, String serial) {
        OwlDevice owl = OwlHomeActivityTest.setUpOwl(apiVersion, serial);
        owl.meetingActive = true;
        // The whiteboard flag is what makes the whiteboard row visible on the controls screen.
        owl.featureFlags.put("enableWhiteboard", true);
        owl.featureFlags.put("enablePresenterMode", true);
        return owl;
    }

    private Activity open(Class<? extends Activity> type, OwlCameraLockMode mode) {
        Intent intent = new Intent(nearby, type);
        // With a null mode no extra is put, and the screen opens with whatever default it uses.
        if (mode != null) {
            intent.putExtra(CameraControlsActivity.CAMERA_LOCK_MODE, mode.getId());
        }
        Activity activity = Phone.open(intent).get();
        // One second of main-looper time lets the screen finish its start-up work before the test
        // touches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Opens region focus in the given mode and takes control, which locks a first region. */
    private Activity takeControl(OwlDevice owl, OwlCameraLockMode mode) {
        Phone.home(nearby, owl);
        Activity region = open(RegionFocusActivity.class, mode);
        // The shown fragment's control button is what asks the owl for a locked region.
        SetupFlowTest.shown(region).getView().findViewById(R.id.region_focus_control_button).performClick();
        // Waits for the owl to hold the new region so that callers can read its angle at once.
        Phone.waitFor("the region created", () -> owl.lockedRegion != null);
        return region;
    }

    @Test
    public void switchesChangeTheOwlAndLockCardsOpenRegionFocus() {
        OwlDevice owl = inMeeting(24, "1a2b3c4d");
        Phone.home(nearby, owl);
        Activity controls = open(CameraControlsActivity.class, null);

        assertEquals(View.VISIBLE, controls.findViewById(R.id.item_presenter_mode_container).getVisibility());
        assertEquals(View.VISIBLE, controls.findViewById(R.id.item_whiteboard_container).getVisibility());
        Switch pano = controls.findViewById(R.id.item_panorama_switch);
        // Panorama starts checked; the click below turns it off, which the owl records as display
        // mode 1.
        assertTrue(pano.isChecked());
        pano.performClick();
        Phone.waitFor("panorama off on the owl", () -> owl.displayMode == 1);
        ((Switch) controls.findViewById(R.id.item_presenter_mode_switch)).performClick();
        Phone.waitFor("presenter mode on the owl", () -> owl.presenting);

        controls.findViewById(R.id.item_camera_lock_zoom_container).performClick();
        // The lock row starts region focus; the mode travels as the CAMERA_LOCK_MODE extra, and -1
        // here means the extra was missing.
        Intent lock = shadowOf(controls).getNextStartedActivity();
        assertEquals(OwlCameraLockMode.CAMERA_LOCK_ZOOM.getId(), lock.getIntExtra(CameraControlsActivity.CAMERA_LOCK_MODE, -1));
        controls.findViewById(R.id.item_whiteboard_container).performClick();
        Intent whiteboard = shadowOf(controls).getNextStartedActivity();
        assertEquals(OwlCameraLockMode.WHITEBOARD_LOCK.getId(), whiteboard.getIntExtra(CameraControlsActivity.CAMERA_LOCK_MODE, -1));
    }

    @Test
    public void withoutAMeetingSwitchesAndLocksShowTheNoMeetingAlert() {
        OwlDevice owl = OwlHomeActivityTest.setUpOwl(24, "2b3c4d5e");
        Phone.home(nearby, owl);
        Activity controls = open(CameraControlsActivity.class, null);
        Switch pano = controls.findViewById(R.id.item_panorama_switch);
        pano.performClick();
        // Without a meeting, the switch shows the alert and stays checked.
        assertEquals(Phone.text(R.string.prompt_dialog_region_no_meeting_body), Phone.alertMessage());
        assertTrue(pano.isChecked());
        // Settling the owl first makes sure that no delayed command changed its display mode.
        owl.settle();
        assertEquals(0, owl.displayMode);

        Activity region = open(RegionFocusActivity.class, OwlCameraLockMode.CAMERA_LOCK);
        SetupFlowTest.shown(region).getView().findViewById(R.id.region_focus_control_button).performClick();
        assertEquals(Phone.text(R.string.prompt_dialog_region_no_meeting_body), Phone.alertMessage());
        // The control button sends nothing without a meeting, so no region exists.
        assertNull(owl.lockedRegion);
    }

    @Test
    public void remoteSliderCreatesMovesPinsAndDeletesTheLockedRegion() throws Exception {
        // The first argument selects which region focus fragment the app shows; 12 here leads to
        // the remote slider, while 24 leads to the joystick.
        OwlDevice owl = inMeeting(12, "3c4d5e6f");
        Activity region = takeControl(owl, OwlCameraLockMode.CAMERA_LOCK);
        assertTrue(SetupFlowTest.shown(region) instanceof RegionFocusRemoteFragment);
        // A newly taken region starts at angle 180.
        assertEquals(180, owl.lockedRegion.getInt("angle"));

        RegionFocusSlider slider = SetupFlowTest.shown(region).getView().findViewById(R.id.region_focus_slider);
        // Dragging the slider to 90 both moves the region and pins it on the owl.
        Phone.drag(slider, 90);
        Phone.waitFor("the region pinned at 90", () -> owl.lockedRegion != null && owl.lockedRegion.optInt("angle") == 90
                && owl.lockedRegion.optBoolean("pinned"));

        // Reset deletes the region on the owl and closes the region focus screen.
        SetupFlowTest.shown(region).getView().findViewById(R.id.region_focus_reset_button).performClick();
        Phone.waitFor("the region deleted", () -> owl.lockedRegion == null);
        assertTrue(region.isFinishing());
    }

    @Test
    public void joystickSetsAngleZoomAndTilt() throws Exception {
        OwlDevice owl = inMeeting(24, "4d5e6f70");
        Activity region = takeControl(owl, OwlCameraLockMode.CAMERA_LOCK_ZOOM);
        assertTrue(SetupFlowTest.shown(region) instanceof RegionFocusJoystickFragment);
        View joystick = SetupFlowTest.shown(region).getView();

        // Each drag starts from the region as the app last heard it from the owl.
        OwlRegionFocusZoomInterface app = (OwlRegionFocusZoomInterface) ((OwlApp) region.getApplication()).getOnlyCurrentOwl();
        Phone.drag(joystick.findViewById(R.id.region_focus_slider), 45);
        Phone.waitFor("the angle", () -> owl.lockedRegion.optInt("angle") == 45 && app.getCurrentZoomRegion().getAngle() == 45);
        // Dragging the zoom slider to 50 is expected to give a zoom of 1.5; the 0.02 tolerance
        // absorbs rounding between slider steps and the stored double.
        Phone.drag(joystick.findViewById(R.id.region_focus_zoom_slider), 50);
        Phone.waitFor("the zoom", () -> Math.abs(owl.lockedRegion.optDouble("zoom") - 1.5) < 0.02
                && Math.abs(app.getCurrentZoomRegion().getZoom() - 1.5) < 0.02);
        RegionFocusSlider tilt = joystick.findViewById(R.id.region_focus_slider_tilt);
        // Dragging tilt to its maximum must give a positive tilt and pin the region.
        Phone.drag(tilt, tilt.getMax());
        Phone.waitFor("the tilt", () -> owl.lockedRegion.optInt("tilt") > 0 && owl.lockedRegion.optBoolean("pinned"));
        // Changing tilt must leave the angle set by the first drag at 45.
        assertEquals(45, owl.lockedRegion.getInt("angle"));
    }

    @Test
    public void panoShiftSliderShiftsThePanorama() {
        OwlDevice owl = inMeeting(21, "5e6f7081");
        Phone.home(nearby, owl);
        Activity pano = open(PanoShiftActivity.class, null);
        SetupFlowTest.shown(pano).getView().findViewById(R.id.pano_shift_control_button).performClick();
        // Taking control swaps in the remote fragment; the one second of idling lets that fragment
        // transaction happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(SetupFlowTest.shown(pano) instanceof PanoShiftRemoteFragment);
        // Pano shift reuses the region focus slider id; dragging it to 270 sets the owl's shift
        // angle.
        Phone.drag(SetupFlowTest.shown(pano).getView().findViewById(R.id.region_focus_slider), 270);
        Phone.waitFor("the shifted panorama", () -> owl.panoShiftAngle == 270);

        SetupFlowTest.shown(pano).getView().findViewById(R.id.pano_shift_reset_button).performClick();
        Phone.waitFor("the panorama back", () -> owl.panoShiftAngle == 0);
        // Pano shift moves the panorama and creates no locked region.
        assertFalse(owl.lockedRegion != null);
    }
}
