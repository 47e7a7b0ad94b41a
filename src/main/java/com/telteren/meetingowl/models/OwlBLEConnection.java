/*
 * Manages one Bluetooth LE GATT link to an Owl base. connect() opens the client and arms a
 * timeout, and the GATT callback then works through the setup chain of connection, MTU request and
 * service discovery, reporting each step to one OwlBLEConnectionListener. Reads and writes go into
 * a priority queue and are sent one at a time; the next one starts only when the read or write
 * callback reports the pending one complete. Once services are found, autoReconnect is set. An
 * unexpected drop then first retries the same client, then rescans for the device after that
 * window expires, and finally closes the connection. The Timer thread, GATT callbacks, worker
 * threads and main-looper posts all touch this shared state.
 */
package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telteren.meetingowl.models.types.OwlBLEFailureMode;
import com.telteren.meetingowl.service.BLEScanner;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.PriorityBlockingQueue;

public class OwlBLEConnection {
    private static final String TAG = Owl.class.getSimpleName();
    /**
     * Seconds the first connect() may take before the timeout task acts; 10 becomes a 10000 ms
     * Timer delay.
     */
    private final int CONNECT_TIMEOUT_SECS = 10;
    /**
     * Window for the direct reconnect through the existing client, started on the first unexpected
     * drop.
     */
    private final int RECONNECT_FIRST_TIMEOUT_SECS = 3;
    /**
     * Window for the scan-based reconnect, the second and last attempt before the connection is
     * closed.
     */
    private final int RECONNECT_SECOND_TIMEOUT_SECS = 6;
    /**
     * Also sets the MTU request in the connected callback: 512 / 4 asks for an MTU of 128 bytes.
     */
    public static int MAX_BLE_CHAR_LENGTH = 512;

    private Context context;
    private BluetoothDevice peripheral;
    private BluetoothGatt bluetoothGatt = null;
    private OwlBLEConnectionListener connectionListener;

    private PriorityBlockingQueue<OwlBLEOperation> bleOperationQueue = new PriorityBlockingQueue<>(); // queue of BLE operations to send to the Owl base (read/write)
    private OwlBLEOperation currentBLEOperation = null; // keeps track of the current (pending) operation
    /**
     * Guards currentBLEOperation so that checking for a pending operation and starting the next
     * one happen as one step.
     */
    private final Object bleOperationLock = new Object(); // lock for the BLE queue so only one operation can be added/read at a time

    private Timer connectionTimeoutTimer = null;
    private BLEScanner bleScanner = null;
    /**
     * Counts reconnect steps since the last successful connect: 0 means none, 1 after the direct
     * reconnect and 2 after the scan. It is reset to 0 in the connected callback.
     */
    private int reconnectAttempts = 0;

    /**
     * Decides between reconnecting and closing when the link drops. It is false until services are
     * discovered and is cleared by disconnect() and closeConnection().
     */
    private boolean autoReconnect = false;

    public OwlBLEConnection(Context context, BluetoothDevice device) {
        this.peripheral = device;
        this.context = context;
    }

    public void setConnectionListener(OwlBLEConnectionListener listener) {
        this.connectionListener = listener;
    }

    public BluetoothDevice getPeripheral() {
        return peripheral;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /***
     * Functions for working with a BLE connection
     *
     ***/

    /**
     *
     * Initiate a connection to the Owl via BluetoothDevice.connectGatt()
     *
     */
    public void connect() {
        if(peripheral != null) {
            // a reconnect by scan starts a new client, so the earlier one is released first
            if (bluetoothGatt != null) bluetoothGatt.close();
            // From API 23 the LE transport is requested explicitly, and older releases use the
            // three-argument call. autoConnect is false, so the attempt is direct and bounded by
            // the timer armed below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = peripheral.connectGatt(context, false, gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = peripheral.connectGatt(context, false, gattCallback);
            }

            // set timeout (if connection doesn't happen in these many seconds, the timer handles
            // reconnecting or closing the connection)
            setConnectionTimer(CONNECT_TIMEOUT_SECS);

        } // there was no peripheral given, something is very wrong!
        else {
            // With no device, the failure is reported at once and no timer is armed.
            Log.e(TAG, "Cannot connect - Peripheral is null");
            if(connectionListener != null) {
                connectionListener.onBLEFailure(OwlBLEFailureMode.FAILED_TO_CONNECT);
            }
        }
    }

