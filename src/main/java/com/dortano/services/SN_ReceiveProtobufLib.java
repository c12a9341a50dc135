/*
 * Decodes framed requests one byte at a time and acts on them. parserReceivedBytes walks static
 * state through 0xFE 0x01, a 2-byte big-endian total length, a 2-byte command id and a 2-byte
 * sequence number, then collects length-8 body bytes. The complete body goes to
 * parseReceiveBodyByProtobuf, which uses the command and sequence left in static fields to request
 * authentication or parse an InitRequest or SendDataRequest for SN_ReportProtoBufLib.
 */
package com.dortano.services;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dortano.Dao.AuthenticateUtils;
import com.dortano.protobuf.SNProtobuf;

public enum SN_ReceiveProtobufLib {

    REQ_AUTH(10001),
    REQ_SENDDATA(10002),
    REQ_INIT(10003),
    RESQ_AUTH(20001),
    RESQ_SENDDATA(20002),
    RESQ_INIT(20003),

    ECI_PUSH_DATA(30001),
    VALID_COMMAND(0xffff);

    private int cmd_id;

    public int getLibId() {
        return cmd_id;
    }

    /**
     * All parser state is static, so one stream must be fed from one thread; cmd and nSeq persist
     * until the next header.
     */
    private static  ParseState psta = ParseState.SYN_FE;
    private static final int MAX_REV_LEN = 200;
    private static byte cmdparse[] = new byte[MAX_REV_LEN];
    private static int cmdcnt = 0;
    private static int length = 0;
    private static int nSeq = 0;

    private static final String TAG = "SN_ReceiveProtobufLib";
    private static SN_ReceiveProtobufLib cmd = SN_ReceiveProtobufLib.VALID_COMMAND;

    SN_ReceiveProtobufLib(int cmdID) {
        cmd_id = cmdID;
    }

    /**
     * Unmatched ids yield VALID_COMMAND, whose frames are parsed but ignored.
     */
    private static SN_ReceiveProtobufLib valueToType(int cmd){
        for(SN_ReceiveProtobufLib lib:SN_ReceiveProtobufLib.values()){
            if(cmd==lib.getLibId()){
                return lib;
            }
        }
        return VALID_COMMAND;
    }

    /**
     * No transition enters CHKSUM; frames carry no checksum.
     */
    private enum ParseState {
        SYN_FE, SYN_VR, LEN,CMDID,NSEQ, PBODY, CHKSUM
    }


    public static void parserReceivedBytes(byte temp) {
        switch (psta) {
            case SYN_FE:
                if (temp == (byte) 0xfe) {
                    psta = ParseState.SYN_VR;
                }
                break;
            case SYN_VR:
                if (temp == (byte) 0x01) {
                    psta = ParseState.LEN;
                } else {
                    psta = ParseState.SYN_FE;
                }
                break;
            case LEN:
                // cmdcnt counts the two bytes of each field and resets on the second, so LEN,
                // CMDID and NSEQ share it.
                cmdcnt++;
                if (cmdcnt == 1) {
                    length = temp & 0xff;
                } else if (cmdcnt == 2) {
                    cmdcnt = 0;
                    length =((length&0xff)<<8) + ((temp)&0xff);
                    //长度小于包头8字节，为无效命令，丢弃
                    if (length < 8 || length - 8 > MAX_REV_LEN) {
                        // The length includes the 8-byte header, so 0x00 0x14 (20) means a 12-byte
                        // body; below 8, or a body over 200, drops the frame.
                        psta = ParseState.SYN_FE;
                        break;
                    }
                    psta =ParseState.CMDID;
                }
                break;
            case CMDID:
                cmdcnt++;
                if (cmdcnt == 1) {
                    // nSeq briefly holds the command id's high byte and is cleared once the id is
                    // built.
                    nSeq = temp & 0xff;
                } else if (cmdcnt == 2) {
                    cmdcnt = 0;
                    int value = ((nSeq&0xff)<<8) + ((temp)&0xff);
                    nSeq = 0;
                    cmd = valueToType(value);
                    psta =ParseState.NSEQ;
                }
                break;
            case NSEQ:
                cmdcnt++;
                if (cmdcnt == 1) {
                    nSeq = temp & 0xff;
                } else if (cmdcnt == 2) {
                    cmdcnt = 0;
                    nSeq =((nSeq&0xff)<<8) + ((temp)&0xff);
                    cmdcnt = 0;
                    psta =ParseState.PBODY;
                    //a header with an empty body is handled at once
                    if (length == 8) {
                        psta = ParseState.SYN_FE;
                        parseReceiveBodyByProtobuf(cmdparse, 0);
                    }
                }
                break;
            case PBODY:
                // Drops the frame rather than write past the 200-byte buffer.
                if (cmdcnt >= MAX_REV_LEN) {
                    psta = ParseState.SYN_FE;
                    cmdcnt = 0;
                    break;
                }
                cmdparse[cmdcnt++] = temp;
                // State returns to SYN_FE before dispatch and cmdcnt is cleared after it.
                if (cmdcnt == (length - 8)) {
                    psta = ParseState.SYN_FE;
                    parseReceiveBodyByProtobuf(cmdparse, cmdcnt);
                    cmdcnt = 0;
                }
                break;
            case CHKSUM:
                break;
        }
    }

    private static void parseReceiveBodyByProtobuf(byte[] buff, final int len){
        byte buffer[];
        // Only the three requests are acted on; responses, pushes and unknown ids are dropped.
        switch (cmd) {
            case REQ_AUTH:
                AuthenticateUtils.authHttpRequest(nSeq);
                break;

            case REQ_INIT:
                try {
                    // An exact-length copy is needed because parseFrom reads the whole array and
                    // cmdparse keeps old bytes past len; an unparsable body is printed and dropped
                    // without reply.
                    buffer = new byte[len];
                    System.arraycopy(buff, 0, buffer, 0, len);
                    SNProtobuf.InitRequest initq = SNProtobuf.InitRequest.parseFrom(buffer);
                    // Passes the challenge bytes together with the request's sequence number to
                    // InitResponse.
                    SN_ReportProtoBufLib.InitResponse(initq.getChallenge().toByteArray(),nSeq);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;

            case REQ_SENDDATA:
                try {
                    buffer = new byte[len];
                    System.arraycopy(buff, 0, buffer, 0, len);
                    SNProtobuf.SendDataRequest sendDataQuest = SNProtobuf.SendDataRequest.parseFrom(buffer);
                    SN_ReportProtoBufLib.paserByteStream(sendDataQuest.getData().toByteArray());
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

}
