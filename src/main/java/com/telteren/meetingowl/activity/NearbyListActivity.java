/*
 * Shows the Owls that BLEScanner finds nearby, connects to the one the user taps and then to its
 * paired Owl, and opens either the setup flow or the home screen. Each onResume checks location
 * services, the location permission and Bluetooth, then drops any existing connection and restarts
 * periodic scanning. If a check fails, it shows one blocking dialog at a time. A tap stops
 * scanning and connects the primary; its onConnect connects the pair, and a DYNAMIC_PROPERTIES
 * update then calls proceed. That update comes from the primary when it has no pair, and from the
 * pair otherwise. selectedOwl, selectedOwlPair and the app's current Owl are shared by both
 * listeners and by the lifecycle methods.
 */
package com.telteren.meetingowl.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.adapter.OwlListAdapter;
import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlListener;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlBLEFailureMode;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.service.BLEScanner;
import com.telteren.meetingowl.util.AndroidHelpers;
import com.telteren.meetingowl.util.network.AppVersionChecker;
import com.telteren.meetingowl.util.network.OwlNetworkConnection;

import java.util.List;

public class NearbyListActivity extends Activity {

    /**
     * Log tag used by the connection and permission messages below.
     */
    private final static String TAG = NearbyListActivity.class.getSimpleName();

    private final int NO_OWLS_DETECTED_TIMEOUT = 15;
    /**
     * Passed to startActivityForResult for the system Bluetooth prompt; the state is checked again
     * in onResume when the user comes back.
     */
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * Matched in onRequestPermissionsResult to pick out the location permission request made by
     * promptLocationPermissions.
     */
    private final int PERMISSION_REQUEST_CODE = 2;
    /**
     * Passed to startActivityForResult for the location settings screen; as with Bluetooth,
     * onResume repeats the checks on return.
     */
    private final int REQUEST_ENABLE_LOCATION = 3;

    /**
     * The Owl being connected or already connected from this screen. It is set on tap and cleared
     * on resume, on disconnect and on connect failure. While it is non-null, refreshOwlListDisplay
     * does not redraw the list.
     */
    private Owl selectedOwl;
    /**
     * The pair of selectedOwl, set only after the primary reports onConnect; owlPairListener
     * clears it on disconnect or failure.
     */
    private Owl selectedOwlPair;
    private BLEScanner bleScanner;

    private RecyclerView recyclerView;
    private OwlListAdapter owlListAdapter;

    private View noOwlsBanner;

    /**
     * The single dialog this screen tracks, so a new prompt replaces the old one instead of
     * stacking on it. The version-update dialog is not tracked here.
     */
    private AlertDialog alertDialog = null;

    /**
     * Clears the reference only when the dialog is still showing. A dialog closed by its own
     * button keeps its reference until showDialog overwrites it.
     */
    private void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * A dialog cannot be shown on the window of an activity that is finishing, so the request is
     * dropped. Any previous tracked dialog is closed first.
     */
    private void showDialog(AlertDialog dialog) {
        if (isFinishing()) {
            return;
        }
        dismissDialog();
        alertDialog = dialog;
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_list);

        getActionBar().setTitle(R.string.nearby_activity_title);
        getActionBar().setBackgroundDrawable(getDrawable(R.drawable.actionbar_layer_list));

