/*
 * Serializes GATT requests for the one connected meter and passes received characteristic values
 * to the receive buffer. Each request method wraps its Android call in an Operation and enqueues
 * it. The queue head is the request in flight, and the read, write and descriptor-write callbacks
 * remove it and start the next. The connection callback stores the live BluetoothGatt, posts the
 * connected or disconnected message and, on connect, starts discovery. A successful discovery
 * hands control to the protocol factory. Notifications and successful reads both end in receive.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dortano.common.Consts;
import com.dortano.handler.SN_MainMsg;
import com.dortano.protocols.SN_BlueToothBleFactory;
import com.dortano.services.SN_ReceiveLib;
import com.dortano.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * IBle over Android's BluetoothGatt. Android runs one GATT operation at a time, so requests wait in
 * a queue and the next one starts when the callback of the last one arrives.
 */
@SuppressWarnings("deprecation")
public class AndroidBle extends BluetoothGattCallback implements IBle {

    private static final String TAG = "AndroidBle";
    /**
     * The standard Client Characteristic Configuration descriptor. Writing it is what turns
     * notifications or indications on at the device; setCharacteristicNotification only enables
     * local delivery.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private interface Operation {
        /** Returns false when the operation did not start, so no callback will follow. */
        boolean start();
    }

    /**
     * Guarded by this object's monitor. The head is the operation whose callback is awaited, so an
     * empty queue means the link is idle.
     */
    private final Queue<Operation> operations = new LinkedList<Operation>();
    /**
     * Assigned by connect and again by the connected callback. While it is null or belongs to
     * another address, gattOf rejects every request.
     */
    private BluetoothGatt gatt = null;

    void connect(Context context, BluetoothDevice device) {
        // autoConnect false makes one direct connection attempt instead of waiting for the device
        // to appear.
        gatt = device.connectGatt(context, false, this);
    }

    @Override
    public List<BleGattService> getServices(String address) {
        List<BleGattService> services = new ArrayList<BleGattService>();
        // An address other than the connected one yields an empty list, never null.
        BluetoothGatt g = gattOf(address);
        if (g != null) {
            for (BluetoothGattService service : g.getServices()) {
                services.add(new BleGattService(service));
            }
        }
        return services;
    }

    @Override
    public void requestCharacteristicNotification(String address, BleGattCharacteristic characteristic) {
        enable(address, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @Override
    public void requestIndication(String address, BleGattCharacteristic characteristic) {
        enable(address, characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    @Override
    public void requestReadCharacteristic(String address, final BleGattCharacteristic characteristic) {
        final BluetoothGatt g = gattOf(address);
        if (g != null && characteristic != null) {
            enqueue(new Operation() {
                public boolean start() {
                    return g.readCharacteristic(characteristic.characteristic);
                }
            });
        }
    }

    @Override
    public void requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark) {
        final BluetoothGatt g = gattOf(address);
        // A write whose wrapper has no value set is dropped without being queued.
        if (g != null && characteristic != null && characteristic.value != null) {
            final BluetoothGattCharacteristic c = characteristic.characteristic;
            // The bytes are captured now, so a later setValue on the same wrapper cannot change
            // this queued write. They are copied into the shared Android characteristic only when
            // the operation starts, right before writeCharacteristic.
            final byte[] value = characteristic.value;
            enqueue(new Operation() {
                public boolean start() {
                    c.setValue(value);
                    return g.writeCharacteristic(c);
                }
            });
        }
    }

    private void enable(String address, BleGattCharacteristic characteristic, final byte[] configValue) {
        final BluetoothGatt g = gattOf(address);
        if (g != null && characteristic != null) {
            final BluetoothGattCharacteristic c = characteristic.characteristic;
            enqueue(new Operation() {
                public boolean start() {
                    // Local delivery is enabled first, then the descriptor write asks the device
                    // to send. If the characteristic lacks the 2902 descriptor, start returns
                    // false and runNext drops the operation.
                    g.setCharacteristicNotification(c, true);
                    BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    return descriptor != null && descriptor.setValue(configValue) && g.writeDescriptor(descriptor);
                }
            });
        }
    }

    private BluetoothGatt gattOf(String address) {
        // Read once into a local, so a connect callback on another thread cannot swap it between
        // the null check and the address comparison.
        BluetoothGatt g = gatt;
        return g != null && g.getDevice().getAddress().equals(address) ? g : null;
    }

    private synchronized void enqueue(Operation operation) {
        // Checked before adding. Only a caller that finds the queue empty starts work; any other
        // operation waits until completed reaches it.
        boolean idle = operations.isEmpty();
        operations.add(operation);
        if (idle) {
            runNext();
        }
    }

    /** Starts the operation at the head of the queue, dropping those that fail to start. */
    private synchronized void runNext() {
        // For example, with queue [A, B]: if A.start() returns false, A is polled and B is tried.
        // If B starts, B stays at the head until its callback arrives.
        while (!operations.isEmpty()) {
            if (operations.peek().start()) {
                return;
            }
            operations.poll();
        }
    }

    private synchronized void completed() {
        // Removes the finished head. Only one operation is ever started at a time, so the callback
        // always belongs to the head.
        operations.poll();
        runNext();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.log(TAG, "onConnectionStateChange:" + status + " " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Uses the callback's gatt, so gattOf matches the device that actually connected.
            this.gatt = gatt;
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_CONNECTED);
            // Discovery runs outside the queue; its result arrives in onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            synchronized (this) {
                // Pending operations are dropped because their callbacks will not come. Otherwise
                // the stale head would block every later request on this object.
                operations.clear();
            }
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_DEVICE_DISCONNECTED);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Looks up the factory by the global Consts.protocolVersion. A failed discovery posts
            // nothing, so the factory is never reached.
            SN_BlueToothBleFactory.getInstance(Consts.protocolVersion).findServeAndConnectWithType();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        receive(characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read still completes, so the queue moves on. Only a successful value is passed
        // to the receiver.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            receive(characteristic);
        }
        completed();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The status is ignored: a failed write is not retried, and the queue simply advances.
        completed();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        completed();
    }

    private static void receive(BluetoothGattCharacteristic characteristic) {
        // The bytes are tagged with the characteristic's UUID string, and a null value is skipped.
        byte[] value = characteristic.getValue();
        if (value != null) {
            SN_ReceiveLib.addRevBuffer(value, value.length, characteristic.getUuid().toString());
        }
    }
}
