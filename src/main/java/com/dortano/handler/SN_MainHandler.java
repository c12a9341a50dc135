/*
 * Static fields the host writes and the SDK reads. Nothing here synchronizes them, so each must be
 * set before the SDK work that reads it begins.
 */
package com.dortano.handler;

import com.dortano.common.SN_Device;
import com.dortano.domain.BloodSugarData;

import java.util.ArrayList;

/**
 * State that the host and the SDK share: the phone's id, the upload flag and the history callback.
 */
public class SN_MainHandler {

    /** The phone's unique id, set by the host. */
    public static String IMEI;

    public static boolean isUploadBusy = false;

    /** Receives the history packages; the host sets it before it asks for the history. */
    public static HistoryCallBack historyCallBack;

    public interface HistoryCallBack {
        void onReceiveSucess(ArrayList<BloodSugarData> datas, int cnt, int packageCnts);
    }

    /**
     * Reads SN_Device's current flag; nothing is stored here.
     */
    public static boolean isBleState() {
        return SN_Device.isBleDevice();
    }
}
