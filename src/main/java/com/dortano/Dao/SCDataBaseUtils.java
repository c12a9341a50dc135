/*
 * Keeps glucose readings and the authentication record in a local SQLite database through one
 * static xUtils DbUtils, which createDateBaseIfNoExist must set before any other call. Readings
 * are SC_BloodSuger rows that are skipped when a match already exists, trimmed by handleCapacity,
 * and flagged isCommitServer once the server accepts them. getUnCommitedDatas can therefore feed
 * unsent rows back to AuthenticateUtils.uploadDatas. BaseInfo holds at most one row with the
 * token, its expiry in seconds, the session key, the device address and a BLE flag, and the token
 * and BLE queries all read that first row.
 */
package com.dortano.Dao;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.dortano.common.Consts;
import com.dortano.common.SN_Device;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainHandler;
import com.dortano.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SCDataBaseUtils {
    /**
     * Null until createDateBaseIfNoExist runs; every other method dereferences it.
     */
    private static DbUtils db = null;

    public static void createDateBaseIfNoExist(Context context) {

        // Opens or creates the database named "Dortano"; the BaseInfo table is created later, by
        // saveInfo2DB.
        db = DbUtils.create(context, "Dortano");
        db.configDebug(false);
        try {
            db.createTableIfNotExist(SC_BloodSuger.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call turns transactions on for the shared instance before handing it out, as every
     * method here does before its queries.
     */
    public static DbUtils getDbUtils() {
        db.configAllowTransaction(true);
        return db;
    }

    /**
     * Stores one live reading and uploads it. A row with the same creatTime and the current device
     * address counts as a duplicate, and the method then returns without saving or uploading. If
     * that lookup throws, the reading is saved anyway.
     */
    public static void addCurrentDataToDataBase(BloodSugarData data, boolean isHistory, Date uploadTime) {
        // Trimming runs before the insert, so the table can hold one row over the limit until the
        // next call.
        handleCapacity();

        try {
            db.configAllowTransaction(true);
            Selector select = Selector.from(SC_BloodSuger.class).where("creatTime", "=", data.getCreatTime()).and("macAddress", "=", SN_Device.getDevice().getAddress());
            SC_BloodSuger bloodSuger = db.findFirst(select);
            if (bloodSuger != null)
                return;
        } catch (DbException e) {
            e.printStackTrace();
        }
        SC_BloodSuger bloodSuger = new SC_BloodSuger();
        bloodSuger.setMacAddress(SN_Device.getDevice().getAddress());
        bloodSuger.setBloodSuger(String.valueOf(data.getBloodSugarValue()));
        bloodSuger.setCreatTime(data.getCreatTime());
        bloodSuger.setTempreture(String.valueOf(data.getTemperature()));
        // History is stored as "1" and live data as "-1"; this stored code is what getBodys sends
        // as isHistoricalData when rows are uploaded again.
        if (isHistory)
            bloodSuger.setIsHistory("1");
        else
            bloodSuger.setIsHistory("-1");
        bloodSuger.setAddTime(new Date(System.currentTimeMillis()));
        // A non-null uploadTime marks the row as already committed, which keeps it out of
        // getUnCommitedDatas; otherwise the row waits for a "00" reply.
        if (uploadTime != null) {
            bloodSuger.setUploadTime(uploadTime);
            bloodSuger.setCommitServer(true);
        } else {
            bloodSuger.setCommitServer(false);
        }
        db.configAllowTransaction(true);
        try {
            db.save(bloodSuger);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The upload is sent as BloodSugarData, so updateDatas later finds the saved row again by
        // creatTime and current device address.
        ArrayList<BloodSugarData> list = new ArrayList<>();
        list.add(data);
        AuthenticateUtils.uploadDatas(list);
    }

    /**
     * Stores a batch of readings and uploads only the new ones. A reading counts as present when a
     * row for the current device falls in the same minute, e.g. one taken at 10:15:42 matches rows
     * from 10:15:00 up to but not including 10:16:00. Every new reading is saved through add as
     * history and uncommitted.
     */
    public static void addHistoryToDataBase(ArrayList<BloodSugarData> datasList, boolean isHistory, Date uploadTime) {
        handleCapacity();
        ArrayList<BloodSugarData> addlist = new ArrayList<>();
        for (int i = 0; i < datasList.size(); i++) {
            try {
                db.configAllowTransaction(true);
                Date date = new Date(datasList.get(i).getCreatTime().getTime());
                date.setSeconds(0);
                Date dateMax = new Date(date.getTime() + 60 * 1000);
                Selector select = Selector.from(SC_BloodSuger.class).where(WhereBuilder.b("creatTime", ">=", date).and("creatTime", "<", dateMax)).and("macAddress", "=", SN_Device.getDevice().getAddress());
                SC_BloodSuger bloodSuger = db.findFirst(select);
                if (bloodSuger == null)
                    addlist.add(datasList.get(i));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        for (int j = 0; j < addlist.size(); j++) {
            add(addlist.get(j), true);
        }
        // An empty batch sends nothing, which also keeps getBodys from reading element 0 of an
        // empty list.
        if (addlist.size() > 0)
            AuthenticateUtils.uploadDatas(addlist);
    }


    public static void findAllDatas() {
        db.configAllowTransaction(true);
        try {
            List<SC_BloodSuger> list = db.findAll(Selector.from(SC_BloodSuger.class));
            for (int i = 0; i < list.size(); i++) {
                LogUtil.log("db", list.get(i).getCreatTime().toLocaleString() + "值：" + list.get(i).getBloodSuger());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls save ten times on one fixed sample object that is marked uncommitted.
     */
    public static void test() {
        SC_BloodSuger bloodSuger = new SC_BloodSuger();
        bloodSuger.setMacAddress(SN_Device.getDevice().getAddress());
        bloodSuger.setBloodSuger("37.78");
        Date createTime = new Date(System.currentTimeMillis());
        bloodSuger.setCreatTime(createTime);
        bloodSuger.setTempreture("12.12");
        bloodSuger.setIsHistory("-1");
        bloodSuger.setFoodStatus("午后");
        bloodSuger.setLatitude("133.00");
        bloodSuger.setLongitude("1233.00");
        bloodSuger.setUnit("2");
        bloodSuger.setUploadTime(createTime);
        bloodSuger.setCommitServer(false);
        db.configAllowTransaction(true);
        try {
            for (int i = 0; i < 10; i++)
                db.save(bloodSuger);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears only the readings table; the BaseInfo row with the token stays.
     */
    public static void deleteAll() {
        try {
            db.configAllowTransaction(true);
            db.deleteAll(SC_BloodSuger.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a reading as uncommitted with no upload time and does not upload it; the caller sends
     * the batch separately.
     */
    private static void add(BloodSugarData data, boolean isHistory) {
        SC_BloodSuger bloodSuger = new SC_BloodSuger();
        bloodSuger.setMacAddress(SN_Device.getDevice().getAddress());
        bloodSuger.setBloodSuger(String.valueOf(data.getBloodSugarValue()));
        bloodSuger.setCreatTime(data.getCreatTime());
        bloodSuger.setTempreture(String.valueOf(data.getTemperature()));
        if (isHistory)
            bloodSuger.setIsHistory("1");
        else
            bloodSuger.setIsHistory("-1");
        bloodSuger.setCommitServer(false);
        bloodSuger.setAddTime(new Date(System.currentTimeMillis()));
        try {
            db.save(bloodSuger);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }


    /**
     * Marks each uploaded item committed, with the current time as uploadTime, and updates only
     * those two columns. BloodSugarData items are matched to their row by creatTime and current
     * device address, while SC_BloodSuger items already are rows and are updated directly. Element
     * 0 decides the type for every item, and isUploadBusy is cleared after each one.
     */
    public static <T> void updateDatas(ArrayList<T> datas) {

        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(0) instanceof BloodSugarData) {
                try {
                    db.configAllowTransaction(true);
                    BloodSugarData bd = (BloodSugarData) datas.get(i);
                    Selector select = Selector.from(SC_BloodSuger.class).where("creatTime", "=", bd.getCreatTime()).and("macAddress", "=", SN_Device.getDevice().getAddress());
                    SC_BloodSuger s = db.findFirst(select);
                    s.setCommitServer(true);
                    s.setUploadTime(new Date(System.currentTimeMillis()));
                    db.update(s, "isCommitServer", "uploadTime");
                } catch (DbException e) {
                    e.printStackTrace();
                } finally {
                    SN_MainHandler.isUploadBusy = false;
                }

        } else {
                SC_BloodSuger s = (SC_BloodSuger) datas.get(i);
                try {
                    db.configAllowTransaction(true);
                    s.setUploadTime(new Date(System.currentTimeMillis()));
                    s.setCommitServer(true);
                    db.update(s, "isCommitServer", "uploadTime");
                } catch (DbException e) {
                    e.printStackTrace();
                } finally {
                    SN_MainHandler.isUploadBusy = false;
                }
            }

        }
    }


    /**
     * Returns at most the first 100 rows, in query order, whose isCommitServer is not true; e.g.
     * 250 pending rows give 100. Returns null if the query fails.
     */
    public static ArrayList<SC_BloodSuger> getUnCommitedDatas() {
        db.configAllowTransaction(true);
        Selector select = Selector.from(SC_BloodSuger.class).where("isCommitServer", "!=", true);
        try {
            List<SC_BloodSuger> s = db.findAll(select);
            int length = s.size();
            length = length > 100 ? 100 : length;
            ArrayList<SC_BloodSuger> a = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                a.add(s.get(i));
            }
            return a;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Worked example: with the first row's id at 1 and a count of 10001, rows with id below 1 +
     * (10001 - 9000) = 1002 are deleted, which leaves 9000 rows when the ids are contiguous; gaps
     * in the ids mean fewer rows go.
     */
    private static void handleCapacity() {
        try {
            db.configAllowTransaction(true);
            long count = db.count(SC_BloodSuger.class);
            SC_BloodSuger s = db.findFirst(SC_BloodSuger.class);
            // An empty table returns here before any deletion.
            if (s == null)
                return;
            int first = s.getId();
            // keep roughly the newest 9000 records once the table exceeds 10000
            if (count > 10000) {
                db.delete(SC_BloodSuger.class, WhereBuilder.b("id", "<", first + (count - 9000)));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the authentication record: the table is created if needed, all rows are deleted,
     * then the new one is saved. This keeps at most one BaseInfo row for the findFirst readers
     * below.
     */
    public static void saveInfo2DB(BaseInfo info) {
        db.configDebug(false);
        try {
            db.createTableIfNotExist(BaseInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        try {
            db.deleteAll(BaseInfo.class);
            db.save(info);
        } catch (DbException e) {
            e.printStackTrace();
        }


    }

    /**
     * A token is valid only when a BaseInfo row exists, was saved for the currently connected
     * device address, and its expiry in seconds has not passed; e.g. expiry 1000 is valid at 999
     * or 1000 seconds and invalid at 1001. Consts.mode 1 always reports valid, and a DbException
     * reports invalid.
     */
    public static boolean isTokenValid() {
        db.configAllowTransaction(true);
        if (Consts.mode == 1)
            return true;

        try {
            BaseInfo baseInfo = db.findFirst(Selector.from(BaseInfo.class));
            if (baseInfo == null)
                return false;
            if (!baseInfo.getMacAddress().equals(SN_Device.getDevice().getAddress()))
                return false;
            long expires = Long.valueOf(baseInfo.getAccessTokenExpire());
            long currentTime = System.currentTimeMillis() / 1000;
            if (expires >= currentTime)
                return true;
            else
                return false;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Answers false only when the stored row is for this same address and has isBleDevice false;
     * no row, a different address or a DbException all give true.
     */
    public static boolean isSupportBleDevice(String macAddress) {
        db.configAllowTransaction(true);
        try {
            BaseInfo baseInfo = db.findFirst(Selector.from(BaseInfo.class));
            if (baseInfo == null)
                return true;
            if (!macAddress.equals(baseInfo.getMacAddress()))
                return true;
            if (!baseInfo.isBleDevice())
                return false;
            else
                return true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Rewrites the address and BLE flag of the existing record. When there is no record, nothing
     * is created and false is returned.
     */
    public static boolean upgradeBleDeviceInfo(String macAddress, boolean isBle){
        db.configAllowTransaction(true);
        try {
            BaseInfo baseInfo = db.findFirst(Selector.from(BaseInfo.class));
            if (baseInfo == null)
                return false;
            baseInfo.setMacAddress(macAddress);
            baseInfo.setBleDevice(isBle);
            db.update(baseInfo,"macAddress","isBleDevice");
            return true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns {accessToken, sessionKey} from the stored record, or null when there is none or the
     * query fails; callers index the result directly.
     */
    public static String[] getTokenAndSession() {
        db.configAllowTransaction(true);
        String[] strs=new String[2];
        try {
            BaseInfo baseInfo = db.findFirst(Selector.from(BaseInfo.class));
            if (baseInfo == null)
                return null;
            strs[0] = baseInfo.getAccessToken();
            strs[1] = baseInfo.getSessionKey();
            return strs;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }
}
