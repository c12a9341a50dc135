/*
 * Turns bytes from a glucose meter into app messages and stored readings. addRevBuffer queues
 * received chunks in a 1000-byte ring, except under TRIVIDIA_BLE where SN_ReceiveTrividiaLib
 * parses them at once; run drains the ring, passing each byte to the parser from
 * SN_BlueToothBleFactory. receiveParseByte assembles 'S' 'N' frames in shared static state, checks
 * their checksum and lets processReceivedCommand decode the payload by command byte and report it
 * through SN_MainMsg, the history callback and SCDataBaseUtils.
 */
package com.dortano.services;

import com.dortano.Dao.AuthenticateUtils;
import com.dortano.Dao.SCDataBaseUtils;
import com.dortano.common.Consts;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainHandler;
import com.dortano.handler.SN_MainMsg;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.protocols.SN_BlueToothBleFactory;

import java.util.ArrayList;
import java.util.Date;

/**
 * Constants are matched on cmd_id only. VALID_COMMAND's id (byte) 255 is -1, so a command byte
 * 0xFF matches it and is rejected like an unknown id.
 */
public enum SN_ReceiveLib {

    HAND_CONNECT(8, (byte) 1), //握手
    ERROR_STATE(6, (byte) 2),
    PENDING_TEST(6, (byte) 3), //等待测试
    READ_CURRENT_RESULT(0x10, (byte) 4),//16
    READ_HISTORY_RESULT(255, (byte) 5),
    SETTING_TIME(0x10, (byte) 6),  //16--MACHINE TIME
    READ_MACHINEID(0x10, (byte) 7),
    CLEAR_HISTORY_DATAS(6, (byte) 8),
    MODIFY_CORRECTION_CODE(6, (byte) 9),
    START_TEST(6, (byte) 10),
    SHUTDOWN_MACHINE(6, (byte) 11),
    SHUTDOWN_BLUETOOTH(6, (byte) 12),
    DATA_SYNC(0x10, (byte) 14),
    VALID_COMMAND(255, (byte) 255);

    private enum ParseState {
        SYN_FE, SYN_VR, LEN, PBODY, CHKSUM
    }

    /**
     * Parser state, frame buffer and count are static and shared, so bytes must come from one
     * thread in stream order; a frame may span many calls.
     */
    private static  ParseState psta = ParseState.SYN_FE;
    private static final int MAX_REV_LEN = 200;
    /**
     * Holds one frame without 'S' 'N': [0] length, [1..2] machine id, [3] command id, [4..]
     * payload.
     */
    private static byte cmdparse[] = new byte[MAX_REV_LEN];
    private static final int MAX_REV_BUFFER_LEN = 1000;
    /**
     * Ring between addRevBuffer (writes at recAddPointer) and receiveParse (reads at
     * revProcPointer); equal pointers mean empty.
     */
    private static byte revBuffer[] = new byte[MAX_REV_BUFFER_LEN];
    private static volatile int revProcPointer = 0;
    private static volatile int recAddPointer = 0;

    private static int cmdcnt = 0;

    private final byte cmd_id;  //read from Sensor
    private final int cmd_len;
    private static volatile boolean isRunning = false;
    private static final int RECEIVE_DATA_DELAY = 10;

    private static int MACHINE_ID = 0;

    private static final String TAG = "SN_ReceiveLib";

    public static byte mcount = 0;

    //获取源码长度
    public int getLibLen() {
        return this.cmd_len;
    }

    //获取返回的命令id
    public byte getLibId() {
        return this.cmd_id;
    }

    SN_ReceiveLib(int len, byte id) {
        this.cmd_id = id;
        this.cmd_len = len;
    }


