/*
 * Exercises the SDK's store and cloud client against a local CloudServer. Readings parsed from
 * meter frames are saved through SCDataBaseUtils; AuthenticateUtils signs in, uploads uncommitted
 * rows, and those rows count as committed once the server accepts them. Each cloud test starts its
 * own server and points the Consts URLs and keys at it, and the server is stopped after every
 * test. Store tests need no server and check deduplication, trimming, and the session and BLE-flag
 * rules directly.
 */
package com.dortano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortano.Dao.AuthenticateUtils;
import com.dortano.Dao.BaseInfo;
import com.dortano.Dao.SCDataBaseUtils;
import com.dortano.Dao.SC_BloodSuger;
import com.dortano.common.Consts;
import com.dortano.common.SN_Device;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainHandler;
import com.dortano.services.SN_ReceiveLib;

import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import cloudstub.CloudServer;

public class StoreAndCloudTest extends HostTest {

    private CloudServer cloud;

    private void useCloud() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getPort; the keys given
        // to the server must match Consts.AccessKey and SecretKey for sign-in to pass.
        cloud = CloudServer.start(0, "access-key", "secret-key");
        Consts.SERVER_URL = "http://localhost:" + cloud.getPort() + "/SDK/v1/getSDKAuth";
        Consts.SERVER_URL_SENDDATA = "http://localhost:" + cloud.getPort() + "/SDK/v1/sendData";
        Consts.AccessKey = "access-key";
        Consts.SecretKey = "secret-key";
        // Mode 0 makes isTokenValid depend on the stored session; mode 1 accepts it regardless.
        Consts.mode = 0;
    }

    @After
    public void stopCloud() {
        if (cloud != null) {
            cloud.stop();
        }
    }

    private static long rows() throws Exception {
        return SCDataBaseUtils.getDbUtils().count(SC_BloodSuger.class);
    }

    private static BloodSugarData reading(String time, float value) throws Exception {
        BloodSugarData data = new BloodSugarData();
        data.setCreatTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
        data.setBloodSugarValue(value);
        return data;
    }

    /**
     * The expiry is in epoch seconds, as the cloud issues it, and the session key has 16
     * characters.
     */
    private static BaseInfo session(String macAddress, long expire, boolean ble) {
        BaseInfo info = new BaseInfo();
        info.setAccessToken("token");
        info.setSessionKey("0123456789abcdef");
        info.setAccessTokenExpire(String.valueOf(expire));
        info.setMacAddress(macAddress);
        info.setBleDevice(ble);
        return info;
    }

    @Test
    public void meterReadingIsStoredSignedInUploadedAndMarkedCommitted() throws Exception {
        useCloud();
        for (byte b : currentResult()) {
            SN_ReceiveLib.receiveParseByte(b);
        }
        // The whole chain of store, sign-in, encrypted upload and commit completes asynchronously,
        // so the test polls until the reading arrives and nothing is left uncommitted.
        waitFor(() -> cloud.getReadings().size() == 1 && SCDataBaseUtils.getUnCommitedDatas().isEmpty());
        // The value is sent as text with two decimals, so 5.6 becomes "5.60".
        assertTrue(cloud.getReadings().get(0).contains("\"result\":\"5.60\""));
        assertEquals(1, rows());
        assertTrue(SCDataBaseUtils.isTokenValid());

        SCDataBaseUtils.test();
        ArrayList<SC_BloodSuger> pending = SCDataBaseUtils.getUnCommitedDatas();
        // test() inserts ten uncommitted rows; once they are uploaded, the server holds 11
        // readings.
        assertEquals(10, pending.size());
        AuthenticateUtils.uploadDatas(pending);
        waitFor(() -> cloud.getReadings().size() == 11 && SCDataBaseUtils.getUnCommitedDatas().isEmpty());
        assertTrue(cloud.getReadings().get(10).contains("\"result\":\"37.78\""));
    }

    @Test
    public void signInKeepsTheSessionOfThePickedMeterAndReportsFailure() throws Exception {
        useCloud();
        SN_Device.setDevice(device, -60, true);
        AuthenticateUtils.authHttpRequest();
        waitFor(SCDataBaseUtils::isTokenValid);
        // A 16-character session key shows the issued session was stored, and the BLE flag given
        // to setDevice is kept for METER.
        assertEquals(16, SCDataBaseUtils.getTokenAndSession()[1].length());
        assertTrue(SCDataBaseUtils.isSupportBleDevice(METER));

        SN_Device.clearDevice();
        assertNull(SN_Device.getDevice());
        assertFalse(SN_MainHandler.isBleState());

        SN_Device.setDevice(device, -60, false);
        // No listener is expected on port 1, so sign-in fails and is reported as 8205 carrying 16.
        Consts.SERVER_URL = "http://localhost:1/SDK/v1/getSDKAuth";
        AuthenticateUtils.authHttpRequest();
        assertEquals(16, arg(await(8205)));
    }

    @Test
    public void cloudRefusalsArePostedAndFreeTheUpload() throws Exception {
        useCloud();
        // A key the server does not know is refused with status 01; the client reports it as 8205
        // with 16, and so does the overload taking an argument.
        Consts.AccessKey = "unknown-key";
        AuthenticateUtils.authHttpRequest();
        assertEquals(16, arg(await(8205)));
        messages.clear();
        AuthenticateUtils.authHttpRequest(5);
        assertEquals(16, arg(await(8205)));

        // The session is valid locally for 60 seconds, but its token was never issued by this
        // server, so the upload is refused with status 03 and the busy flag must still clear.
        SCDataBaseUtils.saveInfo2DB(session(METER, System.currentTimeMillis() / 1000 + 60, false));
        SN_MainHandler.isUploadBusy = true;
        AuthenticateUtils.uploadDatas(new ArrayList<>(Arrays.asList(reading("2024-03-05 08:30:15", 5.6f))));
        waitFor(() -> !SN_MainHandler.isUploadBusy);
    }

    @Test
    public void storeKeepsOneRowPerReadingAndPerHistoryMinute() throws Exception {
        SCDataBaseUtils.addCurrentDataToDataBase(reading("2024-03-05 08:30:15", 5.6f), false, null);
        SCDataBaseUtils.addCurrentDataToDataBase(reading("2024-03-05 08:30:15", 5.6f), false, null);
        assertEquals(1, rows());

        // History is deduplicated by minute: 08:30:40 shares its minute with the 08:30:15 row and
        // is dropped despite its different value, 09:00:10 is added, and 09:00:59 is dropped
        // later.
        SCDataBaseUtils.addHistoryToDataBase(new ArrayList<>(Arrays.asList(
                reading("2024-03-05 08:30:40", 7.0f), reading("2024-03-05 09:00:10", 6.1f))), true, null);
        assertEquals(2, rows());
        SCDataBaseUtils.addHistoryToDataBase(new ArrayList<>(Arrays.asList(reading("2024-03-05 09:00:59", 6.1f))), true, null);
        assertEquals(2, rows());

        SCDataBaseUtils.deleteAll();
        assertEquals(0, rows());
    }

    @Test
    public void storeKeepsTheNewest9000RowsOnceItPasses10000() throws Exception {
        for (int i = 0; i < 1001; i++) {
            SCDataBaseUtils.test();
        }
        // 1001 calls of ten rows give 10010 rows, yet getUnCommitedDatas returns only 100 of them.
        assertEquals(10010, rows());
        assertEquals(100, SCDataBaseUtils.getUnCommitedDatas().size());
        SCDataBaseUtils.addCurrentDataToDataBase(reading("2024-03-05 08:30:15", 5.6f), false, null);
        // The next save passes 10000 and trims to the newest rows: 10011 rows minus the oldest
        // 1010 leaves 9001, so the first remaining id is 1011.
        assertEquals(9001, rows());
        assertEquals(1011, SCDataBaseUtils.getDbUtils().findFirst(SC_BloodSuger.class).getId());
    }

    @Test
    public void tokenIsValidUntilItExpiresAndOnlyForItsMeter() {
        Consts.mode = 0;
        assertFalse(SCDataBaseUtils.isTokenValid());
        long now = System.currentTimeMillis() / 1000;
        SCDataBaseUtils.saveInfo2DB(session(METER, now + 60, false));
        assertTrue(SCDataBaseUtils.isTokenValid());
        assertEquals("token", SCDataBaseUtils.getTokenAndSession()[0]);
        // An expiry one second in the past, or a session saved for another address, makes the
        // token invalid for METER.
        SCDataBaseUtils.saveInfo2DB(session(METER, now - 1, false));
        assertFalse(SCDataBaseUtils.isTokenValid());
        SCDataBaseUtils.saveInfo2DB(session("00:11:22:33:44:55", now + 60, false));
        assertFalse(SCDataBaseUtils.isTokenValid());
        Consts.mode = 1;
        assertTrue(SCDataBaseUtils.isTokenValid());
    }

    @Test
    public void bleFlagIsKeptPerMeter() {
        // A meter with no stored info counts as BLE-capable, and upgradeBleDeviceInfo returns
        // false because there is no row to change.
        assertTrue(SCDataBaseUtils.isSupportBleDevice(METER));
        assertFalse(SCDataBaseUtils.upgradeBleDeviceInfo(METER, true));
        SCDataBaseUtils.saveInfo2DB(session(METER, 0, false));
        assertFalse(SCDataBaseUtils.isSupportBleDevice(METER));
        assertTrue(SCDataBaseUtils.isSupportBleDevice("00:11:22:33:44:55"));
        // Once a row exists, upgradeBleDeviceInfo returns true and the new flag is read back.
        assertTrue(SCDataBaseUtils.upgradeBleDeviceInfo(METER, true));
        assertTrue(SCDataBaseUtils.isSupportBleDevice(METER));
    }
}
