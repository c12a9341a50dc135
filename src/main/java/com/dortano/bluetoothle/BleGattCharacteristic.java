/*
 * Wraps an Android characteristic. The package-private fields let AndroidBle reach both parts, and
 * the stored value is copied into the Android object only when a queued write starts.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A GATT characteristic of the connected meter, with the value that the next write request sends.
 */
public class BleGattCharacteristic {

    final BluetoothGattCharacteristic characteristic;
    byte[] value;

    BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