    /**
     * A frame is 'S', 'N', a length L that counts itself, L-1 more bytes, then a checksum; L = 8
     * collects bytes until cmdcnt is 8 and checks the next one. A broken sync or bad checksum
     * drops the frame silently.
     */
    public static void receiveParseByte(byte temp) {
        switch (psta) {
            case SYN_FE:
                if (temp == 0x53) {  //'S'
                    psta = ParseState.SYN_VR;
                    }
                break;
            case SYN_VR:
                if (temp == 0x4e) {  //'N'
                    psta = ParseState.LEN;
                } else {
                    // Any byte but 'N' restarts the search, even an 'S', so 'S' 'S' 'N' is not
                    // recognised.
                    psta = ParseState.SYN_FE;
                }
                break;
            case LEN:
                // Signed bytes make lengths of 128 or more negative, so they are rejected with
                // those below 4, too short for machine id and command byte.
                if (temp < 4) {
                    psta = ParseState.SYN_FE;
                    break;
                } else {
                    cmdcnt = 0;
                    cmdparse[cmdcnt++] = temp;
                }
                psta = ParseState.PBODY;
                break;
            case PBODY:
                cmdparse[cmdcnt++] = temp;
                if (cmdcnt >= cmdparse[0]) {
                    psta = ParseState.CHKSUM;
                }
                break;
            case CHKSUM:
                psta = ParseState.SYN_FE;

                // Only a matching checksum updates MACHINE_ID, built big-endian from bytes 1 and 2
                // (0x12, 0x34 gives 0x1234), and reaches the parser.
                if (temp != checkSum(cmdparse, 0, cmdcnt))
                    break;
                /*save machine id*/
                SN_ReceiveLib.MACHINE_ID = (cmdparse[1] << 8) & 0xff00 | cmdparse[2] & 0xff;
                receiveCmdParser(cmdparse, cmdcnt);
                break;
            default:break;
        }
    }

    //命令和校验和
    private static byte checkSum(final byte[] cmdparse, final int start, final int length) {

        // The byte sum wraps modulo 256 and covers the length byte through the last payload byte,
        // not the 'S' 'N' prefix; 0x06, 0x00, 0x01, 0x03, 0x00, 0x00 gives 0x0A.
        byte checkSum = 0x00;
        for (int i = start; i < start + length; i++) {
            checkSum += cmdparse[i];
        }
        return checkSum;
    }

    //分析收到的命名
    private static boolean receiveCmdParser(final byte[] cmdBuffer, int cmdcnt) {
        //校验长度
        if (((byte) cmdcnt) != cmdBuffer[0]) {
            // Casting the count to byte lets it equal the signed length byte.
            return false;
        }
        //处理发送过来的命令
        processReceivedCommand(cmdBuffer);
        return true;
    }


