/*
 * Builds framed command packets for the meter and queues them in a shared circular byte array.
 * Most request methods write a payload whose first byte is its length, followed by 0x00, packet
 * type 0x04 and a command byte. They hand it to sendCmdParser with the constant whose length
 * matches. sendCmdParser prefixes 0x53 0x4E and appends a checksum. Under WL_1 it queues the frame
 * as it is; otherwise it first wraps the frame through SN_ReportProtoBufLib.pushDataToMC. The
 * caller posts MSG_COMMUNICATION_SEND_COMMAND only when the frame was queued.
 */
package com.dortano.services;

import com.dortano.Dao.AuthenticateUtils;
import com.dortano.Dao.SCDataBaseUtils;
import com.dortano.common.Consts;
import com.dortano.handler.SN_MainMsg;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.SN_Math;

import java.util.Calendar;
import java.util.Date;

/**
 * 指令请求
 * 【非JSON】形式
 */
public enum SN_ReportLib {
	/**
	 * The first argument is the payload length sendCmdParser copies and the second is the command
	 * byte. A frame is that length plus 5 bytes, so READ_CURRENT_RESULT (6) gives an 11-byte
	 * frame.
	 */
	REQUEST_SN_VERSION(2, (byte)0x00),
    REQUEST_SN_MODEL(2,   (byte)0xfb),
    SEND_TIME_TO_SN(4,    (byte)0xeb),

    HAND_CONNECT(8,       (byte)0x01),
    READ_CURRENT_RESULT(6,(byte)0x04),
    READ_HISTORY_RESULT(6,(byte)0x05),
     SETTING_TIME(9 ,       (byte)0x06),
    READ_MACHINEID(6,     (byte)0x07),
    CLEAR_HISTORY_DATAS(6, (byte)0x08),
    MODIFY_CORRECTION_CODE(6,(byte)0x09),
    SHUTDOWN_MACHINE(6,   (byte)0x0B),
    SHUTDOWN_BLUETOOTH(6, (byte)0x0C),
    SEND_SYC_CMD(7,      (byte)0x0E),
    VALID_COMMAND(255,    (byte)0xff);

    /**
     * Framing reads only getLibLen. The command byte that reaches the meter is written into each
     * payload by hand, not taken from cmd_id.
     */
    private final byte cmd_id;
    private final int cmd_len;
    /**
     * Capacity of the ring. addSendBuffer wraps its add index back to the start when a frame
     * reaches this bound.
     */
    public static final int MAX_SEND_BUFFER_LEN = 10000;
	public static byte[] sendBuffer = new byte[MAX_SEND_BUFFER_LEN]; //发送缓存
	public static volatile int sendProcPointer = 0;				   	//发送缓存处理索引
	public static volatile int sendAddPointer = 0; 					//发送缓存增添索引

	SN_ReportLib(int len, byte id){
        cmd_id = id;
        cmd_len = len;
    }

    public int getLibLen() {
        return cmd_len;
    }

    public byte getLibId() {
        return cmd_id;
    }

    /********************************************************************************************
     * 指令封装发送
     * byte[] buff取出发送
     * ******************************************************************************************/
    private static boolean sendCmdParser(SN_ReportLib reportLib, byte[] buff){
        // Under WL_1, a missing or invalid token starts authentication first. The frame is still
        // built and queued after that call, whatever its outcome.
        if(!SCDataBaseUtils.isTokenValid() && Consts.protocolVersion == ProtocolVersion.WL_1){
            //未登录的情况需要登录
            AuthenticateUtils.authHttpRequest();
        }
	
        int cmdLen = reportLib.getLibLen();
        // A null payload becomes cmdLen-1 zero bytes, which passes the length test below. The
        // version and model requests therefore send an all-zero payload.
        if(buff == null)
            buff = new byte[cmdLen -1 ];

        // The payload may be at most one byte shorter than cmdLen, and the missing byte stays
        // zero. SendTimeToSN passes 3 bytes for length 4, so its frame is 53 4E, hour, minute,
        // second, 00, checksum, then two zero bytes.
        if(buff != null && cmdLen >= 2 && cmdLen <=buff.length + 1){
            byte[] sendCmdBuff = new byte[cmdLen+5];
            sendCmdBuff[0] = (byte)0x53;//预定义帧头
            sendCmdBuff[1] = (byte)0x4E;
            for (int i = 0; i < cmdLen && i < buff.length; i++) {
                sendCmdBuff[i + 2] = buff[i];
            }
            // The checksum goes right after the payload, at index cmdLen+2. The last two bytes of
            // the cmdLen+5 array stay zero.
            sendCmdBuff[2+ cmdLen] = SN_Math.checkSum(sendCmdBuff, 2, cmdLen+2);
		
			if(Consts.protocolVersion.equals(ProtocolVersion.WL_1)){
				addSendBuffer(sendCmdBuff,sendCmdBuff.length);//加入发送缓存区
			}else{//加入至转发包
				// Other protocol versions send the framed bytes inside a protobuf push packet with
				// its own 8-byte header, so the queued length grows accordingly.
				byte[] protoBuffDatas = SN_ReportProtoBufLib.pushDataToMC(sendCmdBuff);
				addSendBuffer(protoBuffDatas,protoBuffDatas.length);//加入发送缓存区	
			}
		return true;
    }else
        return false;

    }

