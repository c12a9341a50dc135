/*
 * Process-wide singleton that owns the BLE link. connect builds a fresh AndroidBle, and startCom
 * starts a receive-parser thread and a sender thread. Other code puts outgoing bytes into
 * SN_ReportLib's ring and moves its add pointer forward. Every 10 ms the sender copies up to 20
 * pending bytes, queues them as one GATT write and advances the process pointer. Nothing is sent
 * until setWriteCharacteristic names the target, which happens after discovery.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dortano.handler.SN_MainMsg;
import com.dortano.services.SN_ReceiveLib;
import com.dortano.services.SN_ReportLib;

/**
 * The BLE link to the meter. Once its services are found, SN_BlueToothBleFactory subscribes to the
 * characteristics of the protocol and names the one that commands are written to.
 */
public class SN_BluetoothLeConnection {

    private static final int SEND_DATA_DELAY = 10;    // 发送延迟10ms
    /**
     * 20 bytes is the payload of one write at the default ATT MTU of 23, minus the 3-byte header.
     */
    private static final int MAX_WRITE_LEN = 20;      // 每次写入不超过20字节

    private static SN_BluetoothLeConnection connection = null;

    private String deviceAddress = null;
    private AndroidBle ble = null;
    private BleGattCharacteristic writeCharacteristic = null;

    private Thread procRevBufferThread = null;        //处理数据线程
    private Thread procSendBufferThread = null;       //发送数据线程

    private SN_BluetoothLeConnection() {
    }

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized SN_BluetoothLeConnection getBlueToothBleConnection() {
        if (connection == null) {
            connection = new SN_BluetoothLeConnection();
        }
        return connection;
    }

    /**
     * Connects to the meter. On connect 4102 is posted and the services are discovered; a drop
     * posts 4104.
     */
    public void connect(Context context, BluetoothDevice device) {
        deviceAddress = device.getAddress();
        // Cleared on every connect, so no chunk goes to a characteristic of the previous link
        // before discovery names the new one.
        writeCharacteristic = null;
        ble = new AndroidBle();
        ble.connect(context, device);
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public IBle getIBle() {
        return ble;
    }

    public void setWriteCharacteristic(BleGattCharacteristic characteristic) {
        writeCharacteristic = characteristic;
    }

    /**
     * Runs the parser of received bytes and a thread that writes the send ring to the write
     * characteristic, at most 20 bytes a write; posts 4105.
     */
    public synchronized void startCom() {
        // A new parser thread starts only when the last one has ended, so repeated calls never run
        // two parsers.
        if (procRevBufferThread == null || !procRevBufferThread.isAlive()) {
            procRevBufferThread = new Thread() {
                public void run() {
                    SN_ReceiveLib.run();
                }
            };
            procRevBufferThread.start();
        }

        // The sender is created once per process. Later calls leave both pointers alone, so bytes
        // already queued are kept.
        if (procSendBufferThread == null) {
            // Equal pointers mean the ring is empty; resetting both discards anything queued
            // before the first start.
            SN_ReportLib.sendAddPointer = 0;
            SN_ReportLib.sendProcPointer = 0;
            procSendBufferThread = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(SEND_DATA_DELAY);
                        } catch (InterruptedException e) {
                            // An interrupt is the only way out of this loop.
                            return;
                        }
                        sendPending();
                    }
                }
            };
            procSendBufferThread.start();
        }

        SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_START_COM);
    }

    private void sendPending() {
        // Both pointers are read once, so a producer that moves the add pointer at the same time
        // only affects the next pass.
        int procPointer = SN_ReportLib.sendProcPointer;
        int addPointer = SN_ReportLib.sendAddPointer;
        BleGattCharacteristic characteristic = writeCharacteristic;
        // Nothing pending, or no target yet. In the second case the bytes stay in the ring until a
        // characteristic is set.
        if (procPointer == addPointer || characteristic == null) {
            return;
        }
        int ringLen = SN_ReportLib.MAX_SEND_BUFFER_LEN;
        // The pending count wraps around the ring. With ring length L, add 3 and process L-5 give
        // (3-(L-5)+L)%L = 8 bytes, which is below the cap of 20.
        int len = Math.min(MAX_WRITE_LEN, (addPointer - procPointer + ringLen) % ringLen);
        byte[] chunk = new byte[len];
        for (int i = 0; i < len; i++) {
            // The modulo lets one chunk span the end of the buffer.
            chunk[i] = SN_ReportLib.sendBuffer[(procPointer + i) % ringLen];
        }
        characteristic.setValue(chunk);
        ble.requestWriteCharacteristic(deviceAddress, characteristic, "");
        // Moves on as soon as the chunk is queued; it does not wait for the GATT write to
        // complete.
        SN_ReportLib.sendProcPointer = (procPointer + len) % ringLen;
    }
}
