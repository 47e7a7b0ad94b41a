/*
 * Lets the user pick a nearby device from a BLE scan, connect to it over Bluetooth as the
 * secondary of a pair with currentOwl, and then pair the two over the network. BLEScanner fills
 * the list shown by OwlListAdapter, and a tap selects an Owl. The main button runs
 * connectToChosenOwl, whose owlPairListener leads to handleOwlPairConnectedViaBluetooth and then
 * pairOwlsButtonPressed, which sends one PIN to both devices. Two net-status listeners update
 * primaryState and secondaryState, and processNewOwlNetState turns the pair of states into a
 * success or failure dialog. uiState decides which views show and what the main button does.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.adapter.OwlListAdapter;
import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.OwlNetStatus;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlListener;
import com.telteren.meetingowl.models.interfaces.OwlNetInterface;
import com.telteren.meetingowl.models.interfaces.OwlPairPrimaryListener;
import com.telteren.meetingowl.models.interfaces.OwlPairSecondaryListener;
import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlBLEFailureMode;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.service.BLEScanner;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ProConnectActivity extends BaseOwlActivity {
    private static final String TAG = ProConnectActivity.class.getSimpleName();

    /**
     * Holds the one dialog shown through showDialog, so showing a new dialog first dismisses the
     * one tracked here and they do not stack.
     */
    private AlertDialog alertDialog = null;
    /**
     * Connecting or pairing progress dialog; each step dismisses the old one before it shows its
     * own.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by the 10-second connect timeout and the 30-second pairing timeout.
     * cancelConnectionTimer clears it, so a success path stops a pending timeout dialog.
     */
    private Timer connectionTaskTimer = null;

    private BLEScanner bleScanner;
    private OwlListAdapter owlListAdapter;

    /**
     * Set by connectToChosenOwl when the pair button starts the connection. While it is true,
     * handleOwlPairConnectedViaBluetooth goes on to network pairing and processNewOwlNetState
     * shows the success dialog once. onResume clears it, so returning to the screen with an
     * existing pair does not pair again.
     */
    private Boolean userDidRequestPairing = false;

    /**
     * Last net state reported for currentOwl as primary and for its pair as secondary. Success
     * needs both to be CONNECTED, and either one being CONNECTION_FAILED counts as failure. Both
     * go back to UNKNOWN on a user disconnect.
     */
    private OwlNetStatus.OwlNetState primaryState = OwlNetStatus.OwlNetState.UNKNOWN;
    private OwlNetStatus.OwlNetState secondaryState = OwlNetStatus.OwlNetState.UNKNOWN;

    /**
     * Stage of the screen, set only through switchUiState. mainButtonPressed acts only in
     * READY_TO_PAIR_SELECTED_OWLS and OWLS_BOTH_CONNECTED.
     */
    private enum ViewProgressState {
        NOT_PAIRED_OR_CONNECTED, // Shows the user the nearby Owl devices
        READY_TO_PAIR_SELECTED_OWLS, // Allows the user to request a connection with the currently selected Owl
        ATTEMPTING_TO_CONNECT, // Hides the main button while connecting
        OWLS_BOTH_CONNECTED // Shows the paired Owls and the disconnect button
    }
    private ViewProgressState uiState = ViewProgressState.NOT_PAIRED_OR_CONNECTED;

    private LinearLayout pairedOwlsLayout;
    private LinearLayout unpairedOwlsLayout;
    private View searchingForOwlsView;
    private View nearbyOwlsView;
    private RecyclerView recyclerView;
    private TextView secondaryNamePairText;
    private Button mainButton;

    /**
     * Owl picked as the secondary. It stays set after connecting and becomes currentOwl's pair,
     * and refreshOwlListDisplay skips adapter refreshes while it is set.
     */
    private Owl chosenOwlPair;
    /**
     * Row that carries the selection highlight, kept so the highlight can be moved off it when
     * another row is tapped.
     */
    private OwlListAdapter.SoloOwlViewHolder chosenOwlPairViewHolder;

    private OwlListAdapter.OnItemClickListener mOnItemClickListener = new OwlListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Owl owl, OwlListAdapter.SoloOwlViewHolder soloOwlViewHolder) {
            // The stage switches before the null check, so the pair button appears even when the
            // holder is null; in that case the selection stays as it was.
            ProConnectActivity.this.switchUiState(ViewProgressState.READY_TO_PAIR_SELECTED_OWLS);

            if (soloOwlViewHolder == null) {
                return;
            }

            // A first pick records and highlights the row. A later pick moves the highlight from
            // the previous row, if one is still held, to the new one.
            if (chosenOwlPair == null) {
                chosenOwlPair = owl;
                chosenOwlPairViewHolder = soloOwlViewHolder;
                soloOwlViewHolder.toggleOnOwlSelected(true);
            } else {
                // the holder is dropped once a connection to the chosen Owl starts
                if (chosenOwlPairViewHolder != null) {
                    chosenOwlPairViewHolder.toggleOnOwlSelected(false);
                }
                chosenOwlPairViewHolder = soloOwlViewHolder;
                chosenOwlPairViewHolder.toggleOnOwlSelected(true);
                chosenOwlPair = owl;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_connect);
        getActionBar().setTitle(R.string.home_list_item_pro_connect_text);
        getActionBar().setBackgroundDrawable(getDrawable(R.drawable.actionbar_layer_list));

        // Records the start of a pairing session as a tracking event.
        mixpanelTrack("PAIRS:Start");

        pairedOwlsLayout = findViewById(R.id.pro_connect_paired_layout);
        unpairedOwlsLayout = findViewById(R.id.pro_connect_unpaired_layout);
        searchingForOwlsView = findViewById(R.id.pro_connect_searching_view);
        nearbyOwlsView = findViewById(R.id.pro_connect_nearby_owls_view);
        mainButton = findViewById(R.id.pro_connect_main_button);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProConnectActivity.this.mainButtonPressed();
            }
        });

        recyclerView = findViewById(R.id.nearby_list_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // The primary name is written once here. The secondary name is written by switchUiState
        // when both Owls are connected.
        TextView primarySerialText = findViewById(R.id.list_item_owl_name);
        TextView primaryNamePairText = findViewById(R.id.list_item_owl_name_primary);
        secondaryNamePairText = findViewById(R.id.list_item_owl_name_secondary);

        if (currentOwl != null) {
            if (currentOwl.getName() != null){
                primarySerialText.setText(currentOwl.getName());
                primaryNamePairText.setText(currentOwl.getName());
            }
        }

        // Built from currentOwl's API version, so currentOwl must already be set when the activity
        // is created. Each scan callback hops to the UI thread before it touches views.
        bleScanner = new BLEScanner(this, true, currentOwl.getAPIVersion());
        bleScanner.setScanListener(new BLEScanner.BLEScanListener() {
            @Override
            public void onDeviceFound(Owl owl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOwlListDisplay();
                    }
                });
            }

            @Override
            public void onScanComplete(List<Owl> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A finished scan with no devices clears the list through onScanTimeout
                        // instead of switching views.
                        if (bleScanner.getOwlList().size() < 1) {
                            onScanTimeout();
                        } else {
                            refreshOwlListDisplay();
                        }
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

        // Registers for primary net-status updates and asks for the current state, so primaryState
        // can be filled before pairing starts.
        if (currentOwl instanceof OwlNetInterface) {
            ((OwlNetInterface)currentOwl).setOwlPairPrimaryListener(owlPairPrimaryListener);
            ((OwlNetInterface)currentOwl).fetchOwlNetState();
        }

        // The adapter wraps the scanner's own list, so devices the scanner adds appear after
        // notifyDataSetChanged.
        owlListAdapter = new OwlListAdapter(bleScanner.getOwlList());
        recyclerView.setAdapter(owlListAdapter);
        owlListAdapter.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes any listener left on currentOwl by an earlier screen.
        currentOwl.setOwlListener(null);

        userDidRequestPairing = false;

        // Without a pair, scanning starts. With an existing pair, that pair becomes the chosen
        // Owl; if it is connected the paired view shows, and if not, only a log line is written.
        if (currentOwl == null || currentOwl.getOwlPair() == null) {
            switchUiState(ViewProgressState.NOT_PAIRED_OR_CONNECTED);
        } else {
            chosenOwlPair = currentOwl.getOwlPair();
            handleOwlPairConnectedViaBluetooth();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning, any pending timeout and both dialogs, so no timeout dialog appears while
        // the activity is paused.
        if (bleScanner != null) {
            if (bleScanner.isScanning()) {
                bleScanner.stopPeriodicScan();
            }
        }

        cancelConnectionTimer();
        dismissProgressDialog();
        dismissDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same teardown as onPause. Each step checks its own state first, so running it twice has
        // no further effect.
        if (bleScanner != null) {
            if (bleScanner.isScanning()) {
                bleScanner.stopPeriodicScan();
            }
        }
        cancelConnectionTimer();
        dismissProgressDialog();
        dismissDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info_link, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_info) {
            // The info menu item opens the pairing guide screen.
            Intent proConnectGuideIntent = new Intent(this, ProConnectGuideActivity.class);
            this.startActivity(proConnectGuideIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the stage and sets which views show. NOT_PAIRED_OR_CONNECTED restarts scanning.
     * READY_TO_PAIR_SELECTED_OWLS stops scanning and shows the pair button. ATTEMPTING_TO_CONNECT
     * only hides the button. OWLS_BOTH_CONNECTED stops scanning and shows the disconnect button.
     */
    private void switchUiState(ViewProgressState state) {
        uiState = state;
        switch (state) {
            case NOT_PAIRED_OR_CONNECTED:
                // restartScan clears the adapter's selection before it scans again.
                restartScan();

                unpairedOwlsLayout.setVisibility(View.VISIBLE);
                pairedOwlsLayout.setVisibility(View.GONE);
                // The list starts hidden behind the searching view, and refreshOwlListDisplay
                // swaps the two once a device is found.
                nearbyOwlsView.setVisibility(View.GONE);
                searchingForOwlsView.setVisibility(View.VISIBLE);
                mainButton.setVisibility(View.GONE);
                break;
            case READY_TO_PAIR_SELECTED_OWLS:
                if (bleScanner != null) {
                    // Scanning stops once a row is picked. The list stays visible, so another row
                    // can still be chosen.
                    bleScanner.stopPeriodicScan();
                }

                mainButton.setVisibility(View.VISIBLE);
                mainButton.setText(R.string.pro_connect_pair_button);
                break;
            case ATTEMPTING_TO_CONNECT:
                mainButton.setVisibility(View.GONE);
                break;
            case OWLS_BOTH_CONNECTED:
                if (bleScanner != null) {
                    if (bleScanner.isScanning()) {
                        bleScanner.stopPeriodicScan();
                    }
                }

                // The secondary's name is shown only when it is known; otherwise the text view
                // keeps its earlier content.
                if (chosenOwlPair != null && chosenOwlPair.getName() != null) {
                    secondaryNamePairText.setText(chosenOwlPair.getName());
                }

                unpairedOwlsLayout.setVisibility(View.GONE);
                pairedOwlsLayout.setVisibility(View.VISIBLE);
                nearbyOwlsView.setVisibility(View.GONE);
                searchingForOwlsView.setVisibility(View.GONE);
                mainButton.setVisibility(View.VISIBLE);
                mainButton.setText(R.string.pro_connect_disconnect_button);

                break;
        }
    }

    /**
     * Starts a BLE connection to chosenOwlPair as the pair secondary, shows a progress dialog and
     * arms a 10-second timeout. Success arrives later through owlPairListener, and
     * handleOwlPairConnectedViaBluetooth cancels this timer. Nothing happens if no Owl is chosen
     * or the chosen one is not a BLE device.
     */
    private void connectToChosenOwl(Boolean setPairFunctionality) {
        userDidRequestPairing = setPairFunctionality;

        if (chosenOwlPair != null) {
            if (chosenOwlPair instanceof OwlBLEInterface) {
                chosenOwlPairViewHolder.toggleOnOwlSelected(false);
                chosenOwlPairViewHolder = null;

                // The listeners are attached after connect(). owlPairListener records the pair on
                // onConnect and finishes this step on a DYNAMIC_PROPERTIES update.
                chosenOwlPair.setIsOwlPair(true);
                ((OwlBLEInterface) chosenOwlPair).connect();
                chosenOwlPair.setOwlListener(owlPairListener);
                ((OwlNetInterface)chosenOwlPair).setOwlPairSecondaryListener(owlPairSecondaryListener);
                dismissProgressDialog();
                progressDialog = ProgressDialog.show(this,
                        getResources().getString(R.string.pro_connect_progress_dialog_connecting),
                        getResources().getString(R.string.progress_dialog_wifi_title_connecting), true, false);
                // Any earlier timer is cancelled first, so only one timeout can fire. The
                // TimerTask runs on the Timer's own thread and posts connectOwlTimeout to the UI
                // thread because it shows a dialog.
                cancelConnectionTimer();
                connectionTaskTimer = new Timer();
                connectionTaskTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectOwlTimeout();
                            }
                        });
                    }
                }, 10000L);
            }
        }
    }

    /**
     * Runs when the BLE link is not confirmed within 10 seconds. OK drops the chosen Owl through
     * handleFailedConnection and returns to scanning.
     */
    private void connectOwlTimeout() {
        dismissProgressDialog();
        mixpanelTrack("PAIRS:Failure>BluetoothTimeout");
        AlertDialog dialog = new AlertDialog.Builder(ProConnectActivity.this)
                .setTitle(R.string.pro_connect_dialog_connection_timeout_title_text)
                .setCancelable(false)
                .setMessage(R.string.pro_connect_dialog_connection_timeout_subtitle_text)
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleFailedConnection();
                        dismissDialog();
                    }
                })
                .create();
        showDialog(dialog);
    }

    /**
     * Runs 30 seconds after pairing starts if neither success nor failure cancelled the timer.
     * Both buttons first reset through handleFailedConnection, and the neutral button then opens
     * the help page.
     */
    private void pairOwlsTimeout() {
        dismissProgressDialog();
        mixpanelTrack("PAIRS:Failure>PairingTimeout");
        AlertDialog dialog = new AlertDialog.Builder(ProConnectActivity.this)
                .setTitle(R.string.pro_connect_dialog_pairing_timeout_title_text)
                .setCancelable(false)
                .setMessage(R.string.pro_connect_dialog_pairing_timeout_subtitle_text)
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleFailedConnection();
                        dismissDialog();
                    }
                })
                .setNeutralButton(R.string.dialog_help_desk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleFailedConnection();
                        mixpanelTrack("PAIRS:UserSelectedHelpDesk");
                        Intent helpWebIntent = new Intent(ProConnectActivity.this, HelpActivity.class);
                        helpWebIntent.putExtra(HelpActivity.HELP_DISPLAY_URL,
                                ProConnectActivity.this.getString(R.string.web_preset_help_pro_connect_no_owls));
                        ProConnectActivity.this.startActivity(helpWebIntent);
                        dismissDialog();
                    }
                })
                .create();
        showDialog(dialog);
    }

    private void mainButtonPressed() {
        // The button's action depends on the stage; in the other two stages a press does nothing.
        switch (uiState) {
            case READY_TO_PAIR_SELECTED_OWLS:
                connectToChosenOwl(true);
                break;
            case OWLS_BOTH_CONNECTED:
                AlertDialog disconnectDialog = new AlertDialog.Builder(ProConnectActivity.this)
                        .setTitle(R.string.pro_connect_dialog_disconnect_title_text)
                        .setCancelable(false)
                        .setMessage(R.string.pro_connect_dialog_disconnect_subtitle_text)
                        .setNegativeButton(R.string.dialog_disconnect_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mixpanelTrack("PAIRS:UserDisconnectedPair");
                                // The disconnect is sent to the primary at once, to the secondary
                                // one second later, and the BLE link is dropped after two seconds.
                                // Handler() uses the looper of the clicking thread, here the UI
                                // thread.
                                if (currentOwl instanceof OwlNetInterface) {
                                    ((OwlNetInterface) currentOwl).disconnectOwlPair();
                                }

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads currentOwl's pair when the step runs, so nothing
                                        // is sent if the pair was cleared in the meantime.
                                        if (currentOwl.getOwlPair() instanceof OwlNetInterface) {
                                            ((OwlNetInterface) currentOwl.getOwlPair()).disconnectOwlPair();
                                        }
                                    }
                                }, 1000L);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the pair and both net states, so a later pairing
                                        // starts from UNKNOWN, then scans again.
                                        if (chosenOwlPair != null && chosenOwlPair instanceof OwlBLEInterface) {
                                            chosenOwlPair.setOwlListener(null);
                                            ((OwlBLEInterface) chosenOwlPair).disconnect();
                                            currentOwl.setOwlPair(null);
                                            chosenOwlPair = null;
                                            primaryState = OwlNetStatus.OwlNetState.UNKNOWN;
                                            secondaryState = OwlNetStatus.OwlNetState.UNKNOWN;
                                            restartScan();
                                        }
                                    }
                                }, 2000L);

                                // The screen switches at once, before the delayed steps run.
                                switchUiState(ViewProgressState.NOT_PAIRED_OR_CONNECTED);
                                dialogInterface.dismiss();
                            }
                        })
                        .setNeutralButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create();

                showDialog(disconnectDialog);

                break;
            case NOT_PAIRED_OR_CONNECTED:
                break;
            case ATTEMPTING_TO_CONNECT:
                break;
        }
    }

    /**
     * Listener on the chosen Owl while it connects. onConnect stores it as the pair of the app's
     * current Owl. A DYNAMIC_PROPERTIES update is taken as the link being ready. The other
     * callbacks are ignored.
     */
    private final OwlListener owlPairListener = new OwlListener() {
        @Override
        public void onAttributeUpdate(OwlAttribute owlAttribute) {
            // Updates that arrive after the chosen Owl was cleared are dropped.
            if (chosenOwlPair == null) {
                return;
            }

            if (owlAttribute == OwlAttribute.DYNAMIC_PROPERTIES) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleOwlPairConnectedViaBluetooth();
                    }
                });
            }
        }

        @Override
        public void onBLEFailure(OwlBLEFailureMode owlBLEFailureMode) {}

        @Override
        public void onDisconnect() {}

        @Override
        public void onConnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chosenOwlPair != null) {
                        OwlApp app = (OwlApp)getApplication();
                        if (app.getCurrentOwlOrPair() != null) {
                            app.getCurrentOwlOrPair().setOwlPair(chosenOwlPair);
                            Log.d(TAG, "Connected to: " + chosenOwlPair.getSerial());
                        }
                    } else {
                        Log.d(TAG, "Failed to connect to Owl");
                    }
                }
            });
        }

        @Override
        public void onReconnectStart() {}

        @Override
        public void onCommandResponse(OwlCommand owlCommand, boolean b) {}
    };

    /**
     * Called from onResume with an existing pair and on the DYNAMIC_PROPERTIES update. If the
     * chosen Owl reports connected, it becomes currentOwl's pair and its BLE listener is removed,
     * so later attribute updates do not repeat this step. The secondary listener moves to the
     * pair, the connect timeout is cancelled, pairing starts if it was requested, and the paired
     * view shows.
     */
    private void handleOwlPairConnectedViaBluetooth() {
        if ((chosenOwlPair != null) && chosenOwlPair.isConnected()) {
            Log.d(TAG, "Connected to Owl Pair!!! " + chosenOwlPair.getName());
            if (chosenOwlPair != null) {
                if (chosenOwlPair instanceof OwlBLEInterface) {
                    currentOwl.setOwlPair(chosenOwlPair);
                    chosenOwlPair.setOwlListener(null);
                    ((OwlNetInterface)currentOwl.getOwlPair()).setOwlPairSecondaryListener(owlPairSecondaryListener);
                }
            }

            dismissProgressDialog();
            cancelConnectionTimer();

            // The flag is still true here, so pairing starts together with its 30-second timer.
            // The flag is reset only on success in processNewOwlNetState or in onResume.
            if (userDidRequestPairing) {
                pairOwlsButtonPressed();
            }

            switchUiState(ViewProgressState.OWLS_BOTH_CONNECTED);
        } else {
            Log.d(TAG, "Could not handleOwlPairConnectedViaBluetooth!!!");
        }
    }

    /**
     * Sends the PIN to the primary at once and, three seconds later, to the secondary together
     * with the primary's MAC and IP. The result comes back through the two net-status listeners.
     * The 30-second timer covers the case where neither success nor failure is reported.
     */
    private void pairOwlsButtonPressed() {
        mixpanelTrack("PAIRS:UserRequestedPairing");

        dismissProgressDialog();
        progressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.pro_connect_progress_dialog_pairing),
                getResources().getString(R.string.progress_dialog_wifi_title_connecting), true, false);
        // Replaces the BLE connect timer with the pairing timer.
        cancelConnectionTimer();
        connectionTaskTimer = new Timer();
        connectionTaskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pairOwlsTimeout();
                    }
                });
            }
        }, 30000L);
        // Eight-digit pairing PIN shared by the primary and the secondary Owl
        Random pinGenerator = new SecureRandom();
        // nextInt(90000000) returns 0 to 89999999, and adding 10000000 gives 10000000 to 99999999,
        // so the PIN never has a leading zero.
        final Integer pin = pinGenerator.nextInt(90000000) + 10000000;

        if (currentOwl instanceof OwlNetInterface) {
            ((OwlNetInterface) currentOwl).connectOwlPairPrimary(pin);
        }

        // The address is read only if the primary's status is CONNECTING when this delayed step
        // runs. Otherwise empty strings go to the secondary and the state is logged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String primaryMac = "";
                String apIpAddress = "";
                if (currentOwl instanceof OwlNetInterface) {
                    OwlNetStatus owlNetStatus = ((OwlNetInterface) currentOwl).getOwlNetStatus();
                    if (owlNetStatus != null && owlNetStatus.getState() == OwlNetStatus.OwlNetState.CONNECTING) {
                        primaryMac = (owlNetStatus.getMac() != null) ? owlNetStatus.getMac() : primaryMac;
                        apIpAddress = (owlNetStatus.getIp() != null) ? owlNetStatus.getIp() : apIpAddress;
                    } else {
                        Log.d(TAG, "owlNetStatus.state was: " + (owlNetStatus != null ? owlNetStatus.getState() : null));
                    }
                }
                if (chosenOwlPair instanceof OwlNetInterface) {
                    ((OwlNetInterface) chosenOwlPair).connectOwlPairSecondary(pin, primaryMac, apIpAddress);
                }
            }
        }, 3000L);
    }

    /**
     * General BLE connect error dialog. OK drops the chosen Owl's link and restarts scanning,
     * leaving chosenOwlPair set.
     */
    private void onConnectionTimeout() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_title_error)
                .setCancelable(false)
                .setMessage(R.string.alert_dialog_ble_sub_error_connect)
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (chosenOwlPair instanceof OwlBLEInterface) {
                            ((OwlBLEInterface) chosenOwlPair).disconnect();
                        }
                        restartScan();
                        dialogInterface.dismiss();
                    }
                })
                .create();
        showDialog(alertDialog);
    }

    /**
     * Drops the chosen Owl's link, if there is one, clears the pair and restarts scanning.
     */
    private void handleFailedConnection() {
        // a failure can be reported before any Owl is chosen
        if (chosenOwlPair != null) {
            ((OwlBLEInterface)chosenOwlPair).disconnect();
        }
        // With no pair on currentOwl, the secondary listener ignores further updates.
        currentOwl.setOwlPair(null);

        chosenOwlPair = null;
        switchUiState(ViewProgressState.NOT_PAIRED_OR_CONNECTED);
    }

    /**
     * Registered on currentOwl in onCreate. Each update copies the primary's state into
     * primaryState and checks the combined result again.
     */
    private OwlPairPrimaryListener owlPairPrimaryListener = new OwlPairPrimaryListener() {
        @Override
        public void onOwlPairNetStatusUpdate() {
            if (currentOwl == null) {
                return;
            }

            if (currentOwl instanceof OwlNetInterface) {
                OwlNetStatus owlNetStatus = ((OwlNetInterface) currentOwl).getOwlNetStatus();
                if (owlNetStatus != null) {
                    primaryState = owlNetStatus.getState();
                    processNewOwlNetState();

                    Log.d(TAG, "primaryOwlNetStatus:");
                    Log.d(TAG, "Serial: " + currentOwl.getSerial());
                    Log.d(TAG, " state: " + owlNetStatus.getState());
                    Log.d(TAG, "  role: " + owlNetStatus.getRole());
                    Log.d(TAG, "    ip: " + owlNetStatus.getIp());
                    Log.d(TAG, "   mac: " + owlNetStatus.getMac());
                }
            }
        }
    };


    /**
     * Registered on the chosen Owl, and on currentOwl's pair once connected. It reads
     * getOwlNetPairStatus from currentOwl's pair, not getOwlNetStatus.
     */
    private OwlPairSecondaryListener owlPairSecondaryListener = new OwlPairSecondaryListener() {
        @Override
        public void onOwlPairNetStatusUpdate() {
            if (currentOwl.getOwlPair() == null) {
                return;
            }

            if (currentOwl.getOwlPair() instanceof OwlNetInterface) {
                OwlNetStatus owlNetPairStatus = ((OwlNetInterface)currentOwl.getOwlPair()).getOwlNetPairStatus();
                if (owlNetPairStatus != null) {
                    secondaryState = owlNetPairStatus.getState();
                    processNewOwlNetState();

                    Log.d(TAG, "secondaryOwlNetStatus:");
                    Log.d(TAG, "Serial: " + currentOwl.getOwlPair().getSerial());
                    Log.d(TAG, " state: " + owlNetPairStatus.getState());
                    Log.d(TAG, "  role: " + owlNetPairStatus.getRole());
                    Log.d(TAG, "    ip: " + owlNetPairStatus.getIp());
                    Log.d(TAG, "   mac: " + owlNetPairStatus.getMac());
                }
            }
        }
    };

    /**
     * Checks both states together. Example: primary CONNECTED and secondary CONNECTING does
     * nothing. Both CONNECTED cancels the timer and, if pairing was requested, shows success.
     * Primary CONNECTED and secondary CONNECTION_FAILED takes the failure branch. The dialogs are
     * posted with runOnUiThread.
     */
    private void processNewOwlNetState() {
        if (primaryState.equals(OwlNetStatus.OwlNetState.CONNECTED) &&
                secondaryState.equals(OwlNetStatus.OwlNetState.CONNECTED)) {
            dismissProgressDialog();
            cancelConnectionTimer();

            if (userDidRequestPairing) {
                // The flag is reset before the dialog, so a repeated CONNECTED update does not
                // show the success dialog twice.
                userDidRequestPairing = false;

                mixpanelTrack("PAIRS:SuccessfulPairing");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(ProConnectActivity.this)
                                .setTitle(R.string.alert_dialog_title_success)
                                .setCancelable(false)
                                .setMessage(R.string.pro_connect_dialog_pairing_success_subtitle_text)
                                .setPositiveButton(R.string.dialog_done_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dismissDialog();
                                    }
                                })
                                .create();
                        showDialog(alertDialog);
                    }
                });
            }
        } else if (primaryState.equals(OwlNetStatus.OwlNetState.CONNECTION_FAILED) ||
                secondaryState.equals(OwlNetStatus.OwlNetState.CONNECTION_FAILED)) {
            dismissProgressDialog();
            cancelConnectionTimer();

            mixpanelTrack("PAIRS:Failure>ConnectionFailed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(ProConnectActivity.this)
                            .setTitle(R.string.pro_connect_dialog_connection_failed_title_text)
                            .setCancelable(false)
                            .setMessage(R.string.pro_connect_dialog_connection_failed_subtitle_text)
                            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleFailedConnection();
                                    dismissDialog();
                                }
                            })
                            .create();
                    showDialog(dialog);
                }
            });
        }
    }

    /**
     * Clears the scanner's own list, which the adapter shares, so the list empties on screen.
     */
    private void onScanTimeout() {
        bleScanner.getOwlList().clear();
        owlListAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only in NOT_PAIRED_OR_CONNECTED. Found devices swap the searching view for the list and
     * dismiss any tracked dialog. The adapter is not refreshed while an Owl is chosen, which keeps
     * the highlighted holder in place.
     */
    private void refreshOwlListDisplay() {
        if (!uiState.equals(ViewProgressState.NOT_PAIRED_OR_CONNECTED)) {
            return;
        }

        if (bleScanner.getOwlList().size() > 0) {
            nearbyOwlsView.setVisibility(View.VISIBLE);
            searchingForOwlsView.setVisibility(View.GONE);
            dismissDialog();
        } else {
            nearbyOwlsView.setVisibility(View.GONE);
            searchingForOwlsView.setVisibility(View.VISIBLE);
        }

        if (chosenOwlPair == null) {
            owlListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only on a dialog that is showing, so calling it again does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Timer.cancel also ends the timer's thread, which is why a new Timer is made for each
     * timeout.
     */
    private void cancelConnectionTimer() {
        if (connectionTaskTimer != null) {
            connectionTaskTimer.cancel();
            connectionTaskTimer = null;
        }
    }

    private void dismissDialog() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }

    /**
     * Nothing is shown once the activity is finishing. Otherwise the tracked dialog is replaced,
     * so at most one dialog from this method is visible.
     */
    private void showDialog(AlertDialog dialog) {
        if (isFinishing()) {
            return;
        }

        dismissDialog();
        alertDialog = dialog;
        alertDialog.show();
    }

    /**
     * Clears the adapter's selection and redraws before scanning. chosenOwlPair itself is left as
     * it is.
     */
    private void restartScan() {
        owlListAdapter.setSelectedOwl(null);
        owlListAdapter.notifyDataSetChanged();

        if (bleScanner != null) {
            bleScanner.startPeriodicScan();
        }
    }
}