        recyclerView = findViewById(R.id.nearby_list_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Each row has the same size whatever the list holds, so the RecyclerView can skip a
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        noOwlsBanner = findViewById(R.id.nearby_list_no_owls_banner);
        // The banner is only visible when no Owls are found; tapping it opens the help page for
        // that case through the HELP_DISPLAY_URL extra.
        noOwlsBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent helpActivity = new Intent(NearbyListActivity.this, HelpActivity.class);
                String url = getString(R.string.web_preset_help_no_owls);
                helpActivity.putExtra(HelpActivity.HELP_DISPLAY_URL, url);
                startActivity(helpActivity);
            }
        });

        bleScanner = new BLEScanner(this);
        // Scanner callbacks are wrapped in runOnUiThread because they touch the adapter and views,
        // which may only be changed on the main thread.
        bleScanner.setScanListener(new BLEScanner.BLEScanListener() {
            @Override
            public void onDeviceFound(final Owl owl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOwlListDisplay();
                    }
                });
            }

            @Override
            public void onScanComplete(List<Owl> owlList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result clears the list and shows the banner through
                        // onScanTimeout; otherwise the list is redrawn. The banner is then made
                        // visible in both cases.
                        if (bleScanner.getOwlList().size() < 1) {
                            onScanTimeout();
                        } else {
                            refreshOwlListDisplay();
                        }

                        noOwlsBanner.setVisibility(View.VISIBLE);

                    }
                });
            }

            @Override
            public void onDeviceRemoved() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOwlListDisplay();
                    }
                });
            }
        });

        // The adapter is built on the list returned by getOwlList. Later code clears that list
        // through the scanner and then calls notifyDataSetChanged to keep the rows in step.
        owlListAdapter = new OwlListAdapter(bleScanner.getOwlList());
        recyclerView.setAdapter(owlListAdapter);
        owlListAdapter.setOnItemClickListener(mOnItemClickListener);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A tap on a row disables user interaction; it is turned back on here in case the user
        // left before a connection callback re-enabled it.
        AndroidHelpers.enableUserInteraction(this);
        checkAppVersion();

        OwlNetworkConnection.isConnectedToOwlSsid(getApplicationContext(), "");

        // When a check fails, checkDeviceAbilities has already shown its prompt. The stale list is
        // emptied so that no Owl can be tapped until scanning restarts.
        if (!checkDeviceAbilities()) {
            bleScanner.getOwlList().clear();
            owlListAdapter.notifyDataSetChanged();
        } else {
            final OwlApp app = (OwlApp) getApplication();
            final Owl onlyOwl = app.getOnlyCurrentOwl();

            // Any Owl connected earlier is disconnected so that the user can pick again from a
            // fresh scan.
            if (onlyOwl != null) {
                boolean bleOwl = onlyOwl instanceof OwlBLEInterface;
                if (bleOwl) {
                    // With a pair, the pair is disconnected at once and the primary 1000 ms later,
                    // and only then does scanning restart. The Handler is bound to the main looper
                    // because onResume runs on the main thread.
                    if (onlyOwl.getOwlPair() != null) {
                        OwlBLEInterface ble = (OwlBLEInterface) onlyOwl.getOwlPair();
                        ble.disconnect();
                        selectedOwl = null;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OwlBLEInterface ble = (OwlBLEInterface) onlyOwl;
                                ble.disconnect();
                                selectedOwl = null;
                                restartScan();
                            }
                        }, 1000);
                    } else {
                        if (onlyOwl != null && bleOwl) {
                            OwlBLEInterface ble = (OwlBLEInterface) onlyOwl;
                            ble.disconnect();
                        }
                        selectedOwl = null;
                        restartScan();
                    }
                } else {
                    // An Owl that is not BLE has no link to close, so only the selection is
                    // cleared.
                    selectedOwl = null;
                    restartScan();
                }
            } else {
                selectedOwl = null;
                restartScan();
            }
        }
        // Runs after the branches above; onScanComplete or onScanTimeout shows the banner again if
        // nothing is found.
        noOwlsBanner.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the scan loop while the screen is not visible; onResume starts it again through
        // restartScan.
        if (bleScanner != null && bleScanner.isScanning()) {
            bleScanner.stopPeriodicScan();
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
        int id = item.getItemId();

        if (id == R.id.menu_nearby_help) {
            // Opens the general help page; unlike the banner, it passes no HELP_DISPLAY_URL extra.
            Intent help = new Intent(this, HelpActivity.class);
            startActivity(help);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in this order: location services, then the location permission, then Bluetooth.
     * The first failure shows its own prompt and returns false, so the user sees one prompt per
     * pass.
     */
    private boolean checkDeviceAbilities() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the network location provider is checked. A device with GPS on but network
            // location off counts as unavailable. An exception from the lookup leaves
            // locationAvailable false.
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            boolean locationAvailable = false;
            try {
                locationAvailable= lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {}

            if (!locationAvailable) {
                promptLocationAccess();
                return false;
            }
        }

        // On API 23 and up, a missing fine location permission stops the checks and asks for it.
        if (!hasAndroidLocationPermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                promptLocationPermissions();
                return false;
            }
        }

        // Bluetooth is checked last, so the enable prompt only appears once location is usable.
        if (!bleScanner.getBluetoothAdapter().isEnabled()) {
            promptBluetooth();
            return false;
        }

        return true;
    }

    private boolean hasAndroidLocationPermissions() {
        // Before API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return  true;
        }
        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK to get the system permission
     * request or Cancel to give up. Cancel empties the list and shows the no-Owls banner.
     */
    private void promptLocationPermissions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder
                .setMessage(R.string.prompt_dialog_permissions_body)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            PERMISSION_REQUEST_CODE);
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onScanTimeout();
                            }
                        })
                .create();
        showDialog(dialog);
    }

    /**
     * OK opens the system location settings. onResume runs the checks again when the user returns,
     * whatever they changed.
     */
    private void promptLocationAccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder
                .setMessage(R.string.prompt_dialog_location_services_body)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_go_to_settings_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent enableServices = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(enableServices, REQUEST_ENABLE_LOCATION);
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onScanTimeout();
                            }
                        })
                .create();
        showDialog(dialog);
    }

    /**
     * OK launches the system request to turn Bluetooth on; Cancel leaves the list empty with the
     * banner shown.
     */
    private void promptBluetooth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder
                .setMessage(R.string.prompt_dialog_bluetooth_body)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_enable_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel_button,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onScanTimeout();
                            }
                        })
                .create();
        showDialog(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An interrupted request can report empty arrays; nothing is done, and the next
                // onResume checks again.
                if (permissions.length < 1 || grantResults.length < 1) {
                    return;
                }
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    // A denial re-runs the checks, which show the explanation dialog again, so the
                    // user is asked until they grant the permission or press Cancel. A grant needs
                    // no work here, because onResume runs the checks and starts scanning when this
                    // screen resumes after the system prompt.
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            Log.d(TAG, "Permission denied");
                            checkDeviceAbilities();
                            break;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Chooses the next screen from the Owl just connected. More than one remaining setup step, for
     * example 3, opens SetupMainActivity. One or zero steps, or a null selectedOwl, opens
     * OwlHomeActivity with SHOULD_FLASH_EYES set.
     */
    private void proceed() {
        AndroidHelpers.enableUserInteraction(this);

        if (selectedOwl != null && selectedOwl.getSetupStepsRemaining().size() > 1) {
            startActivity(new Intent(NearbyListActivity.this, SetupMainActivity.class));
        } else {
            Intent home = new Intent(NearbyListActivity.this, OwlHomeActivity.class);
            home.putExtra(OwlHomeActivity.SHOULD_FLASH_EYES, true);
            startActivity(home);
        }
    }

    /**
     * Shows a connect error. Its OK button disconnects selectedOwl, if it is still a BLE Owl, and
     * restarts scanning. After a primary failure, selectedOwl is already null, so nothing is
     * disconnected. After a pair failure it still holds the primary, which is disconnected here.
     */
    private void onConnectionTimeout() {
        AndroidHelpers.enableUserInteraction(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder
            .setTitle(R.string.alert_dialog_title_error)
            .setCancelable(false)
            .setMessage(R.string.alert_dialog_ble_sub_error_connect)
            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (selectedOwl instanceof OwlBLEInterface) {
                        OwlBLEInterface ble = (OwlBLEInterface)selectedOwl;
                        ble.disconnect();
                    }
                    restartScan();
                    dialog.dismiss();
                }
            })
            .create();
        showDialog(dialog);
    }

    /**
     * Shared by an empty scan result and by every Cancel button in the prompts. The list is
     * emptied through the scanner and the adapter is told, so rows and data stay in step.
     */
    private void onScanTimeout() {
        bleScanner.getOwlList().clear();
        owlListAdapter.notifyDataSetChanged();
        noOwlsBanner.setVisibility(View.VISIBLE);
    }

    private void refreshOwlListDisplay() {
        // Once any Owl is listed, an open prompt is closed.
        if (bleScanner.getOwlList().size() > 0) {
            dismissDialog();
        }

        // While a connection is in progress, list redraws from scan updates are skipped.
        if (selectedOwl == null) {
            owlListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the highlighted row before scanning again, so that no stale selection stays on
     * screen.
     */
    private void restartScan() {
        owlListAdapter.setSelectedOwl(null);
        owlListAdapter.notifyDataSetChanged();

        if (bleScanner != null) {
            bleScanner.startPeriodicScan();
        }
    }

    private final OwlListAdapter.OnItemClickListener mOnItemClickListener = new OwlListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Owl owl, OwlListAdapter.SoloOwlViewHolder viewHolder) {
            // User interaction stays disabled until a connection callback, a failure dialog,
            // proceed or onResume turns it back on.
            AndroidHelpers.disableUserInteraction(NearbyListActivity.this);

            // Scanning is stopped so the list does not change under the connection attempt.
            if (bleScanner != null) {
                bleScanner.stopPeriodicScan();
            }

            if (owl instanceof OwlBLEInterface) {
                OwlBLEInterface ble = (OwlBLEInterface)owl;
                ble.connect();
                selectedOwl = owl;
                // Callbacks for this Owl go to owlListener, which then connects the pair.
                owl.setOwlListener(owlListener);

                owlListAdapter.setSelectedOwl(owl);

                // The row is redrawn after a 300 ms delay on the main looper, so the selected
                // state shows once the connection has started.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        owlListAdapter.notifyDataSetChanged();
                    }
                }, 300);
            }
        }
    };

    /**
     * Handles the callbacks for the tapped primary Owl.
     */
    private final OwlListener owlListener = new OwlListener() {
        @Override
        public void onConnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (selectedOwl != null) {
                        OwlApp app = (OwlApp) getApplication();
                        // The connected primary becomes the app's current Owl before its pair is
                        // connected. owlPairListener reads that current Owl to attach the pair.
                        app.setCurrentOwl(selectedOwl);
                        Log.d(TAG, "Connected to: " + selectedOwl.getSerial());

                        Owl pair = selectedOwl.getOwlPair();
                        // Only a BLE pair is connected. It is marked as a pair first and given
                        // owlPairListener, whose DYNAMIC_PROPERTIES update then calls proceed.
                        if (pair != null && pair instanceof OwlBLEInterface) {
                            pair.setIsOwlPair(true);
                            ((OwlBLEInterface) pair).connect();
                            selectedOwlPair = pair;
                            pair.setOwlListener(owlPairListener);

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    owlListAdapter.notifyDataSetChanged();
                                }
                            }, 300);
                        }

                    } else {
                        Log.d(TAG, "Failed to connect to Owl");
                    }
                }
            });
        }

        @Override
        public void onReconnectStart() {
        }

        @Override
        public void onAttributeUpdate(OwlAttribute attribute) {
            // This callback is not wrapped in runOnUiThread, so it reads selectedOwl from whatever
            // thread delivers the update.
            if (selectedOwl == null) return;

            // With no pair, this update from the primary is the signal to leave the screen. With a
            // pair, proceed waits for the same update from the pair.
            if (selectedOwl.getOwlPair() == null && attribute == OwlAttribute.DYNAMIC_PROPERTIES) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        proceed();
                    }
                });
            }
        }

        @Override
        public void onDisconnect() {
            // Losing the primary clears both the app's current Owl and the selection, so the next
            // tap starts from nothing; scanning restarts on the UI thread.
            AndroidHelpers.enableUserInteraction(NearbyListActivity.this);

            OwlApp app = (OwlApp) getApplication();
            app.setCurrentOwl(null);
            selectedOwl = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restartScan();
                }
            });
        }

        @Override
        public void onBLEFailure(OwlBLEFailureMode failureMode) {
            // Only FAILED_TO_CONNECT is handled; any other failure mode leaves the state
            // unchanged. selectedOwl is cleared before the dialog is built, so its OK button has
            // nothing left to disconnect.
            if (failureMode == OwlBLEFailureMode.FAILED_TO_CONNECT) {
                selectedOwl = null;
                OwlApp app = (OwlApp) getApplication();
                app.setCurrentOwl(null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionTimeout();
                        restartScan();
                    }
                });
            }
        }

        @Override
        public void onCommandResponse(OwlCommand cmd, boolean success) {
        }
    };

    /**
     * Handles the callbacks for the pair of the selected Owl; the primary stays the app's current
     * Owl throughout.
     */
    private final OwlListener owlPairListener = new OwlListener() {
        @Override
        public void onConnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (selectedOwlPair != null) {
                        OwlApp app = (OwlApp) getApplication();
                        // The pair is attached to whatever getCurrentOwlOrPair returns, which
                        // owlListener set to the primary just before connecting the pair. If that
                        // is null, the connection is only logged.
                        if (app.getCurrentOwlOrPair() != null) {
                            app.getCurrentOwlOrPair().setOwlPair(selectedOwlPair);
                            Log.d(TAG, "Connected to: " + selectedOwlPair.getSerial());
                        }
                    } else {
                        Log.d(TAG, "Failed to connect to Owl");
                    }
                }
            });
        }

        @Override
        public void onReconnectStart() {

        }

        @Override
        public void onAttributeUpdate(OwlAttribute attribute) {
            // This checks the primary, not the pair: proceed runs only while the primary is still
            // selected.
            if (selectedOwl == null) return;

            if (attribute == OwlAttribute.DYNAMIC_PROPERTIES) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        proceed();
                    }
                });
            }
        }

        @Override
        public void onDisconnect() {
            AndroidHelpers.enableUserInteraction(NearbyListActivity.this);

            // Only the pair link is removed. The primary remains the current Owl. The link goes on
            // the UI thread, where the list reads it while it binds its rows.
            final OwlApp app = (OwlApp) getApplication();
            // Cleared at once, so a late onConnect from the pair finds null and only logs.
            selectedOwlPair = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.getCurrentOwlOrPair() != null) {
                        app.getCurrentOwlOrPair().setOwlPair(null);
                    }
                    restartScan();
                }
            });
        }

        @Override
        public void onBLEFailure(OwlBLEFailureMode failureMode) {
            // As with the primary, only FAILED_TO_CONNECT is handled. The primary is left
            // connected here, and the error dialog's OK button disconnects it through selectedOwl.
            if (failureMode == OwlBLEFailureMode.FAILED_TO_CONNECT) {
                selectedOwlPair = null;
                final OwlApp app = (OwlApp) getApplication();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (app.getCurrentOwlOrPair() != null) {
                            app.getCurrentOwlOrPair().setOwlPair(null);
                        }
                        onConnectionTimeout();
                        restartScan();
                    }
                });
            }
        }

        @Override
        public void onCommandResponse(OwlCommand cmd, boolean success) {
        }
    };

    /**
     * compareVersions returning true shows the update prompt. Any exception from the version
     * lookup skips the prompt and only prints the stack trace; a failed fetch gives null, which
     * compares as not newer.
     */
    private void checkAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String versionName = pInfo.versionName;
            // The answer is taken on the UI thread when the task delivers it, so the screen never
            // waits on the network.
            AppVersionChecker versionChecker = new AppVersionChecker() {
                @Override
                protected void onPostExecute(String latest) {
                    if (AppVersionChecker.compareVersions(versionName, latest)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(NearbyListActivity.this);
                        AlertDialog dialog = builder
                                .setTitle(R.string.alert_dialog_new_app_title)
                                .setMessage(R.string.alert_dialog_new_app_body)
                                .setCancelable(false)
                                .setPositiveButton(R.string.dialog_update_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The market scheme opens the store app. If no app can
                                            // handle it, startActivity throws and the same listing
                                            // opens as a web page.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                        } catch (Exception e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false).create();

                        // The answer can arrive after the user has left, and a finishing activity
                        // cannot show a dialog.
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            };
            // Each onResume starts a new check, so the update prompt can appear on every return to
            // this screen until the app is updated.
            versionChecker.execute(getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
