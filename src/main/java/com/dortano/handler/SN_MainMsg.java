/*
 * Defines integer message ids and Bundle keys, and posts messages to one shared Android Handler,
 * so code on any thread can hand events to the thread that owns that Handler. setHandler must run
 * first; until then msgHandler is null and every sendMsg overload throws NullPointerException.
 * Each overload obtains a Message for the id, optionally puts a single payload into a fresh Bundle
 * under one of the fixed keys, and queues it. Int, Serializable and list payloads all share
 * REVARG_STR, so the receiver can tell the payload type apart only by the message id.
 */
package com.dortano.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.ArrayList;

public class SN_MainMsg {
	
	public static final String REVSTR_STR = "msgstr";
	public static final String REVBUF_STR = "msgbuf";
	public static final String REVARG_STR = "msgarg";
	
	/**
	 * Each group base is a different single bit (0x1000, 0x2000, 0x4000, 0x8000), and members add
	 * small offsets; for example, MSG_COMMUNICATION_UPLOAD_DATAS is 0x2000 + 17 = 0x2011. Ids from
	 * different groups cannot collide while the offsets stay below 0x1000.
	 */
	private static final int MSG_CONNECTION = 0x1000;
	private static final int MSG_COMMUNICATION = 0x2000;
	private static final int MSG_UPGRADE = 0x4000;
	private static final int MSG_TIMER = 0x8000;
	
	public static final int MSG_CONNECTION_START_SEARCH = MSG_CONNECTION;
	public static final int MSG_CONNECTION_SEARCH_STARTED = MSG_CONNECTION + 1;
	public static final int MSG_CONNECTION_CANCEL_SEARCH = MSG_CONNECTION + 2;
	public static final int MSG_CONNECTION_SHOW_NEW_DEVICE = MSG_CONNECTION + 3;
	public static final int MSG_CONNECTION_SEARCH_FINISH = MSG_CONNECTION + 4;
	public static final int MSG_CONNECTION_CONNECT_ERROR = MSG_CONNECTION + 5;
	public static final int MSG_CONNECTION_CONNECTED = MSG_CONNECTION + 6;
	public static final int MSG_CONNECTION_DISCONNECT_DEVICE = MSG_CONNECTION + 7;
	public static final int MSG_CONNECTION_DEVICE_DISCONNECTED = MSG_CONNECTION + 8;
	public static final int MSG_CONNECTION_START_COM = MSG_CONNECTION + 9;
	public static final int MSG_CONNECTION_PAIR_FAILED = MSG_CONNECTION + 10;
	public static final int MSG_CONNECTION_CONNECT_DEVICE = MSG_CONNECTION + 11;
	public static final int MSG_CONNECTION_BLE_UNSUPPORTED = MSG_CONNECTION + 12;
	
	public static final int MSG_COMMUNICATION_SEND_COMMAND = MSG_COMMUNICATION;
	public static final int MSG_COMMUNICATION_RECEIVE_COMMAND = MSG_COMMUNICATION + 1;
	public static final int MSG_COMMUNICATION_REQUEST_SN_VERSION = MSG_COMMUNICATION + 2;
	public static final int MSG_COMMUNICATION_SHOW_HUD_TITLE = MSG_COMMUNICATION + 3;
	public static final int MSG_COMMUNICATION_AUTO_SEND_COMMAND = MSG_COMMUNICATION + 4;
	public static final int MSG_COMMUNICATION_ISCONNECT_COMMAND = MSG_COMMUNICATION + 5;
	public static final int MSG_COMMUNICATION_CURRENT_RESULT_REQUST_COMMAND = MSG_COMMUNICATION + 6;
	public static final int MSG_COMMUNICATION_HISTROY_RESULT_REQUST_COMMAND = MSG_COMMUNICATION + 7;
	public static final int MSG_COMMUNICATION_TIMER_SET_COMMAND = MSG_COMMUNICATION + 8;
	
	/**
	 * Offsets continue the same sequence across the blank lines; a new id must take the next
	 * unused offset in its group to stay unique.
	 */
	public static final int MSG_COMMUNICATION_READID_COMMAND = MSG_COMMUNICATION + 9;

