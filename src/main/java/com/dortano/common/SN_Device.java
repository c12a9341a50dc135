/*
 * Keeps one selected Bluetooth device, its signal strength and a BLE/classic flag in static
 * fields, so every caller sees the same device; setDevice fills all three and clearDevice resets
 * them to null, -100 and false.
 */
package com.dortano.common;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class SN_Device {

	private static BluetoothDevice btDevice = null;
	private static int deviceRSSI = -100;

	// tells whether the device is a classic device or a ble device
	private static boolean isBleDevice = false;

	private static String SN_CARE_NAME = "Dortano";
	private static String BLE_DEVICE_ADDRESS = "83:15:00";
	
	private final static String TAG = SN_Device.class.getSimpleName();
	
	/**
	 * The constructor writes the same static fields, so creating another instance replaces the
	 * device that every caller sees.
	 */
	public SN_Device(BluetoothDevice d, int rssi){
		btDevice = d;
		deviceRSSI = rssi;
	}

	public static BluetoothDevice getDevice(){
		return btDevice;
	}
	public static int getDeviceRSSI(){
		return deviceRSSI;
	}

	public static boolean isBleDevice(){
		return isBleDevice;
	}

	public static void setDevice(BluetoothDevice d, int rssi, boolean id){

		btDevice = d;
		deviceRSSI = rssi;
		isBleDevice = id;

	}

	public static void setBleState(boolean id){
		isBleDevice = id;
	}


	public static void clearDevice(){
		btDevice = null;
		deviceRSSI = -100;
		
		isBleDevice = false;
	}

	// compares the tail of the device address with the ble address marker
	public static boolean processNewDevice(BluetoothDevice device,int rssi){

		// Takes the address from index 9 onward; for the usual 17-character "AA:BB:CC:DD:EE:FF"
		// form that is the last three octets "DD:EE:FF", matching the 8-character form of
		// BLE_DEVICE_ADDRESS.
		String last3num = ((device.getAddress()).substring(9));

		try{
			boolean isBleDevice;
			if(last3num.equals(BLE_DEVICE_ADDRESS)){
				isBleDevice = true;
			}
			else{
				isBleDevice = false;
			}

			return true;	
		}
		catch(Exception e){
			Log.i(TAG,"processDeviceName Exception:" + e);
			return false;
		}
	}
}
