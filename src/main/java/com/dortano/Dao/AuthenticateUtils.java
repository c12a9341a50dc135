/*
 * Talks to the remote service over HTTP for a glucose meter: it obtains an access token and
 * session key, and it uploads readings. Each request is an asynchronous POST with the same three
 * headers and a JSON body. The body holds a millisecond timestamp, a 16-character nonce, the
 * access key, the phone id from SN_MainHandler.IMEI and a signature made by
 * ACSignerUtil.genSignature over a sorted combination of those fields. Authentication stores the
 * token and session key through SCDataBaseUtils.saveInfo2DB, and uploadDatas reads them back, so
 * an upload can only be built after authentication has succeeded.
 */
package com.dortano.Dao;

import android.text.TextUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dortano.common.Consts;
import com.dortano.common.SN_Device;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainHandler;
import com.dortano.handler.SN_MainMsg;
import com.dortano.services.SN_ReportProtoBufLib;
import com.dortano.utils.ACSignerUtil;
import com.dortano.utils.AesUtil;
import com.dortano.utils.LogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateUtils {

    /**
     * Authenticates for the request numbered seq and always answers it with
     * SN_ReportProtoBufLib.AuthResponse(seq). When the stored token still passes isTokenValid it
     * answers at once, with no network call; otherwise it answers after a new token has been
     * stored. Unlike the no-argument overload it does not fill in an empty SN_MainHandler.IMEI, so
     * the phone id sent is whatever is already set.
     */
    public static void authHttpRequest(final int seq) {
        if (SCDataBaseUtils.isTokenValid()) {
            SN_ReportProtoBufLib.AuthResponse(seq);
            return;
        }
        HttpUtils https = new HttpUtils();
        RequestParams params = new RequestParams();
        //移动应用客户端身份参数
        String accessKey = Consts.AccessKey;

        String sKey = Consts.SecretKey;

        //时间戳（相对于unix时间的毫秒数）
        long timestamp = System.currentTimeMillis();
        //随机数（长度也为16字符）
        String nonce = ACSignerUtil.genNonce(timestamp, 16);

        //构造Header
        params.addHeader("Content-Type", "text/json");
        params.addHeader("X-Zc-Major-Domain", "dortano");
        params.addHeader("X-Zc-Access-Mode", "1");
        // The device id is the connected device's address without colons, e.g. AA:BB:CC:DD:EE:FF
        // becomes AABBCCDDEEFF; the same form goes into the body as deviceId, while the stored
        // BaseInfo keeps the address as returned.
        String address = SN_Device.getDevice().getAddress().replace(":", "");
        //组装字符串（SN_MainHandler.IMEI为手机唯一标识）
        String strings = ACSignerUtil.getCombineSortedString(timestamp + "", nonce, address, "1", accessKey, SN_MainHandler.IMEI);
        JSONObject json = new JSONObject();
        String signature = null;
        try {
            // timeStamp is sent as the same millisecond text that was passed to
            // getCombineSortedString, so body and signature agree.
            json.put("timeStamp", timestamp + "");
            json.put("randomNumber", nonce);
            json.put("deviceId", address);
            json.put("deviceType", "1");
            json.put("accessKey", accessKey);
            json.put("phoneId", SN_MainHandler.IMEI);
            // The signed string is built from exactly the values placed in the body (timeStamp,
            // randomNumber, deviceId, deviceType "1", accessKey, phoneId), so a body field and its
            // getCombineSortedString argument must be changed together.
            signature = ACSignerUtil.genSignature(sKey, strings);
            json.put("signature", signature);
            String content = json.toString();
            //设置http包体
            params.setBodyEntity(new StringEntity(content, "UTF-8"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // send returns at once and the outcome arrives later in onSuccess or onFailure, so callers
        // learn the result only through AuthResponse or the error message.
        https.send(HttpRequest.HttpMethod.POST, Consts.SERVER_URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    String errCode = jsonObject.getString("statusCode");
                    LogUtil.log("AuthenticateUtils", "statusCode:[" + errCode + "]");
                    // Only statusCode "00" counts as success; any other code, a missing field or
                    // unparsable JSON ends in the same MSG_COMMUNICATION_ERROR_STATUS message with
                    // argument 16.
                    if ("00".equals(errCode)) {
                        BaseInfo info = new BaseInfo();
                        info.setAccessToken(jsonObject.getString("accessToken"));
                        // Parsing accessTokenExpire as a long before storing it makes a
                        // non-numeric value throw here and reach the catch instead of being saved;
                        // isTokenValid later parses it again and compares it with the current time
                        // in seconds.
                        long expire = Long.valueOf(jsonObject.getString("accessTokenExpire"));

                        info.setAccessTokenExpire(String.valueOf(expire));
                        info.setSessionKey(jsonObject.getString("sessionKey"));
                        // Storing the device address ties the token to this device: isTokenValid
                        // rejects it as soon as another device is connected.
                        info.setMacAddress(SN_Device.getDevice().getAddress());
                        info.setBleDevice(SN_MainHandler.isBleState());
                        // Saving comes before AuthResponse(seq), so the token and session key are
                        // already in the database when the response is reported.
                        SCDataBaseUtils.saveInfo2DB(info);
                        SN_ReportProtoBufLib.AuthResponse(seq);
                    } else {
                        SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ERROR_STATUS, 16);
                    }
                } catch (Exception e) {
                    LogUtil.log("AuthenticateUtils", "error" + e);
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ERROR_STATUS, 16);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtil.log("AuthenticateUtils", "error" + msg);
                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ERROR_STATUS, 16);
            }
        });
    }

    /**
     * Refreshes the token without answering any request. It always contacts the server, even when
     * the stored token is still valid, and on success it only stores the new BaseInfo.
     */
    public static void authHttpRequest() {
        HttpUtils https = new HttpUtils();
        RequestParams params = new RequestParams();
        //移动应用客户端身份参数
        String accessKey = Consts.AccessKey;

        String sKey = Consts.SecretKey;

        //时间戳（相对于unix时间的毫秒数）
        long timestamp = System.currentTimeMillis();
        //随机数（长度也为16字符）
        String nonce = ACSignerUtil.genNonce(timestamp, 16);

        //构造Header
        params.addHeader("Content-Type", "text/json");
        params.addHeader("X-Zc-Major-Domain", "dortano");
        params.addHeader("X-Zc-Access-Mode", "1");
        String address = SN_Device.getDevice().getAddress().replace(":", "");
        // When no phone id is known, a random one is made and kept in SN_MainHandler.IMEI for
        // later requests: a UUID has 32 hex digits once its four dashes are removed, and the first
        // 15 of them are used.
        if (TextUtils.isEmpty(SN_MainHandler.IMEI)) {
            SN_MainHandler.IMEI = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        }
        //组装字符串（SN_MainHandler.IMEI为手机唯一标识）
        String strings = ACSignerUtil.getCombineSortedString(timestamp + "", nonce, address, "1", accessKey, SN_MainHandler.IMEI);
        JSONObject json = new JSONObject();
        String signature = null;
        try {
            json.put("timeStamp", timestamp + "");
            json.put("randomNumber", nonce);
            json.put("deviceId", address);
            json.put("deviceType", "1");
            json.put("accessKey", accessKey);
            json.put("phoneId", SN_MainHandler.IMEI);
            signature = ACSignerUtil.genSignature(sKey, strings);
            json.put("signature", signature);
            String content = json.toString();
            //设置http包体
            params.setBodyEntity(new StringEntity(content, "UTF-8"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        https.send(HttpRequest.HttpMethod.POST, Consts.SERVER_URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    String errCode = jsonObject.getString("statusCode");
                    LogUtil.log("AuthenticateUtils", "statusCode:[" + errCode + "]");
                    if ("00".equals(errCode)) {
                        BaseInfo info = new BaseInfo();
                        info.setAccessToken(jsonObject.getString("accessToken"));
                        long expire = Long.valueOf(jsonObject.getString("accessTokenExpire"));

                        info.setAccessTokenExpire(String.valueOf(expire));
                        info.setSessionKey(jsonObject.getString("sessionKey"));
                        info.setMacAddress(SN_Device.getDevice().getAddress());
                        info.setBleDevice(SN_MainHandler.isBleState());
                        // Here, unlike the seq overload, success is only stored; nothing is
                        // reported back to the caller.
                        SCDataBaseUtils.saveInfo2DB(info);
                    } else {
                        SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ERROR_STATUS, 16);
                    }
                } catch (Exception e) {
                    LogUtil.log("AuthenticateUtils", "error" + e);
                    SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ERROR_STATUS, 16);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtil.log("AuthenticateUtils", "error" + msg);
                SN_MainMsg.sendMsg(SN_MainMsg.MSG_COMMUNICATION_ERROR_STATUS, 16);
            }
        });
    }

    /**
     * Uploads readings, which must all be BloodSugarData or all SC_BloodSuger, because getBodys
     * picks the type from the first element. SN_MainHandler.isUploadBusy is cleared on every
     * outcome: directly on build failure, a non-"00" reply, a parse error or a network failure,
     * and through SCDataBaseUtils.updateDatas after a "00" reply.
     */
    public static  <T> void  uploadDatas(final ArrayList<T> datas ) {
        HttpUtils https = new HttpUtils();
        RequestParams params = new RequestParams();
        //移动应用客户端身份参数
        String accessKey = Consts.AccessKey;

        String sKey = Consts.SecretKey;

        //时间戳（相对于unix时间的毫秒数）
        long timestamp = System.currentTimeMillis();
        //随机数（长度也为16字符）
        String nonce = ACSignerUtil.genNonce(timestamp, 16);

        //构造Header
        params.addHeader("Content-Type", "text/json");
        params.addHeader("X-Zc-Major-Domain", "dortano");
        params.addHeader("X-Zc-Access-Mode", "1");
        try {
            JSONObject json = new JSONObject();
            JSONObject head = new JSONObject();

            head.put("timeStamp", timestamp + "");
            head.put("randomNumber", nonce);
            head.put("accessKey", accessKey);
            head.put("phoneId", SN_MainHandler.IMEI);
            // The token and session key come from the single BaseInfo row saved by authentication.
            // If no row is stored, getTokenAndSession returns null, indexing it throws, and the
            // catch below clears isUploadBusy and sends nothing.
            String token = SCDataBaseUtils.getTokenAndSession()[0];
            head.put("accessToken", token);
            // This signature covers timestamp, nonce, access token, accessKey and phone id, which
            // match the fields in head; unlike authentication, no device id is signed.
            String strings = ACSignerUtil.getCombineSortedString(timestamp + "", nonce, token, accessKey, SN_MainHandler.IMEI);
            String signature = ACSignerUtil.genSignature(sKey, strings);
            head.put("signature", signature);
            json.put("head", head);
            json.put("reservedCode", "00");

            // msgData carries the encrypted text produced by getBodys, not a nested JSON object.
            json.put("msgData", getBodys(datas));
            String content = json.toString();
            //设置http包体
            params.setBodyEntity(new StringEntity(content, "UTF-8"));
        } catch (Exception e1) {
            e1.printStackTrace();
            // A failure while building the request means nothing is sent and no callback will run,
            // so the busy flag must be released here.
            SN_MainHandler.isUploadBusy = false;
            return;
        }
        https.send(HttpRequest.HttpMethod.POST, Consts.SERVER_URL_SENDDATA, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtil.log("AuthenticateUtils", "responseInfo.result:[" + responseInfo.result + "]");
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    String errCode = jsonObject.getString("statusCode");
                    // On "00" the items are marked committed with an upload time. Otherwise the
                    // rows stay uncommitted, so getUnCommitedDatas returns them again later.
                    if ("00".equals(errCode)) {
                        SCDataBaseUtils.updateDatas(datas);
                    } else {
                        SN_MainHandler.isUploadBusy = false;
                    }
                } catch (Exception e) {
                    LogUtil.log("AuthenticateUtils", "error" + e);
                    SN_MainHandler.isUploadBusy=false;
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtil.log("AuthenticateUtils", "error" + msg);
                SN_MainHandler.isUploadBusy=false;
            }
        });
    }


    /**
     * Builds the plain JSON {glucoseDataCount, glucoseDatas[]} and returns it AES-encrypted with
     * the session key, or null when encryption or JSON building fails. datas must be non-empty,
     * because datas.get(0) decides whether every element is read as BloodSugarData or as
     * SC_BloodSuger.
     */
    private static <T> String getBodys(ArrayList<T> datas) {
        String aesStr = null;
        try {
            JSONObject bodys = new JSONObject();
            // The count is sent as text, e.g. three readings give "3".
            bodys.put("glucoseDataCount", datas.size() + "");
            JSONArray jsonDatas = new JSONArray();
            if (datas.get(0) instanceof BloodSugarData) {

                for (int i = 0; i < datas.size(); i++) {
                    JSONObject body = new JSONObject();
                    BloodSugarData bloodSugar = (BloodSugarData) datas.get(i);
                    // A live reading carries no address of its own, so the currently connected
                    // device's address, without colons, is used for each one.
                    body.put("deviceId", SN_Device.getDevice().getAddress().replace(":", ""));
                    body.put("unit", "1");
                    float value = bloodSugar.getBloodSugarValue();
                    // The pattern ".00" always gives two decimals and no leading zero below one,
                    // e.g. 5.678 becomes "5.68" and 0.5 becomes ".50".
                    DecimalFormat format = new DecimalFormat(".00");
                    body.put("result", format.format(value));
                    body.put("deviceType", "1");
                    body.put("foodStatus", "1");
                    // testTime is in whole seconds, getTime() milliseconds divided by 1000, e.g.
                    // 1234567 ms becomes "1234".
                    body.put("testTime", bloodSugar.getCreatTime().getTime() / 1000 + "");
                    body.put("isHistoricalData", bloodSugar.getIsHistory());
                    jsonDatas.put(i, body);
                }
            } else {
                for (int i = 0; i < datas.size(); i++) {
                    // Stored rows keep the device address they were recorded with, and they hold
                    // the value as a string, which is parsed to a double before formatting.
                    SC_BloodSuger bloodSugar = (SC_BloodSuger) datas.get(i);
                    JSONObject body = new JSONObject();
                    body.put("deviceId", bloodSugar.getMacAddress().replace(":", ""));
                    body.put("unit", "1");
                    DecimalFormat format = new DecimalFormat(".00");
                    body.put("result", format.format(Double.valueOf(bloodSugar.getBloodSuger())));
                    body.put("deviceType", "1");
                    body.put("foodStatus", "1");
                    body.put("testTime", bloodSugar.getCreatTime().getTime() / 1000 + "");
                    body.put("isHistoricalData", bloodSugar.getIsHistory());
                    jsonDatas.put(i, body);
                }
            }
            bodys.put("glucoseDatas", jsonDatas);

            String contents = bodys.toString();
            // The session key saved by authentication is the AES key; if encryption throws, aesStr
            // stays null and that null is what is returned.
            String session = SCDataBaseUtils.getTokenAndSession()[1];
            try {
                aesStr = AesUtil.encrypt(contents, session);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aesStr;
    }

    /**
     * Returns a RequestParams that holds only the Content-Type header and the two X-Zc headers,
     * with no body.
     */
    private static RequestParams getHeaders() {

        RequestParams params = new RequestParams();
        //开发者Id
        long developerId = 235;
        //移动应用客户端身份参数
        String accessKey = "11";

        String sKey = "11";

        //时间戳（相对于unix时间的毫秒数）
        long timestamp = System.currentTimeMillis();

        //有效期（单位：毫秒）
        long timeout = 5000;

        //目标服务集群
        String majorDomain = "dortano";

        String subDomain = "";

        String apiName = "getSDKAuth";

        //随机数（长度也为16字符）
        String nonce = ACSignerUtil.genNonce(timestamp, 16);

        //计算验签字符串
        String signString = ACSignerUtil.genSignString(developerId, majorDomain, subDomain, apiName, timestamp, timeout, nonce);

        //构造Header
        params.addHeader("Content-Type", "text/json");
        params.addHeader("X-Zc-Major-Domain", "dortano");
        params.addHeader("X-Zc-Access-Mode", "1");

        String address = "020000000001";

        String strings = ACSignerUtil.getCombineSortedString(timestamp + "", nonce, address, "1", accessKey, SN_MainHandler.IMEI);

        return params;
    }

}
