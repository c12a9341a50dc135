/*
 * Sends two-byte record requests to a glucose meter over BLE. Each public method fills a request
 * and passes it, with the GLUCOSE service, to the BLE implementation selected by
 * Consts.protocolVersion. It then posts the same bytes as a sent command.
 */
package com.dortano.services;

import com.dortano.common.Consts;
import com.dortano.handler.SN_MainMsg;
import com.dortano.protocols.SN_BlueToothBleFactory;
import com.dortano.protocols.trividia.TrividiaServiceEnum;

public enum SN_ReportTrividiaLib {
    REQUEST_FIRST_RECORD(0),
    REQUEST_LASST_RECORD(1),
    REQUEST_ALL_RECORD(2),
    REQUEST_MC_BATTERY(3),
    VALID_COMMAND(255),
    ;
    private final int cmd_id;

    SN_ReportTrividiaLib(int id){
        cmd_id = id;
    }

    public  int getLibId() {
        return cmd_id;
    }

    /********************************************************************************************
     * 指令发送
     * byte[] buff取出发送
     * ******************************************************************************************/
    private static boolean sendCmdParser(SN_ReportTrividiaLib reportLib, byte[] buff, TrividiaServiceEnum trividiaServiceEnum){
        // The constant argument is not used. With a non-null buffer this always returns true, so
        // every caller here posts its message.
        if(buff == null) return false;
        //指令通过蓝牙发送
        SN_BlueToothBleFactory.
                getInstance(Consts.protocolVersion).
                sendCommand(trividiaServiceEnum, buff);
        return true;
    }

    public static void requestFirstRecord(){
        byte[] buffer = new byte[2];
        buffer[0]= 0x01;
        // The three requests differ only in this second byte: 0x05 for first, 0x06 for last and
        // 0x01 for all.
        buffer[1]= 0x05;
        if(sendCmdParser(REQUEST_FIRST_RECORD, buffer, TrividiaServiceEnum.GLUCOSE)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }

    public static void requestLastRecord(){
        byte[] buffer = new byte[2];
        buffer[0]= 0x01;
        buffer[1]= 0x06;
        if(sendCmdParser(REQUEST_LASST_RECORD, buffer, TrividiaServiceEnum.GLUCOSE)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }

    public static void requestALLRecords(){
        byte[] buffer = new byte[2];
        buffer[0]= 0x01;
        buffer[1]= 0x01;
        if(sendCmdParser(REQUEST_ALL_RECORD, buffer, TrividiaServiceEnum.GLUCOSE)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }


}
