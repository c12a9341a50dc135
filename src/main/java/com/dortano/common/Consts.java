/*
 * Holds process-wide SDK settings as static fields that other classes read and may reassign at run
 * time: server endpoints, credentials, location strings, a timeout and the active protocol
 * version.
 */
package com.dortano.common;

import com.dortano.protocols.ProtocolVersion;

public class Consts {

	/**
	 * true for debug mode; false for release mode
	 */
	public static final boolean isDebugMode = false;
	public static final int DEBUGMODE_WB = 1;
	public static final int DEBUGMODE_TD = 2;
	/**
	 * Both bit flags combined, so DEBUGMODE is 1 | 2 = 3.
	 */
	public static final int DEBUGMODE = DEBUGMODE_WB | DEBUGMODE_TD;

	public static int TIME_OUT = 20 * 1000;

	public final static String DBG_INFO = "dbgInfo";

	public static final String SERVER_URL_BASE = "http://sdk.meterhub.example:5000/SDK/v1/getSDKAuth";
	public static String SERVER_URL = SERVER_URL_BASE;

	public static final String SERVER_URL_GLOBAL = "http://www.healthportal.example:8765";

	/**
	 * Built once, when the class loads, from SERVER_URL's value at that moment, so later
	 * assignments to SERVER_URL do not change this string.
	 */
	public static final String SERVER_URL_CHECK_VERSION = SERVER_URL + "/sys/getAppVersion.json";
	public static String SERVER_URL_SENDDATA = "http://sdk.meterhub.example:5000/SDK/v1/sendData";

	public static String AccessKey = "";
	public static String SecretKey = "";

	public static String Longitude = "";
	public static String Latitude = "";

	public static int mode = 1;

	public static ProtocolVersion protocolVersion = ProtocolVersion.WL_WEIXIN;


}
