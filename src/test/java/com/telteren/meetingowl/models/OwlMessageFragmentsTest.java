/*
 * Checks how Owl_5 splits a JSON message across the owl's input characteristics when the message
 * is longer than they can hold together. A helper has updateCharacteristicFragments fill fresh
 * characteristics and joins their UTF-8 values again. The test compares that joined text with the
 * expected cut.
 */
package com.telteren.meetingowl.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** An oversize message is cut to fit the owl's input fragments. */
@RunWith(RobolectricTestRunner.class)
public class OwlMessageFragmentsTest {

    private static final UUID[] INPUTS = Owl_5.BluetoothUUIDs.JSONInputUUIDList;
    /**
     * The combined size of all input fragments; the test messages are built around this limit.
     */
    private static final int CAPACITY = OwlBLEConnection.MAX_BLE_CHAR_LENGTH * INPUTS.length;

    private static String fragmentsOf(String message) {
        Context context = RuntimeEnvironment.getApplication();
        Owl_5 owl = new Owl_5(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice("00:11:22:33:44:55"), "1a2b3c4d", -40, context);
        BluetoothGattCharacteristic[] fragments = new BluetoothGattCharacteristic[INPUTS.length];
        for (int i = 0; i < INPUTS.length; i++) {
            fragments[i] = new BluetoothGattCharacteristic(INPUTS[i], 0, 0);
        }
        owl.updateCharacteristicFragments(fragments, message, INPUTS);
        StringBuilder sent = new StringBuilder();
        // A characteristic the owl left unset keeps a null value and adds nothing to the joined
        // text.
        for (BluetoothGattCharacteristic fragment : fragments) {
            if (fragment.getValue() != null) {
                sent.append(new String(fragment.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sent.toString();
    }

    @Test
    public void oversizeMessagesAreCutToFitWithOrWithoutAnInnerBrace() {
        String kept = "{\"c\":\"1\",\"v\":[{\"a\":\"w\"}";
        String prefix = kept + ",{\"b\":\"";
        // The x padding puts the closing quote at CAPACITY - 3 and the brace at CAPACITY - 2,
        // which the next assertion checks.
        String next = prefix + "x".repeat(CAPACITY - 2 - prefix.length() - 1) + "\"}";
        assertEquals(CAPACITY - 2, next.lastIndexOf('}'));
        // Closing the array after next would take CAPACITY + 1 characters, so the expected text
        // falls back to the earlier brace that ends kept and closes it with "]}".
        assertEquals(kept + "]}", fragmentsOf(next + ",{\"b\":\"y\"}]}"));

        // a single long field value holds no brace before the end
        assertTrue(fragmentsOf("{\"c\":\"15\",\"v\":{\"a\":\"" + "x".repeat(CAPACITY) + "\"}}").length() <= CAPACITY);
    }
}
