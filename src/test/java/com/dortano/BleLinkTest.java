/*
 * Drives the BLE path end to end under Robolectric, once per protocol. Each test connects through
 * the singleton, lets the shadow GATT discover a fake service, then checks the subscriptions, the
 * parsed reading and the bytes written. The SDK's GATT callback is wrapped so every descriptor
 * write and characteristic write is recorded before being forwarded; this reveals subscriptions
 * and outgoing chunks without touching library code. The After step drops the link, so no test
 * inherits a live connection.
 */
package com.dortano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dortano.bluetoothle.SN_BluetoothLeConnection;
import com.dortano.common.Consts;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.protocols.SN_BlueToothBleFactory;
import com.dortano.services.SN_ReceiveLib;
import com.dortano.services.SN_ReportLib;
import com.dortano.services.SN_ReportProtoBufLib;
import com.dortano.services.SN_ReportTrividiaLib;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleLinkTest extends HostTest {

    /**
     * The CCC descriptor UUID. It is added to every fake characteristic so that AndroidBle's
     * enable finds a descriptor to write.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;
    /**
     * Filled on the callback thread and read on the test thread, so the monitor of writes guards
     * both this list and writeTargets.
     */
    private final List<byte[]> writes = new ArrayList<>();
    private final List<UUID> writeTargets = new ArrayList<>();
    /**
     * Characteristics whose descriptor write reached the callback, meaning the SDK subscribed to
     * them.
     */
    private final List<UUID> subscribed = new ArrayList<>();

    private static UUID uuid16(String code) {
        // Expands a 16-bit code onto the Bluetooth base UUID: "ffe1" gives
        // 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + code + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            // Every fake characteristic allows both notify and write, so the SDK may choose any of
            // them as a subscribe or write target.
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
        }
        return service;
    }

    /** Connects as the host does, to a meter that offers the service; records the GATT writes. */
    private void connect(ProtocolVersion version, BluetoothGattService service) {
        Consts.protocolVersion = version;
        // Both are set because discovery looks the factory up through Consts.protocolVersion.
        SN_BlueToothBleFactory.setProtocolVersion(version);
        SN_BluetoothLeConnection.getBlueToothBleConnection().connect(context, device);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest gatt on the shadow device is the one this connect just created.
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        // Captured before the callback is replaced, so the wrapper can forward every event to the
        // SDK.
        BluetoothGattCallback library = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                library.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                library.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // Recorded before forwarding, so the subscription is visible by the time the SDK's
                // queue moves on.
                subscribed.add(d.getCharacteristic().getUuid());
                library.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                synchronized (writes) {
                    // Cloned because the same characteristic object is reused and the next write
                    // overwrites its value.
                    writes.add(c.getValue().clone());
                    writeTargets.add(c.getUuid());
                }
                library.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                library.onCharacteristicChanged(g, c);
            }
        });
        // Fires the connected callback, so AndroidBle posts 4102 and starts discovery. The test
        // then needs 4105, which startCom posts, before it goes on.
        shadow.notifyConnection(METER);
        await(4102);
        await(4105);
        // Ensures the parser thread is up before any value is notified.
        waitFor(SN_ReceiveLib::isRunning);
    }

    private void notifyValue(UUID service, UUID characteristic, byte[] value) {
        // This is the same discovered object the SDK subscribed to; setting its value imitates a
        // device notification.
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        c.setValue(value);
        // The current callback is the recording wrapper, which forwards to
        // AndroidBle.onCharacteristicChanged.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** The bytes written to the target, once there are that many; each write at most 20 bytes. */
    private byte[] written(UUID target, int length) {
        // The sender thread delivers chunks over time, so this waits until their total length
        // reaches the expected count.
        waitFor(() -> {
            synchronized (writes) {
                return writes.stream().mapToInt(w -> w.length).sum() >= length;
            }
        });
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        synchronized (writes) {
            // Every recorded write must have gone to the single expected characteristic.
            assertTrue(writeTargets.stream().allMatch(target::equals));
            for (byte[] w : writes) {
                // No chunk may exceed the 20-byte write limit.
                assertTrue(w.length <= 20);
                all.write(w, 0, w.length);
            }
        }
        return all.toByteArray();
    }

    @After
    public void drop() {
        // AndroidBle clears its queue and posts 4104 on this drop.
        shadowOf(gatt).notifyDisconnection(METER);
        await(4104);
    }

    @Test
    public void wl1MeterNotifiesResultAndReceivesCommandsOnFfe1() {
        UUID ffe0 = uuid16("ffe0");
        UUID ffe1 = uuid16("ffe1");
        connect(ProtocolVersion.WL_1, service(ffe0, ffe1));
        // The WL_1 service has a single characteristic, which must carry both notifications and
        // commands.
        assertTrue(subscribed.contains(ffe1));

        notifyValue(ffe0, ffe1, currentResult());
        // The argument of message 8198 is the parsed BloodSugarData.
        assertReading(arg(await(8198)), "2024-03-05 08:30:15", 5.6f);

        SN_ReportLib.ReadCurrentDataCmd();
        // setUpHost reset both pointers, so the command starts at ring index 0; those 11 bytes
        // must arrive unchanged on ffe1.
        assertArrayEquals(ring(0, 11), written(ffe1, 11));
    }

    @Test
    public void trividiaMeterSendsGlucoseMeasurementAndTakesRecordRequests() {
        UUID glucose = uuid16("1808");
        UUID measurement = uuid16("2A18");
        UUID racp = uuid16("2A52");
        connect(ProtocolVersion.TRIVIDIA_BLE, service(glucose, racp, measurement, uuid16("2A34")));
        // Polled, because the descriptor writes go through the queue one at a time.
        waitFor(() -> subscribed.size() == 3);

        // flags, sequence 1, base time 2024-03-05 08:30:15, time offset, 100 mg/dL
        notifyValue(glucose, measurement, new byte[]{0x02, 0x01, 0x00, (byte) 0xE8, 0x07, 3, 5, 8, 30, 15, 0x64, 0x00});
        // The 100 mg/dL reading must arrive with the value 5.5.
        assertReading(arg(await(8198)), "2024-03-05 08:30:15", 5.5f);

        SN_ReportTrividiaLib.requestALLRecords();
        // Exactly these two bytes, and nothing else, must reach racp.
        assertArrayEquals(new byte[]{0x01, 0x01}, written(racp, 2));
    }

    @Test
    public void weixinMeterReceivesCommandsWrappedAsProtobufPushInShortWrites() {
        UUID fee7 = uuid16("fee7");
        // The SDK must subscribe to fec8 and write to fec7.
        connect(ProtocolVersion.WL_WEIXIN, service(fee7, uuid16("fec7"), uuid16("fec8")));
        assertTrue(subscribed.contains(uuid16("fec8")));

        SN_ReportLib.ReadHistoryDatasCmd();
        // The expected bytes come from the SDK's own wrapper, applied to the SN frame that the
        // history command is expected to queue; the frame is taken as given.
        byte[] push = SN_ReportProtoBufLib.pushDataToMC(new byte[]{0x53, 0x4E, 6, 0, 4, 5, 0, 0, 15, 0, 0});
        // Longer than one write, so this also checks that the 20-byte chunks join back into the
        // whole packet.
        assertTrue(push.length > 20);
        assertArrayEquals(push, written(uuid16("fec7"), push.length));
    }
}
