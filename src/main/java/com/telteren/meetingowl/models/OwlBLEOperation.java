package com.telteren.meetingowl.models;

import android.bluetooth.BluetoothGattCharacteristic;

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

    OwlBLEOperation(OperationType operationType, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        type = operationType;
        characteristic = bluetoothGattCharacteristic;
        value = bluetoothGattCharacteristic != null ? bluetoothGattCharacteristic.getValue() : null;
        time = System.currentTimeMillis();
    }

    @Override
    public int compareTo(OwlBLEOperation o) {
        if(this.characteristic.getUuid().equals(o.characteristic.getUuid())) {
            return 0;
        }
        return Long.compare(this.time, o.getTime());
    }

    public Long getTime() {
        return time;
    }
}
