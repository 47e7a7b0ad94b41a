package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.atomic.AtomicLong;

/***
*
* object that represents a BLE operation to be performed
* does an operation relating to a given characteristic (READ or WRITE)
    ***/
public class OwlBLEOperation implements Comparable<OwlBLEOperation> {
    public enum OperationType { READ, WRITE };
    public OperationType type;
    public BluetoothGattCharacteristic characteristic;
    // The value when the operation was queued: a later send may change the characteristic first.
    public byte[] value;

    private Long time;
    private final long order = queued.getAndIncrement();
    private static final AtomicLong queued = new AtomicLong();

    OwlBLEOperation(OperationType operationType, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        type = operationType;
        characteristic = bluetoothGattCharacteristic;
        value = bluetoothGattCharacteristic != null ? bluetoothGattCharacteristic.getValue() : null;
        time = System.currentTimeMillis();
    }

    @Override
    public int compareTo(OwlBLEOperation o) {
        // Operations go out in the order they were queued, also those of one characteristic and
        // those queued within one millisecond, as each write carries its own value.
        return Long.compare(this.order, o.order);
    }

    public Long getTime() {
        return time;
    }
}
