/*
 * Decodes notifications from a glucose meter's BLE characteristics. Each constant pairs a
 * characteristic with its four-hex-digit short UUID. parserReceiveDatas resolves the incoming full
 * UUID to a constant and decodes only the glucose measurement. It turns the measurement's date
 * bytes and its one-byte mg/dL reading into a BloodSugarData, which is posted through SN_MainMsg
 * as a current result.
 */
package com.dortano.services;

import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainMsg;

import java.util.Calendar;

public enum SN_ReceiveTrividiaLib {

    CHAR_GLUCOSE_MEASUREMENT(0, "2A18"),
    CHAR_GLUCOSE_MEASUREMENT_CONTEXT(1, "2A34"),
    CHAR_GLUCOSE_FEATURE(2, "2A51"),
    CHAR_GLUCOSE_RECORD_ACCESS(3, "2A52"),
    CHAR_MANUFACTURER(4, "2A29"),
    CHAR_MODEL(5, "2A24"),
    CHAR_SERIAL(6, "2A25"),
    CHAR_HARDWARE(7, "2A27"),
    CHAR_FIRMWARE(8, "2A26"),
    CHAR_SOFTWARE(9, "2A26"),
    CHAR_SYSTEM_ID(10, "2A26"),
    CHAR_METER_CONTROL_EVENT(11, "556B"),
    CHAR_METER_CONTROL_COMMAND(12, "F2D8"),



    ;
    /**
     * Short UUID compared against characters 4 to 7 of an incoming UUID, in uppercase hex.
     */
    private String uuid = null;

    SN_ReceiveTrividiaLib(int id, String uuid){
        this.uuid = uuid;
    }

	public String getUUID() {
		return uuid;
	}






    public static void parserReceiveDatas(byte[] buffer,String uuid){
        SN_ReceiveTrividiaLib trividiaLib = getCMDByUUID(uuid);

        // UUIDs matching no constant are ignored without any message.
        if (trividiaLib == null) return;

        switch (trividiaLib){
            case CHAR_GLUCOSE_MEASUREMENT:
                // The year is little-endian across bytes 3 and 4: 0x10 at index 3 and 0x01 at
                // index 4 give 0x0110 = 272. Month through seconds follow at indexes 5 to 9 and
                // the glucose byte is at 10, so the buffer needs at least 11 bytes.
                int year = ((buffer[4] & 0xff) << 8) + (buffer[3] & 0xff);
                int month = (buffer[5] & 0xff);
                int day = (buffer[6] & 0xff);
                int hours = (buffer[7] & 0xff);
                int minutes = (buffer[8] & 0xff);
                int seconds = (buffer[9] & 0xff);

                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, hence month-1. set() leaves the milliseconds
                // taken from the current time untouched.
                calendar.set(year, month-1, day, hours, minutes, seconds);
                BloodSugarData datas = new BloodSugarData();
                datas.setCreatTime(calendar.getTime());
                // mg/dL 转 mmol/L，截取一位小数
                float value = (float)(buffer[10] & 0xff)/18;
                // Truncates rather than rounds. A reading of 100 gives 5.555..., times 10 is
                // 55.55, cast to 55, so 5.5. The largest byte, 255, gives 14.1.
                value = ((int)(value*10))/(float)10;
                datas.setBloodSugarValue(value);
                datas.setIsHistory("1");
                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_CURRENT_RESULT_REQUST_COMMAND, datas);
                break;
            default:
                break;
        }
    }

    private static SN_ReceiveTrividiaLib getCMDByUUID(String uuid){
        if (uuid == null) return null;
        // In a full 128-bit UUID string the short id sits at characters 4 to 7, so 00002a18-...
        // yields 2A18. A string shorter than 8 characters throws.
        String str = uuid.toUpperCase().substring(4,8);
        return parserValue(str);
    }
    private static SN_ReceiveTrividiaLib parserValue(String str){
        for (SN_ReceiveTrividiaLib type : SN_ReceiveTrividiaLib.values()) {
            // Three constants share 2A26 and the first match in declaration order wins, so that id
            // always resolves to CHAR_FIRMWARE.
            if (type.getUUID().equals(str))
                return type;
        }
        return null;

    }

}
