/*
 * Runs repeated Bluetooth LE scans for devices that advertise one service UUID, turns each
 * advertisement's manufacturer data into a version-specific Owl, and keeps a list of the owls
 * currently heard. startPeriodicScan starts a cycle of SCAN_PERIOD scanning and REST_PERIOD rest,
 * driven by delayed posts to one Handler. Meanwhile a Timer ticks a per-owl countdown that drops
 * owls no longer heard. The scan callback parses each result and hands it to addOwlToList, which
 * merges the two halves of a broadcast pair into one entry. A BLEScanListener, if set, is told
 * when entries are added or dropped there, and it gets the list at the end of each scan window.
 */
package com.telteren.meetingowl.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.OwlPairBroadcastInfo;
import com.telteren.meetingowl.models.Owl_10;
import com.telteren.meetingowl.models.Owl_11;
import com.telteren.meetingowl.models.Owl_12;
import com.telteren.meetingowl.models.Owl_20;
import com.telteren.meetingowl.models.Owl_21;
import com.telteren.meetingowl.models.Owl_22;
import com.telteren.meetingowl.models.Owl_23;
import com.telteren.meetingowl.models.Owl_24;
import com.telteren.meetingowl.models.Owl_5;
import com.telteren.meetingowl.models.Owl_6;
import com.telteren.meetingowl.models.Owl_7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.spongycastle.util.encoders.Hex;

public class BLEScanner {

    private static final String TAG = BLEScanner.class.getSimpleName();

    private static String OWL_BLE_SERVICE_UUID = "39d6b333-adad-45c8-b6ee-eac6c4cd0000";
    /**
     * One scan window lasts 60 s; startScan posts completeScan this long after it begins.
     */
    private static final long SCAN_PERIOD = 60 * 1000;
    /**
     * Pause of 5 s between completeScan and the next startScan.
     */
    private static final long REST_PERIOD = 5 * 1000;
    /**
     * Key of the manufacturer-specific data whose bytes the scan callback parses.
     */
    private static final int OWL_BLE_MFR_ID = 0x03F7;

    private final Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from startScan until completeScan or stopPeriodicScan; startScan returns early while it
     * is set, so two windows are not started at once.
     */
    private boolean isScanning = false;
    /**
     * Set by startPeriodicScan and cleared by stopPeriodicScan; it gates both startScan and the
     * restart that completeScan posts.
     */
    private boolean shouldContinueScanning = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the scanner, so scan
     * timing and cleanup run on that thread.
     */
    private Handler handler = new Handler();
    private Timer expiredEntriesCleanupTimer = null;
    private BLEScanListener scanListener;
    /**
     * Countdown in cleanup ticks for each listed owl, reset to 30 whenever the owl is heard; a
     * tick that finds 0 removes it. At one tick per 2 s, an owl unheard for 31 ticks (about 62 s)
     * is dropped.
     */
    private HashMap<Owl, Integer> owlPresenceTimeouts = new HashMap<>();
    private List<Owl> owlList = new ArrayList<>();
    /**
     * When true, only owls whose API version equals onlyShowBleApiVersion are listed and pair
     * merging is skipped; when false, onlyShowBleApiVersion is ignored.
     */
    private Boolean doNotShowPairs = false;
    private int onlyShowBleApiVersion;


    public interface BLEScanListener {
        void onDeviceFound(Owl owl);

        void onScanComplete(List<Owl> rawList);

        void onDeviceRemoved();
    }