    /********************************************************************************************
     * 请求 HUD 的VERSION
     * ******************************************************************************************/
    public static void RequestSNVersion(){
        if(sendCmdParser(REQUEST_SN_VERSION, null)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "查询HUD VERSION");
        }
    }

    /********************************************************************************************
     * 请求 HUD 的MODEL
     * ******************************************************************************************/
    public static void RequestSNModel(){
        if(sendCmdParser(REQUEST_SN_MODEL, null)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "查询HUD MODEL");
        }
    }

    /********************************************************************************************
     * 同步时间 HH:MM:SS
     * ******************************************************************************************/
    public static void SendTimeToSN(int currentHour, int currentMinute,
                                    int currentSecond){
        byte[] timeBuffer = new byte[3];
        // Out-of-range values drop the request with no message. Only these upper bounds are tested
        // before each value is narrowed to a byte.
        if(currentHour >= 24 || currentMinute >= 60 || currentSecond >= 60)
            return;
        timeBuffer[0] = (byte) currentHour;
        timeBuffer[1] = (byte) currentMinute;
        timeBuffer[2] = (byte) currentSecond;
        if(sendCmdParser(SEND_TIME_TO_SN, timeBuffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "同步时间 "+currentHour+":"+currentMinute+":"+currentSecond);
        }
    }

    /********************************************************************************************
     * handshake   握手连接
     * ******************************************************************************************/
    public static void sendIsConnectedCmd(){
        // Payload layout shared by the command methods: byte 0 is the total payload length (equal
        // to the constant's length), byte 1 is zero, byte 2 is packet type 0x04 and byte 3 is the
        // command. Here four fixed bytes follow.
        byte[] buffer = new byte[8];
        buffer[0]= 0x08;
        buffer[1]= 0x00;
        buffer[2]= 0x04;
        buffer[3]= 0x01;
        buffer[4]= 0x53;
        buffer[5]= 0x49;
        buffer[6]= 0x4E;
        buffer[7]= 0x4F;
        if(sendCmdParser(HAND_CONNECT, buffer)){
            // The posted message carries the unframed payload, not the bytes that were queued.
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }

    /**********************************************************
     * 读取实时数据
     * ******************************************************************************************/
    public static void ReadCurrentDataCmd(){
        byte[] buffer = new byte[6];
        buffer[0] = 0x06;
        buffer[1] = 0x00;
        buffer[2] = 0x04;
        buffer[3] = 0x04;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        if(sendCmdParser(READ_CURRENT_RESULT, buffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }

    /********************************************************************************************
     * 读取历史数据
     * ******************************************************************************************/
    public static void ReadHistoryDatasCmd(){
        byte[] buffer = new byte[6];
        buffer[0] = 0x06;//长度
        buffer[1] = 0x00;
        buffer[2] = 0x04;//报类型
        buffer[3] = 0x05;//命令
        buffer[4] = 0x00;//保留
        buffer[5] = 0x00;//保留
        if(sendCmdParser(READ_HISTORY_RESULT, buffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }

    /**
     * 设置时间
     * 年(减2000) 月 日 时 分
     * ******************************************************************************************/
    public static void setTimeCmd(Date date){
        // Seconds are not sent; the payload ends with the minute.
        byte[] buffer = new byte[9];
        buffer[0] = 0x09;
        buffer[1] = 0x00;
        buffer[2] = 0x04;
        buffer[3] = 0x06;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);//获取年份
        int months = c.get(Calendar.MONTH);//获取月份
        int day = c.get(Calendar.DAY_OF_MONTH);//获取日期
        int hours = c.get(Calendar.HOUR_OF_DAY);//小时
        int minutes = c.get(Calendar.MINUTE);//分
        // Only the low byte of year - 2000 is kept, so years 2000 through 2255 map to 0 through
        // 255.
        buffer[4] = (byte)(year - 2000 & 0xFF); // 以2000年为起点
        buffer[5] = (byte)(months+1);  // jan表示为0，范围0-11
        buffer[6] = (byte)day;
        buffer[7] = (byte)hours;
        buffer[8] = (byte)minutes;
       
        System.out.println(buffer[4]+"m:"+buffer[5]+"D:"+buffer[6]+"H:"+buffer[7]+"M:"+buffer[8]);
        if(sendCmdParser(SETTING_TIME, buffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }

    /********************************************************************************************
     * 同步指令确认
     * ******************************************************************************************/
    public static void sendSycCmdFeedback(int num){
        byte[] buffer = new byte[7];
        buffer[0] = 0x07;
        buffer[1] = 0x00;
        buffer[2] = 0x04;
        buffer[3] = 0x0E;
        // The number goes high byte first: num 300 gives 0x01 then 0x2C. Bits above the low 16 are
        // dropped.
        buffer[4] = (byte)((num >> 8) & 0xFF);
        buffer[5] = (byte)(num & 0xFF);
        buffer[6] = 0x00;
        if(sendCmdParser(SEND_SYC_CMD, buffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }


    /**********************************************************
     * 读取机器ID
     * ******************************************************************************************/
        public static void ReadMcIDCmd(){
        byte[] buffer = new byte[6];
        buffer[0] = 0x06;
        buffer[1] = 0x00;
        buffer[2] = 0x04;
        buffer[3] = 0x07;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        if(sendCmdParser(READ_MACHINEID, buffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }

    /**********************************************************
     * 清除历史数据
     * ******************************************************************************************/

    public static void ClearHistoryDatasCmd(){
        byte[] buffer = new byte[6];
        buffer[0] = 0x06;
        buffer[1] = 0x00;
        buffer[2] = 0x04;
        buffer[3] = 0x08;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        if(sendCmdParser(CLEAR_HISTORY_DATAS, buffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }


    /**********************************************************
     * 修改校准码
     * ******************************************************************************************/
    public static void ModifyCodeCmd(byte code){
        byte[] buffer = new byte[6];
        buffer[0] = 0x06;
        buffer[1] = 0x00;
        buffer[2] = 0x04;
        buffer[3] = 0x09;
        buffer[4] = 0x00;
        // The calibration code takes the last payload byte, and byte 4 stays zero.
        buffer[5] = code;
        if(sendCmdParser(MODIFY_CORRECTION_CODE, buffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }

    /********************************************************************************************
     * 关机指令
     * ******************************************************************************************/
    public static void shutdowmMcCmd(){
        byte[] buffer = new byte[6];
        buffer[0] = 0x06;
        buffer[1] = 0x00;
        buffer[2] = 0x04;
        buffer[3] = 0x0B;
        // Unlike the read commands, byte 4 carries 0x02 here.
        buffer[4] = 0x02;
        buffer[5] = 0x00;
        if(sendCmdParser(SHUTDOWN_MACHINE, buffer)){
            SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, buffer);
        }
    }


    /**********************************************************
     * 发送指令区
     * ******************************************************************************************/
    public static void addSendBuffer(byte[] buffer, int bufferLen){
    	// A bufferLen above MAX_SEND_BUFFER_LEN makes the second copy run past the array. In that
    	// case the tail part is already written, the exception is printed and sendAddPointer keeps
    	// its old value.
    	try{
	    	// When the frame reaches the end of the array, it is split. With sendAddPointer 9995
	    	// and bufferLen 11, headLen is 6 and tailLen is 5. Five bytes go to 9995-9999, six to
	    	// 0-5, and the pointer ends at 6; a frame that ends at 9999 leaves the pointer at 0.
	    	if (sendAddPointer + bufferLen < MAX_SEND_BUFFER_LEN){
	    		System.arraycopy(buffer,0,sendBuffer,sendAddPointer,bufferLen);
	    		sendAddPointer += bufferLen;
	    	}else{
	    		int headLen = sendAddPointer+bufferLen - MAX_SEND_BUFFER_LEN;
	    		int tailLen = bufferLen - headLen;
	    		System.arraycopy(buffer,0,sendBuffer,sendAddPointer,tailLen);
	    		System.arraycopy(buffer,tailLen,sendBuffer,0,headLen);
	    		sendAddPointer = headLen;
	    	}
        }catch(Exception e){
        	System.out.println("addSendBuffer Exception:"+e + "\nsendAddPointer:"+sendAddPointer+"\nbufferLen:"+bufferLen);
        }
    }
}