    /***
     *
     * Disconnect from the connected owl's bluetooth services
     *
     ***/
    public void disconnect() {
        if(this.bluetoothGatt == null) {
            Log.w(TAG, "BLEGatt not initialized");
            if(this.connectionListener != null) {
                connectionListener.onBLEFailure(OwlBLEFailureMode.FAILED_TO_DISCONNECT);
            }
        } else {
            // Cleared before disconnecting so that the resulting STATE_DISCONNECTED callback
            // closes the connection instead of starting a reconnect.
            this.autoReconnect = false;
            this.bluetoothGatt.disconnect();
            // A scan still looking for the device would otherwise call connect() again after this
            // disconnect.
            if (bleScanner != null) {
                bleScanner.stopPeriodicScan();
                bleScanner = null;
            }

            cancelConnectionTimer();
        }
    }

    /***
     *
     * Get the current BLE Connection state
     *
     * @return boolean representing whether or not the Owl is connected to this device
     *
     ***/
    public boolean isConnected() {
        // Asks the system for the GATT profile state of the peripheral instead of keeping a local
        // flag. Any state other than STATE_CONNECTED, including connecting, counts as not
        // connected.
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        int connectionState = bluetoothManager.getConnectionState(peripheral, BluetoothGatt.GATT);
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public void forceReconnect() {
        Log.d(TAG, "Forcing reconnect");
        // Set first so that the disconnect callback takes the reconnect branch. reconnectAttempts
        // was reset to 0 on connect, so the direct reconnect is tried first. When the link is not
        // connected, only the flag changes.
        this.autoReconnect = true;
        if(isConnected()) {
            bluetoothGatt.disconnect(); // gatt callback will take care of the rest
        }
    }

    /***
     *
     * A function to disconnect from the GATT and close the gatt as well as the ble scanner reconnect instance (if there is one)
     *
     ***/
    private void closeConnection() {
        // While still connected, this goes through disconnect(), which clears autoReconnect. Its
        // STATE_DISCONNECTED callback then comes back here and takes the else branch, which
        // notifies the listener and closes the client.
        if(isConnected()) {
            disconnect();
        } else {
            if(connectionListener != null) {
                connectionListener.onDisconnect();
            }
            autoReconnect = false;
            cancelConnectionTimer();
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
            if (bleScanner != null) {
                bleScanner.stopPeriodicScan();
                bleScanner = null;
            }
        }
    }

    //region Queue Functions

    /***
     *
     * The next two functions queue up BLE operations (reads and writes) that can be used to communicate with the Owl
     *
     * @param bluetoothGattCharacteristic characteristic to be read/written
     *
     ***/
    public void readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // only queue the operation if it doesn't exist already
        OwlBLEOperation bleOperation = new OwlBLEOperation(OwlBLEOperation.OperationType.READ, bluetoothGattCharacteristic);

        if(!bleOperationQueue.contains(bleOperation)) {
            bleOperationQueue.put(bleOperation);
        }

        // Called on every request. If an operation is already pending, this does nothing, and the
        // completion callback starts the next one instead.
        startNextOperation();
    }

    public void writeCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // only queue the operation if it doesn't exist already
        OwlBLEOperation bleOperation = new OwlBLEOperation(OwlBLEOperation.OperationType.WRITE, bluetoothGattCharacteristic);

        if(!bleOperationQueue.contains(bleOperation)) {
            bleOperationQueue.put(bleOperation);
        }

