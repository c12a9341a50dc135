/*
 * Exercises the classic, socket-based connection under Robolectric. The first test connects,
 * starts communication and feeds a meter frame into the socket. It then checks the parsed reading
 * and that a queued command reaches the socket's output, and finally broadcasts a link drop and
 * disconnects. The second test makes the shadow device throw security exceptions so that pairing
 * fails.
 */
package com.dortano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.dortano.bluetooth.SN_BluetoothConnection;
import com.dortano.services.SN_ReportLib;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ClassicLinkTest extends HostTest {

    @Test
    public void connectsExchangesFramesAndDisconnects() throws Exception {
        SN_BluetoothConnection link = new SN_BluetoothConnection(context, adapter);
        assertTrue(link.connectDevice(device));
        await(4102);
        link.startCom();
        await(4105);

        // The socket field is private; reflection reaches it so the test can use the shadow's
        // input feeder and output sink.
        Field socketField = SN_BluetoothConnection.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) socketField.get(link);
        shadowOf(socket).getInputStreamFeeder().write(currentResult());
        assertReading(arg(await(8198)), "2024-03-05 08:30:15", 5.6f);

        SN_ReportLib.ReadCurrentDataCmd();
        InputStream meter = shadowOf(socket).getOutputStreamSink();
        // Polled, because the sender writes from its own thread.
        waitFor(() -> {
            try {
                return meter.available() >= 11;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        byte[] sent = new byte[11];
        assertTrue(meter.read(sent) == 11);
        assertArrayEquals(ring(0, 11), sent);

        // The connection must post 4104 for the ACL disconnect broadcast, and disconnect must then
        // stop the communication threads.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        await(4104);
        link.disconnect();
        waitFor(() -> !link.isComRunning());
    }

    @Test
    public void pairingThatFailsPosts4106() {
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        new SN_BluetoothConnection(context, adapter).pairDevice(device);
        await(4106);
    }
}
