/*
 * Finds setPin, createBond or removeBond on the given class by name and invokes it on the device,
 * returning its Boolean result. Any lookup or invocation failure reaches the caller as the thrown
 * exception.
 */
package com.dortano.utils;

import android.bluetooth.BluetoothDevice;

/**
 * Calls the bonding methods of a BluetoothDevice by reflection.
 */
public class ClsUtils {

    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        // The PIN bytes use the platform default charset.
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(btDevice, str.getBytes());
    }

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        return (Boolean) btClass.getMethod("createBond").invoke(btDevice);
    }

    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        return (Boolean) btClass.getMethod("removeBond").invoke(btDevice);
    }
}