        startNextOperation();
    }

    private void startNextOperation() {
        // The work runs on a new thread, so the caller, which may be a GATT callback, never waits
        // for bleOperationLock.
        new Thread(new Runnable() {
            public void run() {
                // Holding the lock across the null check and nextBLEOperation means two threads
                // cannot both see no pending operation and start two at once.
                synchronized (bleOperationLock) {
                    // if there's a current operation, we don't want to start the next one
                    if(currentBLEOperation == null) {
                        nextBLEOperation();
                    }
                }
            }
        }).start();
    }

    private void onBLEOperationComplete() {
        synchronized (bleOperationLock) {
            if(currentBLEOperation != null) {
                Log.d(TAG, "Complete operation: " + currentBLEOperation.type.toString() + " char: " + currentBLEOperation.characteristic.getUuid());
            }
            // Cleared even when no operation was pending, so any read or write callback releases
            // the queue.
            currentBLEOperation = null;
        }
        startNextOperation();
    }

    /***
     *
     * Initiate the next BLE operation in the queue
     *
     ***/
    private void nextBLEOperation() {
        try {
            // poll() returns the earliest-queued operation according to OwlBLEOperation.compareTo,
            // or null when the queue is empty, in which case nothing happens.
            OwlBLEOperation operation = bleOperationQueue.poll();
            // An operation with a null characteristic, or one polled before a client exists, is
            // dropped without being requeued.
            if(operation != null && operation.characteristic != null && bluetoothGatt != null) {
                boolean success = false;
                switch(operation.type) {
                    case READ:
                        success = bluetoothGatt.readCharacteristic(operation.characteristic);
                        break;
                    case WRITE:
                        // The value captured at queue time is put back on the characteristic right
                        // before the write, so two queued writes to the same characteristic each
                        // send their own bytes.
                        synchronized (OwlBLEConnection.class) {
                            operation.characteristic.setValue(operation.value);
                            success = bluetoothGatt.writeCharacteristic(operation.characteristic);
                        }
                        break;
                    default:
                        break;
                }
                String status = "Failed to Start";
                // only a successfully started operation becomes the current (pending) one
                if(success) {
                    synchronized (bleOperationLock) {
                        status = "Started";
                        currentBLEOperation = operation;
                    }
                } else if(isConnected()) {
                    // the link was busy: the operation keeps its place and is tried again shortly
                    bleOperationQueue.put(operation);
                    // The retry goes through startNextOperation after 100 ms on the main looper.
                    // When the link is down instead, the polled operation is dropped.
                    new Handler(Looper.getMainLooper()).postDelayed(this::startNextOperation, 100);
                }
                Log.d(TAG, status + " BLE Operation: " + operation.type.toString() + " char: " + operation.characteristic.getUuid());
            }
        } catch (Exception e) {
            // Any exception is only logged: the polled operation is not requeued and
            // currentBLEOperation keeps its earlier value.
            Log.d(TAG, "BLE queue reading failure: " +e.getLocalizedMessage());
        }
    }
    //endregion

    //region Reconnection Handling
    private boolean reconnectWithoutScan() {
        // Asks the existing client to reconnect to the same device and returns the platform's
        // answer on whether the attempt was started.
        return bluetoothGatt.connect();
    }

    private boolean reconnectWithScan() {
        // Scanner setup runs on the main looper, and this method returns true as soon as the task
        // is posted, before any scan has happened.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                bleScanner = new BLEScanner(context);
                bleScanner.setScanListener(new BLEScanner.BLEScanListener() {
                    @Override
                    public void onDeviceFound(Owl owl) {
                        // A match is an Owl whose serial equals the current peripheral's
                        // advertised name. The found device replaces the peripheral, and connect()
                        // then closes the old client, opens a new one and arms a fresh 10-second
                        // timer.
                        if (owl.getSerial().equals(peripheral.getName())) {
                            peripheral = owl.bleConnection.getPeripheral();
                            connect();

                            if (bleScanner != null)
                                bleScanner.stopPeriodicScan();
                        }
                    }

                    @Override
                    public void onDeviceRemoved() { }

                    @Override
                    public void onScanComplete(List<Owl> devices) {
                        Log.d(TAG, "Scan complete");
                        // Dropping the reference lets disconnect() and closeConnection() skip
                        // stopping a scan that has already ended.
                        bleScanner = null;
                    }
                });
                bleScanner.startPeriodicScan();
            }
        });
        return true;
    }

    private void setConnectionTimer(int seconds) {
        // Only one timeout is pending at a time: arming a new one cancels the previous Timer.
        cancelConnectionTimer();
        connectionTimeoutTimer = new Timer();
        connectionTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A link that came up in time needs nothing more. The timer is otherwise cancelled
                // only once services are discovered.
                if(isConnected()) return;

                // Reached when the direct reconnect's 3-second window has expired: this second
                // step rescans, counts attempt 2 and gives the scan 6 seconds. Any other case,
                // such as the first connect with autoReconnect false or the scan window expiring
                // with attempts at 2, reports a timeout and closes.
                if(autoReconnect && reconnectAttempts == 1) {
                        reconnectWithScan();
                        if(connectionListener != null)
                            connectionListener.onReconnectStart();
                        ++reconnectAttempts;
                        setConnectionTimer(RECONNECT_SECOND_TIMEOUT_SECS);
                } else {
                    if (connectionListener != null)
                        connectionListener.onConnectionTimeout();

                    closeConnection();
                }
            }
        }, seconds * 1000);
    }

    private void cancelConnectionTimer() {
        if (connectionTimeoutTimer != null) {
            connectionTimeoutTimer.cancel();
            connectionTimeoutTimer = null;
        }
    }
    //endregion

    //region BLE Connection Interface
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.d(TAG, "Connection state changed: status: " + status + " newState: " + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to: " + gatt.getDevice().getName() + " at address: " + gatt.getDevice().getAddress());
                if(connectionListener != null) {
                    connectionListener.onConnect();
                }

                // Requests an MTU of 512 / 4 = 128. Service discovery waits for onMtuChanged, so a
                // failed MTU exchange leaves the services undiscovered.
                if(gatt != null) gatt.requestMtu(MAX_BLE_CHAR_LENGTH / 4);
                reconnectAttempts = 0;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from: " + gatt.getDevice().getName() + " at address: " + gatt.getDevice().getAddress());

                // On the first unexpected drop, attempt 1 retries the same client with a 3-second
                // window. If connect() could not be started, a 1-second timer is armed instead, so
                // the scan step comes sooner. A drop while attempts is 1 or 2, or any drop with
                // autoReconnect false, closes the connection.
                if(autoReconnect && reconnectAttempts < 1 ) {
                    if(connectionListener != null)
                        connectionListener.onReconnectStart();

                    ++reconnectAttempts;
                    if(reconnectWithoutScan())
                        setConnectionTimer(RECONNECT_FIRST_TIMEOUT_SECS);
                    else
                        setConnectionTimer(1);

                } else {
                    closeConnection();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // A discovery failure is reported, but the timeout stays armed and autoReconnect is
            // left unchanged.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Error discovering services");
                if(connectionListener != null) {
                    connectionListener.onBLEFailure(OwlBLEFailureMode.FAILED_TO_CONNECT);
                }
                return;
            }

            List<BluetoothGattService> services = gatt.getServices();
            if(connectionListener != null) {
                connectionListener.onServicesDiscovered(services);
            }

            // Only after discovery succeeds is the connection treated as usable: the timeout
            // stops, and later drops trigger reconnects.
            cancelConnectionTimer();
            autoReconnect = true;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The queue is released first, whatever the status, so a failed read does not stall
            // later operations.
            onBLEOperationComplete();

            if(connectionListener != null) {
                connectionListener.onCharacteristicRead(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            onBLEOperationComplete();

            // The written bytes are logged after decoding with the platform default charset.
            Log.d(TAG, "Received CHAR value: " + new String(characteristic.getValue()));
            if(connectionListener != null) {
                connectionListener.onCharacteristicWrite(characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications go to the same listener method as reads but do not touch the operation
            // queue.
            super.onCharacteristicChanged(gatt, characteristic);
            if(connectionListener != null) {
                connectionListener.onCharacteristicRead(characteristic);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Error configuring MTU");
                if(connectionListener != null) {
                    connectionListener.onBLEFailure(OwlBLEFailureMode.FAILED_TO_CONNECT);
                }
                return;
            }

            // Uses the stored client rather than the callback's gatt argument.
            bluetoothGatt.discoverServices();
        }
    };
    //endregion

    public interface OwlBLEConnectionListener {
        /**
         * Callbacks may arrive on GATT callback, Timer, worker or caller threads. onDisconnect is
         * sent only by closeConnection, once the link is already down.
         */
        void onConnect();
        void onCharacteristicRead(BluetoothGattCharacteristic bluetoothGattCharacteristic);
        void onCharacteristicWrite(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status);
        void onBLEFailure(OwlBLEFailureMode failureMode);
        void onServicesDiscovered(List<BluetoothGattService> services);
        void onConnectionTimeout();
        void onReconnectStart();
        void onDisconnect();
    }
}
