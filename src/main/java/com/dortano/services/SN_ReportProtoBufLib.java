/*
 * Frames protobuf messages for the transport used outside WL_1. Every packet starts with an 8-byte
 * header: 0xFE 0x01, a big-endian 16-bit total length, a 16-bit command id and a 16-bit sequence
 * number, followed by the encoded message. AuthResponse and InitResponse answer with the caller's
 * sequence number and queue straight into SN_ReportLib's send ring. pushDataToMC instead wraps an
 * already framed meter command and returns it for the caller to queue. paserByteStream hands
 * received bytes one by one to SN_ReceiveLib.
 */
package com.dortano.services;

import com.google.protobuf.ByteString;
import com.dortano.protobuf.SNProtobuf;
import com.dortano.utils.LogUtil;
import com.dortano.utils.SN_Math;

import java.util.zip.CRC32;

/**
 * ProtoBuf 转发包的封装与应答
 */
public enum SN_ReportProtoBufLib {

    RESQ_AUTH(20001),

    RESQ_SENDDATA(20002),

    RESQ_INIT(20003),

    ECI_PUSH_DATA(30001),

    VALID_COMMAND(0xFFFF),;

    private int cmd_id;
    private  static  final String TAG = "SN_ReportProtoBufLib";


    SN_ReportProtoBufLib(int cmdID) {
        this.cmd_id = cmdID;
    }

    public int getLibId(){
        return this.cmd_id;
    }

    /**
     * Unknown ids fall back to VALID_COMMAND rather than null.
     */
    private static SN_ReportProtoBufLib valueToType(int cmd) {
        for (SN_ReportProtoBufLib type : SN_ReportProtoBufLib.values()) {
            if (cmd == type.getLibId()) {
                return type;
            }
        }
        return VALID_COMMAND;
    }


    /**
     * 发送字节流
     */
    private static boolean sendCmdParser(SN_ReportProtoBufLib reportLib, byte[] buff,int nseq) {
        int cmdID = reportLib.getLibId();
        if (buff == null) {
            return false;
        }
        // The length counts the header: a 10-byte message gives 18, written as 0x00 0x12. Totals
        // above 0xFFFF keep only their low 16 bits.
        int cmdLen = buff.length + 8;
        byte[] sendCmdBuff = new byte[cmdLen];
        sendCmdBuff[0] = (byte) 0xFE;
        sendCmdBuff[1] = (byte) 0x01;
        sendCmdBuff[2] = (byte) ((cmdLen >> 8) & 0xFF);
        sendCmdBuff[3] = (byte) (cmdLen & 0xFF);
        sendCmdBuff[4] = (byte) ((cmdID >> 8) & 0xFF);
        sendCmdBuff[5] = (byte) (cmdID & 0xFF);
        sendCmdBuff[6] = (byte) ((nseq >> 8) & 0xFF);
        sendCmdBuff[7] = (byte) (nseq & 0xFF);

        for (int i = 0; i < (cmdLen - 8); i++) {
            sendCmdBuff[i + 8] = buff[i];
        }
        SN_ReportLib.addSendBuffer(sendCmdBuff, sendCmdBuff.length);//加入发送缓存区
        LogUtil.log(TAG, SN_Math.byteArrayToHexString(sendCmdBuff));
        return true;
    }





    public static  void AuthResponse(int nseq){
        // Any exception from building or sending is printed and not rethrown, so the caller gets
        // no signal.
        try {
            SNProtobuf.AuthResponse aur = SNProtobuf.AuthResponse.newBuilder()
                    .setBaseResponse(
                            SNProtobuf.BaseResponse.newBuilder()
                                    .setErrCode(0).build()
                    ).setAesSessionKey(ByteString.copyFrom("","UTF-8"))
                    .build();
            LogUtil.log(TAG, aur.toByteArray()+"");
            sendCmdParser(RESQ_AUTH, aur.toByteArray(),nseq);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     *
     * @param buff 用于计算CRC32应答的数据
     * @param nseq
     */
    public static void InitResponse(byte[] buff ,int nseq) {
        try {
            CRC32 crc = new CRC32();
            // The CRC32 of the challenge bytes is the answer. getValue is unsigned 32-bit and the
            // int cast keeps those bits, so results of 2^31 or more become negative. A null buff
            // throws and is caught below.
            crc.update(buff);
            SNProtobuf.InitResponse initr = SNProtobuf.InitResponse.newBuilder()
                    .setUserIdHigh(0x1234)
                    .setUserIdLow(0x5678)
                    .setChalleangeAnswer((int)crc.getValue())
                    .setBaseResponse(
                            SNProtobuf.BaseResponse.newBuilder()
                                .setErrCode(0)
            ).build();
            sendCmdParser(RESQ_INIT, initr.toByteArray(),nseq);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 传入ProtoBuf其他数据，逐字节解析
     * @param buffer
     */
    public static void paserByteStream(byte[] buffer){

        // Bytes are handed over in array order; a null buffer throws.
        for (int i = 0; i < buffer.length; i++) {//byte数组不断的解析
            SN_ReceiveLib.receiveParseByte(buffer[i]);
        }
    }

    /**
     * 将数据打包为转发包
     * @param buff  待转发的数据
     * @return 打包后的数据
     */
    public static byte[] pushDataToMC(byte[] buff){
        SNProtobuf.RecvDataPush rec = SNProtobuf.RecvDataPush.newBuilder()
                .setBasePush(SNProtobuf.BasePush.newBuilder().build())
                .setData(ByteString.copyFrom(buff))
                .setType(SNProtobuf.EmDeviceDataType.EDDT_manufatureSvr)
                .build();
        byte[] datas = rec.toByteArray();
        int length =  datas.length+8;
        byte[] sendBuffer = new byte[length];
        sendBuffer[0] = (byte) 0xFE;
        sendBuffer[1] = (byte) 0x01;
        sendBuffer[2] = (byte) ((length&0xFFFF) >> 8);
        sendBuffer[3] = (byte) (length&0xFF);
        // 0x75 0x31 is 30001, the ECI_PUSH_DATA id, and the sequence is fixed at zero. Unlike
        // sendCmdParser, this packet is returned, not queued.
        sendBuffer[4] = (byte) 0x75;
        sendBuffer[5] = (byte) 0x31;
        sendBuffer[6] = (byte) 0;
        sendBuffer[7] = (byte) 0;
        System.arraycopy(datas,0,sendBuffer,8,datas.length);

        LogUtil.log(TAG, SN_Math.byteArrayToHexString(sendBuffer));
        return sendBuffer;
    }
}
