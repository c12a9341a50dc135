/*
 * Plain holder for one sign-in record. Each getter returns exactly what its setter last stored;
 * nothing is checked or derived. Until a setter runs, every field is null, 0 or false. The MAC
 * address and the BLE flag are stored in the same record as the session values.
 */
package com.dortano.Dao;

/**
 * The cloud session of the last sign-in: token, its expiry (epoch seconds) and the AES session key.
 */
public class BaseInfo {

    private int id;
    private String accessToken;
    /**
     * Kept as text, so a reader must parse it before comparing it with the current time.
     */
    private String accessTokenExpire;
    private String sessionKey;
    private String macAddress;
    private boolean isBleDevice;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessTokenExpire() {
        return accessTokenExpire;
    }

    public void setAccessTokenExpire(String accessTokenExpire) {
        this.accessTokenExpire = accessTokenExpire;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isBleDevice() {
        return isBleDevice;
    }

    public void setBleDevice(boolean bleDevice) {
        // The accessor pair drops the "is" prefix of the field, as bean tools expect for a
        // boolean.
        isBleDevice = bleDevice;
    }
}
