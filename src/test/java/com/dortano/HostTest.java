/*
 * Shared Robolectric setup standing in for the host app. Before each test it installs a Handler
 * that records every SDK message, creates the store and replaces the cloud URLs, so no real server
 * is reached. It also enables the shadow adapter and picks the meter. await and waitFor poll
 * against a 5 s limit, running the main looper so posted messages reach the recorder. The frame
 * helpers build meter frames with the meter's checksum rule, and ring reads back what the SDK
 * queued.
 */
package com.dortano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dortano.Dao.SCDataBaseUtils;
import com.dortano.common.Consts;
import com.dortano.common.SN_Device;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainMsg;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.services.SN_ReportLib;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host app around the SDK: its Handler, the store, a picked meter, and the meter's frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected static final String METER = "00:11:22:83:15:00";

    /**
     * Robolectric runs the main looper on the test thread, so handleMessage and await never touch
     * this list at the same time.
     */
    protected final List<Message> messages = new ArrayList<>();
    protected Context context;
    protected BluetoothAdapter adapter;
    protected BluetoothDevice device;

    @Before
    public void setUpHost() {
        context = RuntimeEnvironment.getApplication();
        SN_MainMsg.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the original is recycled after
                // dispatch.
                messages.add(Message.obtain(msg));
            }
        });
        SCDataBaseUtils.createDateBaseIfNoExist(context);
        Consts.mode = 1;
        Consts.protocolVersion = ProtocolVersion.WL_1;
        Consts.SERVER_URL = "http://localhost:1/SDK/v1/getSDKAuth";
        Consts.SERVER_URL_SENDDATA = "http://localhost:1/SDK/v1/sendData";
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(METER);
        SN_Device.setDevice(device, -60, false);
        // Each test's first command therefore lands at ring index 0, where ring(0, n) reads it
        // back.
        SN_ReportLib.sendAddPointer = 0;
        SN_ReportLib.sendProcPointer = 0;
    }

    /** Waits up to 5 s, running the main looper, for the first message of that id. */
    protected Message await(int what) {
        // A one-element array, because a lambda can only capture effectively final locals.
        Message[] found = new Message[1];
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            // Only the first message with that id counts, and the list is never cleared within a
            // test, so a repeated id returns the earlier message.
            messages.stream().filter(m -> m.what == what).findFirst().ifPresent(m -> found[0] = m);
            return found[0] != null;
        });
        return found[0];
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms and fails with an AssertionError after 5000 ms, so a stuck test
        // reports a timeout instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Object arg(Message m) {
        // The SDK puts the payload in the message's Bundle under REVARG_STR.
        return m.getData().get(SN_MainMsg.REVARG_STR);
    }

    /** An SN frame from the meter: 'S' 'N', the length byte, the body, the byte sum of both. */
    protected static byte[] snFrame(int... body) {
        byte[] frame = new byte[body.length + 4];
        frame[0] = 0x53;
        frame[1] = 0x4E;
        // The length byte counts the body plus the checksum: a 15-byte body gives 16.
        frame[2] = (byte) (body.length + 1);
        // The sum starts at the length byte and leaves out the 'S' 'N' header.
        byte sum = frame[2];
        for (int i = 0; i < body.length; i++) {
            frame[i + 3] = (byte) body[i];
            sum += frame[i + 3];
        }
        // Byte arithmetic wraps the sum at 256, as SN_Math.checkSum does.
        frame[frame.length - 1] = sum;
        return frame;
    }

    /** A 16-byte current result: 2024-03-05 08:30:15, 5.6 mmol/L, 25.0 degrees, code 7. */
    protected static byte[] currentResult() {
        return snFrame(0x00, 0x01, 0x04, 24, 3, 5, 8, 30, 15, 0x00, 56, 0, 0x00, 250, 7);
    }

    protected static void assertReading(Object data, String expectedTime, float value) {
        BloodSugarData reading = (BloodSugarData) data;
        // Compares the time as text to the second, in the default time zone.
        Assert.assertEquals(expectedTime, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(reading.getCreatTime()));
        // A tolerance of 0.001 absorbs float rounding of one-decimal values.
        Assert.assertEquals(value, reading.getBloodSugarValue(), 0.001f);
    }

    protected static byte[] ring(int from, int to) {
        // Reads the raw ring rather than the pending range, which is valid for ranges that did not
        // wrap.
        return Arrays.copyOfRange(SN_ReportLib.sendBuffer, from, to);
    }
}
