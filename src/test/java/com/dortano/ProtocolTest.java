/*
 * Drives the SDK's meter protocol on the host in both directions. Commands built by SN_ReportLib
 * are read back out of its static send ring. Frames fed byte by byte into SN_ReceiveLib or
 * SN_ReceiveProtobufLib are judged by the handler messages they post. With the protocol version
 * the tests start from, raw frames travel unwrapped; once it is WL_WEIXIN, they go inside a
 * protobuf packet with an 8-byte header.
 */
package com.dortano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortano.common.Consts;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainHandler;
import com.dortano.handler.SN_MainMsg;
import com.dortano.protobuf.SNProtobuf;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.services.SN_ReceiveLib;
import com.dortano.services.SN_ReceiveProtobufLib;
import com.dortano.services.SN_ReportLib;
import com.dortano.services.SN_ReportProtoBufLib;
import com.google.protobuf.ByteString;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class ProtocolTest extends HostTest {

    private void feed(byte[] frame) {
        for (byte b : frame) {
            SN_ReceiveLib.receiveParseByte(b);
        }
    }

    /**
     * Clears earlier messages first, so await returns the one posted for this frame; the message's
     * argument carries the decoded value.
     */
    private Object reply(byte[] frame, int what) {
        messages.clear();
        feed(frame);
        return arg(await(what));
    }

    private byte[] replyBuffer(byte[] frame, int what) {
        messages.clear();
        feed(frame);
        return await(what).getData().getByteArray(SN_MainMsg.REVBUF_STR);
    }

    /**
     * Runs the main looper until idle, so messages posted from the receive thread are delivered
     * before they are counted.
     */
    private long posted(int what) {
        ShadowLooper.idleMainLooper();
        return messages.stream().filter(m -> m.what == what).count();
    }

    /** A protobuf-wrapped packet: 0xFE 0x01, the length with the 8-byte header, command, sequence. */
    private static byte[] packet(int cmd, int seq, byte[] body) {
        // Byte 2 stays 0 and byte 3 alone holds the length, so bodies of up to 247 bytes fit;
        // command and sequence are big-endian, e.g. 10003 gives 0x27 0x13.
        byte[] header = {(byte) 0xFE, 0x01, 0, (byte) (body.length + 8), (byte) (cmd >> 8), (byte) cmd, (byte) (seq >> 8), (byte) seq};
        byte[] packet = Arrays.copyOf(header, body.length + 8);
        System.arraycopy(body, 0, packet, 8, body.length);
        return packet;
    }

    @Test
    public void commandsAreFramedWithChecksumQueuedRawOnWl1AndPosted() {
        // The expected frame is two lead bytes, the payload, a checksum that is the payload's sum
        // (6+0+4+4+0+0 = 14) and two zeros; that is 11 bytes, so the pointer moves to 11.
        SN_ReportLib.ReadCurrentDataCmd();
        assertArrayEquals(new byte[]{0x53, 0x4E, 6, 0, 4, 4, 0, 0, 14, 0, 0}, ring(0, 11));
        assertEquals(11, SN_ReportLib.sendAddPointer);
        await(8192);

        // A time frame carries hour, minute, second and 0, with checksum 8+30+15+0 = 53, and fills
        // offsets 11 to 20.
        SN_ReportLib.SendTimeToSN(8, 30, 15);
        assertArrayEquals(new byte[]{0x53, 0x4E, 8, 30, 15, 0, 53, 0, 0}, ring(11, 20));
        // Hour 24 queues nothing, so the pointer stays at 20.
        SN_ReportLib.SendTimeToSN(24, 0, 0);
        assertEquals(20, SN_ReportLib.sendAddPointer);
    }

    @Test
    public void commandsAreWrappedAsProtobufPushOffWl1() throws Exception {
        Consts.protocolVersion = ProtocolVersion.WL_WEIXIN;
        SN_ReportLib.ModifyCodeCmd((byte) 7);
        byte[] queued = ring(0, SN_ReportLib.sendAddPointer);
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x01, 0, (byte) queued.length, 0x75, 0x31, 0, 0}, Arrays.copyOf(queued, 8));
        SNProtobuf.RecvDataPush push = SNProtobuf.RecvDataPush.parseFrom(Arrays.copyOfRange(queued, 8, queued.length));
        // The push's data is the same raw frame an unwrapped command would queue, with checksum
        // 6+0+4+9+0+7 = 26.
        assertArrayEquals(new byte[]{0x53, 0x4E, 6, 0, 4, 9, 0, 7, 26, 0, 0}, push.getData().toByteArray());
    }

    @Test
    public void sendRingWrapsAroundItsEnd() {
        // An 11-byte frame starting 5 bytes before the end puts 5 bytes there and 6 at the start,
        // leaving the pointer at 6.
        SN_ReportLib.sendAddPointer = SN_ReportLib.MAX_SEND_BUFFER_LEN - 5;
        SN_ReportLib.ReadHistoryDatasCmd();
        assertEquals(6, SN_ReportLib.sendAddPointer);
        byte[] wrapped = new byte[11];
        System.arraycopy(SN_ReportLib.sendBuffer, SN_ReportLib.MAX_SEND_BUFFER_LEN - 5, wrapped, 0, 5);
        System.arraycopy(SN_ReportLib.sendBuffer, 0, wrapped, 5, 6);
        assertArrayEquals(new byte[]{0x53, 0x4E, 6, 0, 4, 5, 0, 0, 15, 0, 0}, wrapped);

        // A frame ending exactly at the end wraps the pointer to 0 rather than leaving it at
        // MAX_SEND_BUFFER_LEN.
        SN_ReportLib.sendAddPointer = SN_ReportLib.MAX_SEND_BUFFER_LEN - 11;
        SN_ReportLib.ReadHistoryDatasCmd();
        assertEquals(0, SN_ReportLib.sendAddPointer);
    }

    @Test
    public void receivedBurstIsParsedWholeAndOnceWhenItEndsAtTheRingsEnd() {
        new Thread(SN_ReceiveLib::run).start();
        waitFor(SN_ReceiveLib::isRunning);
        SN_ReceiveLib.addRevBuffer(snFrame(0, 1, 8, 0, 1), 9, null);
        await(8202);
        // A leading 0 byte, then 110 frames at offsets 1, 10, ... 982, fill the 991 bytes exactly;
        // with the first frame, 1000 bytes have been handed over.
        byte[] burst = new byte[991];
        for (int at = 1; at < burst.length; at += 9) {
            System.arraycopy(snFrame(0, 1, 8, 0, 1), 0, burst, at, 9);
        }
        SN_ReceiveLib.addRevBuffer(burst, burst.length, null);
        // 111 is the first frame plus the burst's 110; the count is checked again after a later
        // frame to show that none was parsed twice.
        waitFor(() -> posted(8202) == 111);
        SN_ReceiveLib.addRevBuffer(snFrame(0, 1, 9, 1, 0), 9, null);
        await(8203);
        SN_ReceiveLib.stop();
        assertEquals(111, posted(8202));
    }

    @Test
    public void currentResultIsDecodedInEachOfItsThreeLengths() {
        BloodSugarData full = (BloodSugarData) reply(currentResult(), 8198);
        assertReading(full, "2024-03-05 08:30:15", 5.6f);
        assertEquals(25.0f, full.getTemperature(), 0.001f);
        assertEquals(7, full.getCode());
        assertEquals("-1", full.getIsHistory());

        // The shortest form has no seconds, so they read 00; the value is two big-endian bytes in
        // tenths, 0x012C = 300 giving 30.0, and year byte 24 gives 2024.
        assertReading(reply(snFrame(0, 1, 4, 24, 3, 5, 8, 30, 0x01, 0x2C, 0, 0, 0), 8198), "2024-03-05 08:30:00", 30.0f);

        // The middle form adds seconds 58, code 5 and temperature 0x0104 = 260 tenths, so 26.0;
        // the value 0,99 gives 9.9.
        BloodSugarData mid = (BloodSugarData) reply(snFrame(0, 1, 4, 24, 12, 31, 23, 59, 58, 0, 99, 5, 1, 4), 8198);
        assertReading(mid, "2024-12-31 23:59:58", 9.9f);
        assertEquals(5, mid.getCode());
        assertEquals(26.0f, mid.getTemperature(), 0.001f);
    }

    @Test
    public void historyPackagesGoToTheHostCallback() {
        List<Object[]> calls = new ArrayList<>();
        SN_MainHandler.historyCallBack = (datas, cnt, packageCnts) -> calls.add(new Object[]{datas, cnt, packageCnts});
        // Each record after the three leading bytes is eight bytes: the date to the minute, a
        // value in tenths and a 0, so 0,61 gives 6.1.
        feed(snFrame(0, 1, 5, 2, 1, 2, 24, 3, 5, 8, 30, 0, 56, 0, 24, 3, 6, 9, 5, 0, 61, 0));
        assertEquals(1, calls.size());
        List<?> readings = (List<?>) calls.get(0)[0];
        assertEquals(2, readings.size());
        assertReading(readings.get(1), "2024-03-06 09:05:00", 6.1f);
        assertEquals("1", ((BloodSugarData) readings.get(0)).getIsHistory());
        assertEquals(1, calls.get(0)[1]);
        assertEquals(2, calls.get(0)[2]);

        // After this last package the handler clears historyCallBack, so the empty frame fed next
        // reaches no callback.
        feed(snFrame(0, 1, 5, 2, 2, 1, 24, 3, 7, 10, 0, 0, 70, 0));
        assertEquals(2, calls.get(1)[1]);
        assertEquals(null, SN_MainHandler.historyCallBack);
        feed(snFrame(0, 1, 5, 0, 0, 0));

        // An empty history frame still calls a callback that is set, with an empty list and a
        // count of 0.
        SN_MainHandler.historyCallBack = (datas, cnt, packageCnts) -> calls.add(new Object[]{datas, cnt, packageCnts});
        feed(snFrame(0, 1, 5, 0, 0, 0));
        assertTrue(((List<?>) calls.get(2)[0]).isEmpty());
        assertEquals(0, calls.get(2)[2]);
    }

    @Test
    public void statusRepliesArePostedWithTheirResult() {
        // The two bytes combine as high and low nibble: 1,3 gives 0x13 and 0,4 gives 0x04.
        assertEquals(0x13, reply(snFrame(0, 1, 2, 1, 3), 8205));
        assertEquals(0x04, reply(snFrame(0, 1, 2, 0, 4), 8205));
        assertArrayEquals(new byte[]{24, 3, 5, 8, 30}, replyBuffer(snFrame(0, 1, 7, 9, 9, 9, 9, 9, 9, 9, 24, 3, 5, 8, 30), 8200));
        assertEquals(1, reply(snFrame(0, 1, 8, 0, 1), 8202));
        assertEquals(0, reply(snFrame(0, 1, 8, 1, 0), 8202));
        assertEquals(1, reply(snFrame(0, 1, 9, 1, 0), 8203));
        assertEquals(0, reply(snFrame(0, 1, 9, 0, 1), 8203));
        assertEquals(1, reply(snFrame(0, 1, 11, 1, 0), 8204));
        assertEquals(0, reply(snFrame(0, 1, 11, 2, 0), 8204));
        assertEquals(1, reply(snFrame(0, 1, 1, 'C', 'A', 'R', 'E'), 8197));
        assertEquals(0, reply(snFrame(0, 1, 1, 'S', 'I', 'N', 'O'), 8197));

        // The sync reply starts with a two-byte record number, 0x012C = 300, before the full date
        // and value.
        BloodSugarData sync = (BloodSugarData) reply(snFrame(0, 1, 14, 0x01, 0x2C, 24, 3, 5, 8, 30, 15, 0, 56, 0, 0), 8206);
        assertEquals(300, sync.getDataNum());
        assertReading(sync, "2024-03-05 08:30:15", 5.6f);
    }

    @Test
    public void frameWithBadChecksumIsDropped() {
        byte[] frame = snFrame(0, 1, 8, 0, 1);
        // A checksum off by one drops the frame without a message, and the good frame fed after it
        // is still parsed.
        frame[frame.length - 1]++;
        feed(frame);
        ShadowLooper.idleMainLooper();
        assertTrue(messages.isEmpty());
        assertEquals(1, reply(snFrame(0, 1, 8, 0, 1), 8202));
    }

    @Test
    public void protobufRequestsAreAnsweredWithTheirSequence() throws Exception {
        byte[] challenge = {1, 2, 3, 4};
        SNProtobuf.InitRequest init = SNProtobuf.InitRequest.newBuilder().setChallenge(ByteString.copyFrom(challenge)).build();
        // The answer's command is the request's plus 10000, so 10003 becomes 0x4E23, and the
        // request's sequence 1, 2 is echoed back.
        for (byte b : packet(10003, 0x0102, init.toByteArray())) {
            SN_ReceiveProtobufLib.parserReceivedBytes(b);
        }
        byte[] answer = ring(0, SN_ReportLib.sendAddPointer);
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x01, 0, (byte) answer.length, 0x4E, 0x23, 1, 2}, Arrays.copyOf(answer, 8));
        CRC32 crc = new CRC32();
        crc.update(challenge);
        SNProtobuf.InitResponse response = SNProtobuf.InitResponse.parseFrom(Arrays.copyOfRange(answer, 8, answer.length));
        assertEquals((int) crc.getValue(), response.getChalleangeAnswer());

        int start = SN_ReportLib.sendAddPointer;
        for (byte b : packet(10001, 7, new byte[]{0x0A, 0x00})) {
            SN_ReceiveProtobufLib.parserReceivedBytes(b);
        }
        byte[] auth = ring(start, SN_ReportLib.sendAddPointer);
        assertArrayEquals(new byte[]{0x4E, 0x21, 0, 7}, Arrays.copyOfRange(auth, 4, 8));
        assertEquals(0, SNProtobuf.AuthResponse.parseFrom(Arrays.copyOfRange(auth, 8, auth.length)).getBaseResponse().getErrCode());
        start = SN_ReportLib.sendAddPointer;
        for (byte b : packet(10001, 9, new byte[0])) {
            SN_ReceiveProtobufLib.parserReceivedBytes(b);
        }
        assertArrayEquals(new byte[]{0x4E, 0x21, 0, 9}, ring(start + 4, start + 8));

        // The raw frame inside a data request goes to the raw parser and posts the same reading as
        // feeding that frame directly.
        SNProtobuf.SendDataRequest data = SNProtobuf.SendDataRequest.newBuilder().setData(ByteString.copyFrom(currentResult())).build();
        for (byte b : packet(10002, 8, data.toByteArray())) {
            SN_ReceiveProtobufLib.parserReceivedBytes(b);
        }
        assertReading(arg(await(8198)), "2024-03-05 08:30:15", 5.6f);
    }
}
