/*
 * The contract between protocol code and the GATT layer, implemented by AndroidBle. Every call
 * names the meter's address; AndroidBle ignores addresses other than the connected one. Results
 * come back through the receive buffer, not as return values.
 */
package com.dortano.bluetoothle;

import java.util.List;

/**
 * GATT requests to the meter of an address. Requests run one at a time, in the order they are made.
 */
public interface IBle {

    /**
     * Empty before discovery has finished, or for another address.
     */
    List<BleGattService> getServices(String address);

    /** Enables notifications of the characteristic, on the device through its 2902 descriptor. */
    void requestCharacteristicNotification(String address, BleGattCharacteristic characteristic);

    /** Enables indications of the characteristic, on the device through its 2902 descriptor. */
    void requestIndication(String address, BleGattCharacteristic characteristic);

    /**
     * The value read is delivered to the receive buffer, not returned.
     */
    void requestReadCharacteristic(String address, BleGattCharacteristic characteristic);

    /** Writes the value last set on the characteristic. */
    void requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);
}
