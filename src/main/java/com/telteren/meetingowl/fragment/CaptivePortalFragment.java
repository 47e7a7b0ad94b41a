/*
 * Walks the user through a Wi-Fi captive portal on the owl. On each resume it asks the owl for the
 * portal's form fields and lists them, and the connect button sends the entered values back. The
 * owl answers through captivePortalListener, whose work on views and dialogs is always posted to
 * the UI thread. Each request shows a non-cancelable progress dialog and arms one Timer timeout, 5
 * s for the fetch and 10 s for the submit. An answer cancels that timer; a timeout or failure
 * shows an error dialog chosen by hasParsedPage, and success goes to the WifiSetupActivity host.
 */
package com.telteren.meetingowl.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.HelpActivity;
import com.telteren.meetingowl.activity.WifiSetupActivity;
import com.telteren.meetingowl.adapter.FormFieldsListAdapter;
import com.telteren.meetingowl.models.interfaces.OwlCaptivePortalInterface;
import com.telteren.meetingowl.models.interfaces.OwlCaptivePortalListener;
import com.telteren.meetingowl.models.types.OwlCaptivePortalProgressState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CaptivePortalFragment extends BaseOwlFragment {

    private static final String TAG = CaptivePortalFragment.class.getSimpleName();

    /**
     * The one pending timeout, or null. It is only swapped or cleared inside the synchronized
     * scheduleTimeout and cancelCaptivePortalTimer, because onFieldsUpdate cancels it on whatever
     * thread delivers the callback.
     */
    private Timer captiveTaskTimer = null;

    private FormFieldsListAdapter formFieldsListAdapter;
    private RecyclerView recyclerView;

    /**
     * Backing list of the form rows, one map per field; submit reads each map's "name" and "value"
     * keys. It is handed to the adapter once in onViewCreated and afterwards only refilled in
     * place.
     */
    private List<Map<String, String>> fieldsList = new ArrayList<>();

    private Button connectButton;

    private ProgressDialog progressDialog;

    /**
     * Decides which error a timeout or FAILEDPARSE shows. False gives the parse error, whose retry
     * refetches; true gives the bypass error, which leaves the form up.
     */
    private boolean hasParsedPage = false;

    /**
     * Receives the owl's replies to the fetch and the submit and turns each one into a UI change
     * on the UI thread.
     */
    private OwlCaptivePortalListener captivePortalListener = new OwlCaptivePortalListener() {
        @Override
        public void onProgressUpdate(final OwlCaptivePortalProgressState state) {
            // once the screen is left there is nothing to post to
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every state ends the wait: the progress dialog closes and the timeout is
                    // cancelled so it no longer fires. A state the switch does not list gets only
                    // this.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    cancelCaptivePortalTimer();

                    switch (state) {
                        case SUCCESSFULBYPASS:
                            displaySuccess();
                            break;
                        case FAILEDBYPASS:
                            displayBypassError();
                            break;
                        // A parse success only records that fields exist; the rows themselves
                        // arrive through onFieldsUpdate.
                        case SUCCESSFULPARSE:
                            hasParsedPage = true;
                            break;
                        // A parse failure reuses the timeout path, which picks the dialog from
                        // hasParsedPage, so right after a load it is the parse error.
                        case FAILEDPARSE:
                            onCaptivePortalTaskTimeout();
                            break;
                    }
                }
            });
        }

        @Override
        public void onFieldsUpdate(final List<Map<String, String>> fields) {
            // Cancelled before anything else so the 5 s fetch timeout cannot fire while the rows
            // are being shown.
            cancelCaptivePortalTimer();

            // Logging
            Map<String, String> thisField;
            // Only writes each field's key and value pairs to the debug log; the list is used
            // unchanged below.
            for (Iterator<Map<String, String>> fieldsIter = fields.iterator(); fieldsIter.hasNext();) {
                thisField = fieldsIter.next();

                Log.d(TAG, "Found field");

                for (Iterator<Map.Entry<String, String>> detailIter = thisField.entrySet().iterator(); detailIter.hasNext();) {
                    Map.Entry<String, String> entry = detailIter.next();
                    Log.d(TAG, "Found fields: " + entry.getKey() + " - " + entry.getValue());
                }
            }

            hasParsedPage = true;

            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Refilled in place rather than reassigned, so the list the adapter got in
                    // onViewCreated is the one that changes; notifyDataSetChanged then redraws all
                    // rows.
                    fieldsList.clear();
                    fieldsList.addAll(fields);
                    formFieldsListAdapter.notifyDataSetChanged();
                }
            });
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_captive_portal, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.captive_portal_form_list);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // optimize RecyclerView
        recyclerView.setHasFixedSize(true);

        // FormFields set to list in recycler view
        formFieldsListAdapter = new FormFieldsListAdapter(fieldsList);
        recyclerView.setAdapter(formFieldsListAdapter);

        connectButton = view.findViewById(R.id.captive_portal_connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching on every resume means coming back from the help screen refetches the fields,
        // resets hasParsedPage and shows a fresh progress dialog.
        loadCaptivePage();
    }

    private void loadCaptivePage() {
        // until this fetch brings fields, a timeout reports the parse error
        hasParsedPage = false;
        // With an owl that is not captive-portal capable nothing is fetched, yet the timeout and
        // dialog still run, so after 5 s the parse-error dialog appears.
        if (currentOwl instanceof OwlCaptivePortalInterface) {
            // The listener is set before the fetch so a reply cannot arrive with no one listening.
            currentOwl.setCaptivePortalListener(captivePortalListener);

            ((OwlCaptivePortalInterface) currentOwl).fetchCaptivePortalFields();
        }

        // Schedule timeout
        scheduleTimeout(5);

        // ProgressDialog for parsing captive portal access points
        if (progressDialog != null) {
            // The field holds only one dialog, so the old one is closed first; replacing it
            // without dismissing would leave it on screen with nothing able to close it.
            progressDialog.dismiss();
        }

        // Indeterminate and not cancelable (the true, false arguments), so only a listener
        // callback or the timeout removes it.
        progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.progress_dialog_wifi_title_connecting),
                getResources().getString(R.string.progress_dialog_wifi_captive_parse), true, false);
    }

    /**
     * Shows the bypass progress, arms a 10 s timeout and sends every field's value to the owl
     * keyed by name. The outcome is expected through onProgressUpdate or the timeout.
     */
    private void submit() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.progress_dialog_wifi_title_connecting),
                getResources().getString(R.string.progress_dialog_wifi_captive_bypass), true, false);

        // Schedule timeout
        scheduleTimeout(10);

        // Collect Entries
        Map<String, String> allEntries = new HashMap<>();
        // Values are what the rows keep in each field, also for rows scrolled off screen, keyed by
        // each field's "name". If two fields share a name, only the last value is kept.
        for(int index = 0 ; index < fieldsList.size(); index++) {
            // A field whose map has no "value" is sent as an empty string, and a field with no
            // "name" goes under HashMap's null key.
            String entry = fieldsList.get(index).get("value");
            allEntries.put(fieldsList.get(index).get("name"), entry == null ? "" : entry);
        }

        // Send to Owl
        if (currentOwl instanceof OwlCaptivePortalInterface) {
            ((OwlCaptivePortalInterface) currentOwl).sendFieldValues(allEntries);
        }
    }

    /**
     * Does nothing unless hosted by WifiSetupActivity, where it switches back to the Wi-Fi list.
     */
    private void askParentToGoBack() {
        if (getActivity() instanceof WifiSetupActivity) {
            ((WifiSetupActivity) getActivity()).showWifiListFragment();
        }
    }

    /**
     * Synchronized together with cancelCaptivePortalTimer, so cancel-then-replace of
     * captiveTaskTimer is one step against a concurrent cancel from onFieldsUpdate.
     */
    private synchronized void scheduleTimeout(int seconds) {
        // The timer thread posts to the UI thread after seconds * 1000 ms, for example 5 gives
        // 5000 ms and 10 gives 10000 ms. A pending timeout is replaced, and a fired timer ends its
        // thread; once the screen is left there is nothing to post to.
        cancelCaptivePortalTimer();
        // The local copy lets the task cancel its own Timer even after captiveTaskTimer has been
        // nulled or points at a newer one.
        final Timer timer = new Timer();
        captiveTaskTimer = timer;
        captiveTaskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCaptivePortalTaskTimeout();
                    }
                });
            }
        }, seconds * 1000);
    }

    /**
     * Shared end point for the timeout and for FAILEDPARSE. For example, no fields within 5 s of
     * loading gives the parse error, while fields shown and then no answer within 10 s of Connect
     * gives the bypass error.
     */
    private void onCaptivePortalTaskTimeout() {

        if (getActivity() == null) {
            return;
        }

        // Callers are already on the UI thread, and runOnUiThread then runs the block at once
        // rather than queueing it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (hasParsedPage) {
                    displayBypassError();
                } else {
                    displayParseError();
                }
            }
        });
    }

    /**
     * Does nothing unless hosted by WifiSetupActivity, which then handles the success.
     */
    private void displaySuccess() {
        if (getActivity() instanceof WifiSetupActivity) {
            ((WifiSetupActivity) getActivity()).onWifiSuccess();
        }
    }

    private void displayParseError() {
        // A dialog needs a live activity window, so nothing is shown once the activity is detached
        // or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_dialog_title_error)
                .setCancelable(false)
                .setMessage(R.string.alert_dialog_wifi_sub_captive_parse_error)
                .setPositiveButton(R.string.dialog_retry_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // loadCaptivePage resets hasParsedPage, registers the listener again and
                        // arms a new 5 s timeout with a new progress dialog.
                        loadCaptivePage();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askParentToGoBack();

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_help_desk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The help screen receives its page through HELP_DISPLAY_URL, taken here
                        // from a string resource.
                        Intent intent = new Intent(getActivity(), HelpActivity.class);
                        intent.putExtra(HelpActivity.HELP_DISPLAY_URL,
                                getString(R.string.web_preset_help_could_not_get_captive_portal));
                        startActivity(intent);

                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Same three choices as the parse error, with the same cancel and help actions.
     */
    private void displayBypassError() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_dialog_title_error)
                .setCancelable(false)
                .setMessage(R.string.alert_dialog_wifi_sub_captive_bypass_error)
                .setPositiveButton(R.string.dialog_retry_button, new DialogInterface.OnClickListener() {
                    // Retry only closes the dialog; the filled-in form stays so Connect can resend
                    // it without refetching.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askParentToGoBack();

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_help_desk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both error dialogs open the same help page.
                        Intent intent = new Intent(getActivity(), HelpActivity.class);
                        intent.putExtra(HelpActivity.HELP_DISPLAY_URL,
                                getString(R.string.web_preset_help_could_not_get_captive_portal));
                        startActivity(intent);

                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Clearing the reference makes repeat calls a no-op. If the timer already fired and cancelled
     * itself, Timer.cancel may be called again with no effect.
     */
    private synchronized void cancelCaptivePortalTimer() {
        if (captiveTaskTimer != null) {
            captiveTaskTimer.cancel();

            captiveTaskTimer = null;
        }
    }

}
