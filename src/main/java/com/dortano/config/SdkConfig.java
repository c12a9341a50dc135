/*
 * Holds SDK-wide settings as public static fields that any code can read or reassign at runtime,
 * without creating an instance.
 */
package com.dortano.config;

import com.dortano.protocols.ProtocolVersion;

/**
 * Shared SDK settings.
 */

public class SdkConfig {

    public static int connectTimeout = 20000;

    public static String authUrl = "http://sdk.vendor.example:5000/SDK/v1/getSDKAuth";
    /**
     * Built once when the class initializes, so reassigning authUrl later does not change this
     * URL.
     */
    public static final String appVersionUrl = authUrl + "/sys/getAppVersion.json";

    public static String textSettingD = "";
    public static String textSettingE = "";
    public static String textSettingF = "";
    public static String textSettingG = "";

    public static int typeCode = 1;
    public static ProtocolVersion defaultProtocol = ProtocolVersion.WL_WEIXIN;
}
