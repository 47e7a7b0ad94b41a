package com.telteren.meetingowl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.telteren.meetingowl.activity.NearbyListActivity;
import com.telteren.meetingowl.activity.OwlHomeActivity;

import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.interfaces.OwlFeatureFlagInterface;
import com.telteren.meetingowl.models.types.OwlFeatureFlag;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.OwlDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.RegistrationServer;

/** The phone the app runs on in the tests: its settings, its main thread and what it shows. */
public final class Phone {

    private Phone() {
    }

    /** Location services, the location permission and Bluetooth all on, and the server up. */
    public static RegistrationServer ready() throws Exception {
        setLocationServices(true);
        grantLocation();
        setBluetooth(true);
        RegistrationServer server = new RegistrationServer(0);
        System.setProperty("owl.server.url", server.url());
        return server;
    }

    public static void setLocationServices(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    public static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The message of the alert dialog now showing, or null. */
    public static String alertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses a button of the alert dialog now showing. */
    public static void pressAlert(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows a list shows, each bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<RecyclerView.ViewHolder> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }

    /** The owls advertise, the user taps the first row of the nearby list and the app opens
     *  its next screen, whose intent is returned (null when it shows a dialog instead). */
    public static Intent tapFirstOwl(NearbyListActivity nearby, OwlDevice... owls) {
        for (OwlDevice owl : owls) {
            owl.advertise();
        }
        RecyclerView list = nearby.findViewById(R.id.nearby_list_recycler_view);
        waitFor("the owl row", () -> list.getAdapter().getItemCount() == 1);
        rows(list).get(0).itemView.performClick();
        waitFor("the next screen", () -> shadowOf(nearby).peekNextStartedActivity() != null || alertMessage() != null);
        for (OwlDevice owl : owls) {
            owl.settle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nearby).getNextStartedActivity();
    }

    /** Connects the owls from the nearby list and opens home, once its first requests are out. */
    public static ActivityController<OwlHomeActivity> home(NearbyListActivity nearby, OwlDevice... owls) {
        ActivityController<OwlHomeActivity> home = open(tapFirstOwl(nearby, owls));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Owl owl = ((OwlApp) RuntimeEnvironment.getApplication()).getOnlyCurrentOwl();
        waitFor("the owl's passcode", () -> owl.isPasscodeUnlocked() || owl.getPasscodeHash() != null);
        for (Map.Entry<String, Boolean> flag : owl instanceof OwlFeatureFlagInterface
                ? owls[0].featureFlags.entrySet() : Map.<String, Boolean>of().entrySet()) {
            waitFor("the owl's feature flags", () -> ((OwlFeatureFlagInterface) owl)
                    .isFeatureFlagEnabled(OwlFeatureFlag.from(flag.getKey())) == flag.getValue());
        }
        return home;
    }

    /** Drags a slider's thumb to the given progress, holding it there for a moment first. */
    public static void drag(SeekBar slider, int progress) {
        int width = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float from = slider.getPaddingLeft() + width * (float) slider.getProgress() / slider.getMax();
        float to = slider.getPaddingLeft() + width * (float) progress / slider.getMax();
        float y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the next activity that this one started. */
    public static <T extends Activity> ActivityController<T> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started", next != null);
        return open(next);
    }

    public static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }
}