	public static final int MSG_COMMUNICATION_CLEAR_HISTORY_DATAS_COMMAND = MSG_COMMUNICATION + 10;
	public static final int MSG_COMMUNICATION_MODIFY_CODE_COMMAND = MSG_COMMUNICATION + 11;
	public static final int MSG_COMMUNICATION_SHUTDOWN_MC_COMMAND = MSG_COMMUNICATION + 12;
	
	public static final int MSG_COMMUNICATION_ERROR_STATUS = MSG_COMMUNICATION + 13;
	
	public static final int MSG_COMMUNICATION_DATA_SYNC = MSG_COMMUNICATION + 14;
	public static final int MSG_COMMUNICATION_PEEDING = MSG_COMMUNICATION + 15;
	public static final int MSG_COMMUNICATION_START_TESTING = MSG_COMMUNICATION + 16;
	public static final int MSG_COMMUNICATION_UPLOAD_DATAS = MSG_COMMUNICATION + 17;


	
	public static final int MSG_UPGRADE_START = MSG_UPGRADE;
	public static final int MSG_UPGRADE_START_TIMEOUT = MSG_UPGRADE + 1;
	public static final int MSG_UPGRADE_CANCEL_TIMEOUT = MSG_UPGRADE + 2;
	public static final int MSG_UPGRADE_STARTED = MSG_UPGRADE + 3;
	public static final int MSG_UPGRADE_FINISH = MSG_UPGRADE + 4;
	public static final int MSG_UPGRADE_ERROR = MSG_UPGRADE + 5;
	public static final int MSG_UPGRADE_PROGRESS_CHANGED = MSG_UPGRADE + 6;
	
	public static final int MSG_TIMER_TICK_200MS = MSG_TIMER;
	public static final int MSG_TIMER_TICK_1S = MSG_TIMER + 1;
	public static final int MSG_TIMER_TICK_20S = MSG_TIMER + 2;
	
	private static Handler msgHandler;
	
	public SN_MainMsg(){
		
	}
	
	public static void setHandler(Handler msghandler){
		SN_MainMsg.msgHandler = msghandler;
	}
	
	public static void sendMsg(int msgid){
		// No Bundle is attached, so the receiver gets only msg.what.
		msgHandler.sendMessage(msgHandler.obtainMessage(msgid));
	}
	
	public static void sendMsg(int msgid, String msgstr){
		Bundle bundle = new Bundle();
		bundle.putString(REVSTR_STR, msgstr);
		Message msg = msgHandler.obtainMessage(msgid);
		msg.setData(bundle);
		msgHandler.sendMessage(msg);
	}
	
	public static void sendMsg(int msgid, byte[] msgbuf){
		Bundle bundle = new Bundle();
		bundle.putByteArray(REVBUF_STR, msgbuf);
		Message msg = msgHandler.obtainMessage(msgid);
		msg.setData(bundle);
		msgHandler.sendMessage(msg);
	}
	
	/**
	 * Stored under REVARG_STR, the same key the Serializable overloads use, so receivers must read
	 * it with getInt for ids that carry ints.
	 */
	public static void sendMsg(int msgid, int arg){
		Bundle bundle = new Bundle();
		bundle.putInt(REVARG_STR, arg);
		Message msg = msgHandler.obtainMessage(msgid);
		msg.setData(bundle);
		msgHandler.sendMessage(msg);
	}
	
	public static void sendMsg(int msgid, Serializable object){
		Bundle bundle = new Bundle();
		bundle.putSerializable(REVARG_STR, object);
		Message msg = msgHandler.obtainMessage(msgid);
		msg.setData(bundle);
		msgHandler.sendMessage(msg);
	}
	
	/**
	 * ArrayList is Serializable, so this stores the list exactly as the single-object overload
	 * does. Java picks this more specific overload when the argument's static type is
	 * ArrayList<Serializable>.
	 */
	public static void sendMsg(int msgid, ArrayList<Serializable> object){
		Bundle bundle = new Bundle();
		bundle.putSerializable(REVARG_STR, object);
		Message msg = msgHandler.obtainMessage(msgid);
		msg.setData(bundle);
		msgHandler.sendMessage(msg);
	}
	
}