    //处理文字收到的命名
    private static boolean processReceivedCommand(final byte[] cmdBuffer) {
        // On every frame an invalid token under WL_1 triggers an authentication request before
        // dispatch, which then goes on.
        if (!SCDataBaseUtils.isTokenValid() && Consts.protocolVersion == ProtocolVersion.WL_1) {
            AuthenticateUtils.authHttpRequest();
        }
        byte cmdID = cmdBuffer[3];
        SN_ReceiveLib cmd_lib = SN_ReceiveLib.VALID_COMMAND;

        for(SN_ReceiveLib lib:SN_ReceiveLib.values()){
            if(cmdID==lib.getLibId()){
                cmd_lib=lib;
                break;
            }
        }

        switch (cmd_lib) {

            //命令返回握手是否成功
            case HAND_CONNECT:
                // Handshake succeeds only when payload bytes 4 to 7 are the ASCII characters C, A,
                // R, E.
                if (cmdBuffer[4] == 'C' && cmdBuffer[5] == 'A' && cmdBuffer[6] == 'R' && cmdBuffer[7] == 'E')
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ISCONNECT_COMMAND, 1);// 握手成功
                else
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ISCONNECT_COMMAND, 0);//连接失败
                break;
            //命令返回错误代码, 是否测试失败
            case ERROR_STATE:
                byte error_status = 0;
                // 0x10 when byte 4 is 1, plus byte 5: 1 and 3 give 0x13, 0 and 3 give 3.
                if (cmdBuffer[4] == 0x01) {
                    error_status += 0x10;
                }
                error_status += cmdBuffer[5];
                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ERROR_STATUS, error_status);
                break;
            //命令返回等待测试已接收
            case PENDING_TEST:
                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_PEEDING);
                break;

            //返回当前测试结果
            case READ_CURRENT_RESULT: {
                float values = 0;
                byte code = 0;
                float temperatures =0;
                Date date;
                //若为读取血糖测量结果
                if ((cmdBuffer[0] & 0xff) == 0x10) {
                    byte[] temp = new byte[12];
                    System.arraycopy(cmdBuffer, 4, temp, 0, 12); //数组复制，将可翻译的数据放到临时数组中

                    int year = (temp[0] & 0xff) + 100;
                    int months = temp[1] & 0xff;
                    int days = temp[2] & 0xff;
                    int hours = temp[3] & 0xff;
                    int minutes = temp[4] & 0xff;
                    int seconds = temp[5] & 0xff;

                    date = new Date(year, months -1, days, hours, minutes, seconds);

                    int hight = temp[6] & 0xff;
                    int low = temp[7] & 0xff;
                    values = (float) (((hight << 8) + low) / 10.0);
                    // In this 16-byte layout payload byte 8 is skipped and the code is in the last
                    // byte.
                    code = temp[11];

                    temperatures = (float) (((((temp[9]) & 0xff) << 8) + ((temp[10]) & 0xff)) / 10.0);
                }

                else if ((cmdBuffer[0]&0xff) == 0x0E) {
                    // A 14-byte frame has no seconds and the value in bytes 5 and 6; code and
                    // temperature stay 0.
                    byte[] temp = new byte[11];
                    System.arraycopy(cmdBuffer, 4, temp, 0, 11); //数组复制，将可翻译的数据放到临时数组中

                    int year = (temp[0] & 0xff) + 100;
                    int months = temp[1] & 0xff;
                    int days = temp[2] & 0xff;
                    int hours = temp[3] & 0xff;
                    int minutes = temp[4] & 0xff;

                    date = new Date(year, months - 1, days, hours, minutes,0);

                    int hight = temp[5] & 0xff;
                    int low = temp[6] & 0xff;
                    values = (float) (((hight << 8) + low) / 10.0);
                }
                else {
                    // Other lengths use 11 bytes with seconds, code in byte 8 and temperature in
                    // bytes 9 and 10.
                    byte[] temp = new byte[11];
                    System.arraycopy(cmdBuffer, 4, temp, 0, 11); //数组复制，将可翻译的数据放到临时数组中

                    int year = (temp[0] & 0xff) + 100;
                    int months = temp[1] & 0xff;
                    int days = temp[2] & 0xff;
                    int hours = temp[3] & 0xff;
                    int minutes = temp[4] & 0xff;
                    int seconds = temp[5] & 0xff;

                    date = new Date(year, months -1, days, hours, minutes, seconds);

                    int hight = temp[6] & 0xff;
                    int low = temp[7] & 0xff;
                    values = (float) (((hight << 8) + low) / 10.0);
                    code = temp[8];
                    temperatures = (float) (((((temp[9]) & 0xff) << 8) + ((temp[10]) & 0xff)) / 10.0);
                }
                BloodSugarData datas = new BloodSugarData();
                datas.setCreatTime(date);
                datas.setBloodSugarValue(values);
                datas.setCode(code);
                datas.setTemperature(temperatures);
                datas.setIsHistory("-1");

                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_CURRENT_RESULT_REQUST_COMMAND, datas);
                try {
                    // The thread that fed the frame blocks one second after posting and before
                    // saving; it parses nothing meanwhile.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Consts.mode == 0) {
                    SCDataBaseUtils.addCurrentDataToDataBase(datas, false, null);
                }
                break;
            }

            //返回历史数据
            case READ_HISTORY_RESULT:
                ArrayList<BloodSugarData> dataList = new ArrayList<BloodSugarData>();

                // Zero packets means no history: the callback gets an empty list with 0, 0 and is
                // kept.
                if (cmdBuffer[4] == 0) {
                    dataList.clear();
                    if (SN_MainHandler.historyCallBack != null)
                        SN_MainHandler.historyCallBack.onReceiveSucess(dataList, 0, 0);
                } else {

                    //返回历史记录共多少包
                    int packageCnts = cmdBuffer[4];
                    //当前第几包
                    int cnt = cmdBuffer[5];
                    //每包有多少条数据
                    byte nums = cmdBuffer[6];
                    // Records are 8 bytes from byte 7; the bound is the 200-byte buffer, not the
                    // frame, e.g. 3 records read bytes 7 to 30. A count above 127 reads negative
                    // and is refused.
                    if (nums < 0 || 7 + nums * 8 > cmdBuffer.length) {
                        break;
                    }
                    byte[] temp = new byte[nums * 8];
                    dataList.clear();
                    System.arraycopy(cmdBuffer, 7, temp, 0, nums * 8);
                    for (int j = 0; j < nums; j++) {

                        byte[] buffer = new byte[8];
                        System.arraycopy(temp, j * 8, buffer, 0, 8);
                        BloodSugarData datas = SN_ReceiveLib.byteArrayToBean(buffer);
                        dataList.add(datas);
                    }

                    if(SCDataBaseUtils.isTokenValid()) {
                        if(SN_MainHandler.historyCallBack!=null) {
                            SN_MainHandler.historyCallBack.onReceiveSucess(dataList, cnt, packageCnts);
                        }
                    }
                    if (Consts.mode == 0) {
                        SCDataBaseUtils.addHistoryToDataBase(dataList, true, null);
                    }
                    // The last packet (number equal to the total) clears the callback, so later
                    // packets reach none until one is set again.
                    if (cnt == packageCnts)
                        SN_MainHandler.historyCallBack = null;
                }
                break;
            // Accepted with no action; returns true.
            case SETTING_TIME:
                break;

            case READ_MACHINEID:
                // Frame bytes 11 to 15 are forwarded raw with the timer-set message.
                byte[] temp = new byte[5];
                System.arraycopy(cmdBuffer, 11, temp, 0, 5);

                // These locals are in switch scope and DATA_SYNC assigns to them, so moving them
                // breaks that case.
                int year = (temp[0]&0xff);
                int months = temp[1]&0xff;
                int days = temp[2]&0xff;
                int hours = temp[3]&0xff;
                int minutes = temp[4]&0xff;

                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_TIMER_SET_COMMAND, temp);
                break;

            case CLEAR_HISTORY_DATAS:
                // Status is read from byte 5 here and from byte 4 in the correction-code and
                // shutdown replies; 1 maps to 1, anything else to 0.
                if (cmdBuffer[5] == 1) {
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_CLEAR_HISTORY_DATAS_COMMAND, 1);//清除成功
                } else {
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_CLEAR_HISTORY_DATAS_COMMAND, 0);
                }
                break;
            case MODIFY_CORRECTION_CODE:
                if (cmdBuffer[4] == 1) {
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_MODIFY_CODE_COMMAND, 1);//修改校正码成功
                } else {
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_MODIFY_CODE_COMMAND, 0);//修改失败
                }
                break;
            case START_TEST:
                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_START_TESTING);
                break;
            case SHUTDOWN_MACHINE:

                if (cmdBuffer[4] == 1) {
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SHUTDOWN_MC_COMMAND, 1);//关机成功
                } else {
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SHUTDOWN_MC_COMMAND, 0);
                }
                break;
            case DATA_SYNC:
                float values1 = 0;
                int num = 0;
                Date date1;

                // Payload bytes 0 and 1 hold a big-endian record number (0x00, 0x2A gives 42);
                // 16-byte frames then carry seconds and the value at bytes 8 and 9, other lengths
                // no seconds and the value at 7 and 8.
                if ((cmdBuffer[0]&0xff) == 0x10) {
                    byte[] temp1 = new byte[12];
                    System.arraycopy(cmdBuffer, 4, temp1, 0, 12);

                    num = (((temp1[0] & 0xff) << 8) + (temp1[1] & 0xff));
                    year = (temp1[2] & 0xff) + 100;
                    months = temp1[3] & 0xff;
                    days = temp1[4] & 0xff;
                    hours = temp1[5] & 0xff;
                    minutes = temp1[6] & 0xff;
                    int seconds = temp1[7] & 0xff;

                    date1 = new Date(year, months - 1, days, hours, minutes, seconds);

                    int hight = temp1[8] & 0xff;
                    int low = temp1[9] & 0xff;
                    values1 = (float) (((hight << 8) + low) / 10.0);
                } else {
                    byte[] temp2 = new byte[10];
                    System.arraycopy(cmdBuffer, 4, temp2, 0, 10);

                    num = (((temp2[0] & 0xff) << 8) + (temp2[1] & 0xff));
                    year = (temp2[2] & 0xff) + 100;
                    months = temp2[3] & 0xff;
                    days = temp2[4] & 0xff;
                    hours = temp2[5] & 0xff;
                    minutes = temp2[6] & 0xff;

                    date1 = new Date(year, months - 1, days, hours, minutes);

                    int hight = temp2[7] & 0xff;
                    int low = temp2[8] & 0xff;
                    values1 = (float) (((hight << 8) + low) / 10.0);
                }

                BloodSugarData datas1 = new BloodSugarData();
                datas1.setCreatTime(date1);
                datas1.setBloodSugarValue(values1);
                datas1.setIsHistory("-1");
                datas1.setDataNum(num);
                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_DATA_SYNC, datas1);
                break;

            default:
                // Reached by unknown ids and commands with no case, such as SHUTDOWN_BLUETOOTH.
                return false;
        }

        return true;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public static void stop() {
        // run sees the cleared flag only after its sleep and after draining the pending bytes.
        isRunning = false;
    }

    /**
     * Blocks its thread until stop(). Resetting both pointers discards anything queued before,
     * then every 10 ms it drains all pending bytes.
     */
    public static void run() {

        isRunning = true;
        recAddPointer = 0;
        revProcPointer = 0;
        while (isRunning) {
            try {
                Thread.sleep(RECEIVE_DATA_DELAY);
            } catch (InterruptedException e) {
            }
            while (revProcPointer != recAddPointer) {
                receiveParse();
            }
        }
    }

    //接收数据进行解析
    private static void receiveParse() {
        if (revProcPointer == recAddPointer){
            return;
        }

        // The parser is looked up from the protocol version for every byte, so a version change
        // applies from the next byte.
        SN_BlueToothBleFactory.getInstance(Consts.protocolVersion).parserDatas(revBuffer[revProcPointer++]);

        if (revProcPointer >= MAX_REV_BUFFER_LEN) {//1000
            revProcPointer = 0;
        }
    }

    //add databuffer to rcv queue
    public static void addRevBuffer(final byte[] buffer, final int bufferLen,final String uuid) {

        // Under TRIVIDIA_BLE the bytes skip the ring and are parsed on the caller's thread with
        // their source UUID.
        if(!Consts.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE)) {
            if (recAddPointer + bufferLen < MAX_REV_BUFFER_LEN) {//1000
                System.arraycopy(buffer, 0, revBuffer, recAddPointer, bufferLen);
                recAddPointer += bufferLen;
            } else {
                // Splits a chunk that reaches the end: at 990 with 20 bytes, 10 go to 990..999 and
                // 10 to 0..9, leaving the pointer at 10; a chunk ending exactly at 1000 wraps it
                // to 0.
                int headLen = recAddPointer + bufferLen - MAX_REV_BUFFER_LEN;
                int tailLen = bufferLen - headLen;
                System.arraycopy(buffer, 0, revBuffer, recAddPointer, tailLen);
                System.arraycopy(buffer, tailLen, revBuffer, 0, headLen);
                recAddPointer = headLen;
            }
        }else{
            SN_ReceiveTrividiaLib.parserReceiveDatas(buffer,uuid);
        }
    }

    //ByteArrToBean
    public static BloodSugarData byteArrayToBean(final byte[] buffer) {
        // One 8-byte history record: year, month, day, hour, minute, then the value in tenths from
        // bytes 5 and 6; byte 7 is not read, seconds are 0 and "1" marks it as history.
        byte temp[] = new byte[8];
        System.arraycopy(buffer, 0, temp, 0, 8);

        int year = (temp[0]&0xff) + 100;
        int months = temp[1]&0xff;
        int days = temp[2]&0xff;
        int hours = temp[3]&0xff;
        int minutes = temp[4]&0xff;

        Date date = new Date(year, months-1, days, hours, minutes);

        int hight = temp[5] & 0xff;
        int low = temp[6] & 0xff;
        float values = (float) (((hight << 8) + low) / 10.0);

        BloodSugarData datas = new BloodSugarData();
        datas.setCreatTime(date);
        datas.setBloodSugarValue(values);
        datas.setIsHistory("1");

        return datas;
    }
}
