/*
 * Lists the Wi-Fi networks the owl reports and lets the user pick one. Each onResume, and each tap
 * on the refresh menu item, shows the progress bar, sends SCAN_WIFI through the owl's BLE
 * interface and registers wiFiListener. The listener's result replaces the contents of
 * wifiEntryList on the UI thread and notifies the adapter that was built from that list. Tapping a
 * row, or choosing the other or captive-portal menu item, hands control to a WifiSetupActivity
 * host.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.WifiSetupActivity;
import com.telteren.meetingowl.adapter.WiFiListAdapter;
import com.telteren.meetingowl.models.WifiEntry;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlWiFiListener;
import com.telteren.meetingowl.models.types.OwlCommand;

import java.util.ArrayList;
import java.util.List;

public class WifiListFragment extends BaseOwlFragment {

    @SuppressWarnings("unused")
    private static final String TAG = WifiListFragment.class.getSimpleName();

    private MenuItem refreshMenuItem;

    private ProgressBar scanProgressBar;

    private WiFiListAdapter wiFiListAdapter;

    private RecyclerView recyclerView;

    /**
     * Final, and changed only in place by the listener, so it stays the same instance that was
     * handed to the adapter's constructor.
     */
    private final List<WifiEntry> wifiEntryList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.list_wifi_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        wiFiListAdapter = new WiFiListAdapter(wifiEntryList);
        recyclerView.setAdapter(wiFiListAdapter);

        wiFiListAdapter.setOnItemClickListener(onItemClickListener);

        scanProgressBar = view.findViewById(R.id.list_wifi_progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A scan starts on every resume, after onViewCreated has set the progress bar that refresh
        // uses, so coming back to this screen always rescans.
        refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only this list's items appear.
        menu.clear();
        inflater.inflate(R.menu.menu_wifi_list, menu);

        refreshMenuItem = menu.findItem(R.id.menu_wifi_list_refresh);
        // Refresh stays disabled until a scan result arrives; the listener enables it then.
        refreshMenuItem.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_wifi_list_refresh:
                refresh();
                break;
            case R.id.menu_wifi_list_other:
                if (getActivity() instanceof WifiSetupActivity) {
                    ((WifiSetupActivity) getActivity()).showInputDialog(null);
                }
                break;
            case R.id.menu_wifi_list_captive_portal:
                if (getActivity() instanceof WifiSetupActivity) {
                    ((WifiSetupActivity) getActivity()).showCaptivePortalFragment();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress bar is shown before the owl type is checked. If the owl is not an
     * OwlBLEInterface, no scan is sent and nothing here hides the bar again. The view must exist
     * first, because scanProgressBar is set in onViewCreated.
     */
    public void refresh() {
        scanProgressBar.setVisibility(View.VISIBLE);
        if (this.currentOwl instanceof OwlBLEInterface) {
            ((OwlBLEInterface) this.currentOwl).send(OwlCommand.SCAN_WIFI, null);
            this.currentOwl.setWiFiListener(wiFiListener);
        }
    }

    private OwlWiFiListener wiFiListener = new OwlWiFiListener() {

        @Override
        public void onReceivedWiFiList(final List<WifiEntry> wifiEntries) {
            // The backing list, views and adapter are touched only inside runOnUiThread, where the
            // list view reads them.
            // When detached, nothing is posted; a fragment shown later scans again.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is emptied and refilled rather than replaced. An empty result
                        // clears the rows and still hides the progress bar.
                        wifiEntryList.clear();
                        wifiEntryList.addAll(wifiEntries);
                        scanProgressBar.setVisibility(View.GONE);
                        // This is null when a result arrives before the options menu has been
                        // created.
                        if (refreshMenuItem != null) {
                            refreshMenuItem.setEnabled(true);
                        }
                        wiFiListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    private WiFiListAdapter.OnItemClickListener onItemClickListener = new WiFiListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(WifiEntry wifiEntry) {
            // A row tap passes the chosen entry to the same input dialog that the other menu item
            // opens with null.
            if (getActivity() instanceof WifiSetupActivity) {
                ((WifiSetupActivity) getActivity()).showInputDialog(wifiEntry);
            }
        }
    };
}