    public BLEScanner(Context context) {
        this.context = context;
        // A missing BLE feature only raises a toast; construction still goes on.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // A null adapter also only warns; each later use of it in this class checks for null
        // first.
        if (bluetoothAdapter == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Returns the live list, which each new scan window clears and refills.
     */
    public List<Owl> getOwlList() {
        return owlList;
    }

    public BLEScanner(Context context, Boolean doNotShowPairs, int onlyShowBleApiVersion)
    {
        this(context);
        this.doNotShowPairs = doNotShowPairs;
        this.onlyShowBleApiVersion = onlyShowBleApiVersion;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Both collections are cleared, so a restart begins with no listed owls and no countdowns.
     */
    public void startPeriodicScan() {
        owlList.clear();
        owlPresenceTimeouts.clear();
        shouldContinueScanning = true;
        startScan();

        // Created only once per start/stop cycle; the first cleanup runs immediately, then every 2
        // s. The Timer posts it to the handler's thread, where the scan results change the list.
        if (expiredEntriesCleanupTimer == null) {
            expiredEntriesCleanupTimer = new Timer();
            expiredEntriesCleanupTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cleanupOldOwls();
                        }
                    });
                }
            }, 0, 2000);
        }
    }

    public void stopPeriodicScan() {
        // Callbacks already posted to the handler are removed, so a pending completeScan cannot
        // end a scan started again later; clearing this flag also makes a startScan return.
        handler.removeCallbacksAndMessages(null);
        shouldContinueScanning = false;
        isScanning = false;

        // getBluetoothLeScanner returns null while Bluetooth is off, so stopScan is only called
        // when a scanner exists.
        if (bluetoothAdapter != null
                && bluetoothAdapter.getBluetoothLeScanner() != null
                && scanCallback != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }

        if (expiredEntriesCleanupTimer != null) {
            expiredEntriesCleanupTimer.cancel();
            expiredEntriesCleanupTimer = null;
        }

    }

    public void startScan() {
        if (!shouldContinueScanning || isScanning)
            return;

        // Each window begins with an empty list, so onScanComplete reports only owls heard in this
        // window. Countdowns of cleared owls stay in the map until cleanup finds the list empty.
        owlList.clear();
        // Posted before the scan starts, so the window still ends after SCAN_PERIOD when the
        // startScan call below is skipped for lack of a scanner.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                completeScan();
            }
        }, SCAN_PERIOD);

        isScanning = true;
        // The filter limits results to advertisements that carry the service UUID.
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(OWL_BLE_SERVICE_UUID))
                .build();
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);

        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null)
            bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
    }

    /**
     * Ends a window: it stops the scanner, hands the list to the listener and, unless periodic
     * scanning was stopped, schedules the next window after REST_PERIOD.
     */
    public void completeScan() {
        isScanning = false;
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }

        if (scanListener != null) {
            // The listener receives the live list, not a copy.
            scanListener.onScanComplete(owlList);
        }

        if (shouldContinueScanning) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            }, REST_PERIOD);
        }
    }

    private void cleanupOldOwls() {
        // An empty list lets the whole map be reset, which drops countdowns left from owls that
        // startScan cleared.
        if (owlList.size() < 1) {
            owlPresenceTimeouts.clear();
            return;
        }


        // Iterating a copy lets owls be removed from owlList inside the loop without a
        // ConcurrentModificationException.
        List<Owl> listCopy = new ArrayList<>(owlList);
        for (Owl o : listCopy) {
            int remainingTime = owlPresenceTimeouts.get(o);
            if (remainingTime == 0)
            {
                owlList.remove(o);
                owlPresenceTimeouts.remove(o);
                if (scanListener != null)
                {
                    scanListener.onDeviceRemoved();
                }
            }
            else
            {
                owlPresenceTimeouts.put(o, remainingTime - 1);
            }
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();

            // A weak or invalid signal is only logged; the result is still parsed and can be
            // listed.
            if (rssi >= 0 || rssi < -90) {
                // device out of range
                Log.d(TAG, "BLE Device out of range: " + device.getName());
            }

            ScanRecord scanRecord = result.getScanRecord();
            byte[] mfgData = scanRecord.getManufacturerSpecificData(OWL_BLE_MFR_ID);
            if (mfgData == null || mfgData.length == 0) {
                Log.e(TAG, "Error: mfg data was empty");
                return;
            }

            // Byte 0 holds the API version. Java bytes are signed, so values of 0x80 and above
            // read as negative and are rejected by the check below along with 0 to 4.
            byte apiVersion = mfgData[0];
            if (apiVersion <= 4) {
                Log.d(TAG, "Device too old: " + result.getDevice().getName());
                return;
            }

            // Layout: byte 1 is the pairs role, bytes 2 to 5 the partner's serial and byte 6
            // onward this owl's serial. Six bytes is the minimum that keeps the ranges below in
            // bounds.
            if (mfgData.length < 6) {
                Log.e(TAG, "Error: mfg data was too short");
                return;
            }

            byte rawPairsRole = mfgData[1];
            OwlPairBroadcastInfo owlPairBroadcastInfo = null;
            if (rawPairsRole == 1 || rawPairsRole == 2) {
                OwlPairBroadcastInfo.PairsRoles pairRole = OwlPairBroadcastInfo.PairsRoles.from(rawPairsRole);
                // Example: bytes 00 00 1a 2b give "00001a2b", then "1a2b" once leading zeros are
                // stripped. Any role other than 1 or 2 leaves the pair info null.
                String otherPairSerial = Hex.toHexString(Arrays.copyOfRange(mfgData, 2, 6)).replaceFirst("^0+", "");
                owlPairBroadcastInfo =
                        new OwlPairBroadcastInfo(pairRole, otherPairSerial);
            }

            // A payload of exactly 6 bytes yields an empty serial; the bytes are decoded with the
            // platform default charset.
            byte[] rawSerial = Arrays.copyOfRange(mfgData, 6, mfgData.length);
            String serial = new String(rawSerial);

            // Only the two newest versions receive pair info. A version with no match leaves owl
            // null, so the result is logged but not listed.
            Owl owl = null;

            if (apiVersion == Owl_24.API_VERSION)
                owl = new Owl_24(device, serial, rssi, owlPairBroadcastInfo, context);
            else if (apiVersion == Owl_23.API_VERSION)
                owl = new Owl_23(device, serial, rssi, owlPairBroadcastInfo, context);
            else if (apiVersion == Owl_22.API_VERSION)
                owl = new Owl_22(device, serial, rssi, context);
            else if (apiVersion == Owl_21.API_VERSION)
                owl = new Owl_21(device, serial, rssi, context);
            else if (apiVersion == Owl_20.API_VERSION)
                owl = new Owl_20(device, serial, rssi, context);
            else if (apiVersion == Owl_12.API_VERSION)
                owl = new Owl_12(device, serial, rssi, context);
            else if (apiVersion == Owl_11.API_VERSION)
                owl = new Owl_11(device, serial, rssi, context);
            else if (apiVersion == Owl_10.API_VERSION)
                owl = new Owl_10(device, serial, rssi, context);
            else if (apiVersion == Owl_7.API_VERSION)
                owl = new Owl_7(device, serial, rssi, context);
            else if (apiVersion == Owl_6.API_VERSION)
                owl = new Owl_6(device, serial, rssi, context);
            else if (apiVersion == Owl_5.API_VERSION)
                owl = new Owl_5(device, serial, rssi, context);

            Log.d(TAG, "New device serial: " + serial + " version: " + apiVersion);

            // With doNotShowPairs off every parsed owl is offered to the list; with it on, only
            // those of the chosen API version.
            if (owl != null && (!doNotShowPairs || onlyShowBleApiVersion == owl.getAPIVersion()))
                addOwlToList(owl);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Matches the incoming owl against the list by serial and merges pair halves, then adds,
     * replaces or refreshes entries and their countdowns, telling the listener of each addition or
     * removal.
     */
    private void addOwlToList(Owl owl) {
        Owl existingOwl = null;
        for (Owl o : owlList) {
            if (owl.getSerial().equals(o.getSerial())) {
                existingOwl = o;
                break;
            }
        }

        // Two devices found (A and B) for the same pair (A-B).
        Owl primaryPair = null;
        Owl secondaryPair = null;
        Boolean devicePairedWithOther = false;
        if (!doNotShowPairs) {
            if (owl.getOwlPairBroadcastInfo() != null &&
                    owl.getOwlPairBroadcastInfo().getPairsRole() == OwlPairBroadcastInfo.PairsRoles.SECONDARY_PAIR) {

                // A match needs each side to name the other: the listed owl's partner serial
                // equals the incoming serial, and the incoming partner serial equals the listed
                // serial. The listed primary then takes the incoming secondary as its pair, along
                // with its name.
                for (Owl o : owlList) {
                    if (o.getOwlPairBroadcastInfo() == null)
                        continue;

                    String pair1 = o.getOwlPairBroadcastInfo().getSerialOfPair();
                    String pair2 = owl.getOwlPairBroadcastInfo().getSerialOfPair();

                    if (pair1 == null || pair2 == null)
                        continue;

                    if (pair1.equals(owl.getSerial()) && pair2.equals(o.getSerial())) {
                        primaryPair = o;
                        primaryPair.setOwlPair(owl);
                        primaryPair.getOwlPairBroadcastInfo().setUserSetName(owl.getName());
                        devicePairedWithOther = true;
                    }
                }
            } else if (owl.getOwlPairBroadcastInfo() != null &&
                    owl.getOwlPairBroadcastInfo().getPairsRole() == OwlPairBroadcastInfo.PairsRoles.PRIMARY_PAIR) {

                // Same mirrored check, but here the incoming primary takes the listed secondary as
                // its pair, along with its name.
                for (Owl o : owlList) {
                    if (o.getOwlPairBroadcastInfo() == null)
                        continue;

                    String pair1 = o.getOwlPairBroadcastInfo().getSerialOfPair();
                    String pair2 = owl.getOwlPairBroadcastInfo().getSerialOfPair();

                    if (pair1 == null || pair2 == null)
                        continue;

                    if (pair1.equals(owl.getSerial()) && pair2.equals(o.getSerial())) {
                        secondaryPair = o;
                        owl.setOwlPair(secondaryPair);
                        owl.getOwlPairBroadcastInfo().setUserSetName(secondaryPair.getName());
                        devicePairedWithOther = true;
                    }
                }
            }
        }

        if (existingOwl == null) {
            if (devicePairedWithOther) {
                // Found second half of a pair.
                if (secondaryPair != null) {
                    owlList.remove(secondaryPair);
                    owlPresenceTimeouts.remove(secondaryPair);
                    if (scanListener != null) scanListener.onDeviceRemoved();
                    owlList.add(owl);
                    owlPresenceTimeouts.put(owl, 30);
                    if (scanListener != null) scanListener.onDeviceFound(owl);
                } else {
                    // The incoming secondary is never listed. The updated primary is removed and
                    // reinserted at its old index, so the listener sees a removal and then a found
                    // event while the list order is kept.
                    int primaryIndex = owlList.indexOf(primaryPair);
                    owlList.remove(primaryPair);
                    owlPresenceTimeouts.remove(primaryPair);
                    if (scanListener != null) scanListener.onDeviceRemoved();
                    owlList.add(primaryIndex, primaryPair);
                    owlPresenceTimeouts.put(primaryPair, 30);
                    if (scanListener != null) scanListener.onDeviceFound(primaryPair);
                }

            } else {
                // device not yet seen
                owlList.add(owl);
                owlPresenceTimeouts.put(owl, 30);
                if (scanListener != null) scanListener.onDeviceFound(owl);
            }
        } else {
            if (devicePairedWithOther) {
                // Owl already listed and now paired - remove the duplicate entry.
                if (secondaryPair != null) {
                    owlList.remove(secondaryPair);
                    owlPresenceTimeouts.remove(secondaryPair);
                    if (scanListener != null) scanListener.onDeviceRemoved();
                } else {
                    // The incoming owl is a secondary matched to a listed primary, so any entry
                    // equal to it is removed.
                    owlList.remove(owl);
                    owlPresenceTimeouts.remove(owl);
                    if (scanListener != null) scanListener.onDeviceRemoved();
                }

            } else {
                // device found again
                owlPresenceTimeouts.put(existingOwl, 30);
            }
        }
    }


    public void setScanListener(BLEScanListener listener) {
        this.scanListener = listener;
    }
}
