/*
 * Lets protocol code browse an Android GATT service while seeing only SDK wrapper types.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * A GATT service of the connected meter.
 */
public class BleGattService {

    private final BluetoothGattService service;

    BleGattService(BluetoothGattService service) {
        this.service = service;
    }

    public UUID getUuid() {
        return service.getUuid();
    }

    /** The characteristic of that UUID, or null when the service has none. */
    public BleGattCharacteristic getCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        // Returns a new wrapper on each call. A value set on one wrapper is not visible on another
        // for the same UUID, although both share the Android characteristic.
        return characteristic == null ? null : new BleGattCharacteristic(characteristic);
    }
}
