/*
 * Mutable row of the local reading store. Every value is text except the three timestamps and the
 * commit flag, so this class checks no number, unit or coordinate. Several fields expose only a
 * setter, and none has a default beyond null or false.
 */
package com.dortano.Dao;

import java.util.Date;

/**
 * A reading in the local store; the field names are the column names.
 */
public class SC_BloodSuger {

    /**
     * Has a getter but no setter here, so only code outside this class can give it a value other
     * than 0.
     */
    private int id;
    private String macAddress;
    /**
     * The number and its unit are stored apart, in this field and unit, so they agree only as far
     * as the caller keeps them in step.
     */
    private String bloodSuger;
    private String tempreture;
    /**
     * A String like BloodSugarData's isHistory, so the value can be copied across without
     * conversion.
     */
    private String isHistory;
    private String foodStatus;
    private String latitude;
    private String longitude;
    private String unit;
    /**
     * Three separate timestamps. None is filled in automatically; each stays null until its own
     * setter runs.
     */
    private Date creatTime;
    private Date uploadTime;
    private Date addTime;
    /**
     * Its setter is setCommitServer, without the "is" prefix; the value is false until that setter
     * is called.
     */
    private boolean isCommitServer;

    public int getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getBloodSuger() {
        return bloodSuger;
    }

    public void setBloodSuger(String bloodSuger) {
        this.bloodSuger = bloodSuger;
    }

    public void setTempreture(String tempreture) {
        this.tempreture = tempreture;
    }

    public String getIsHistory() {
        return isHistory;
    }

    public void setIsHistory(String isHistory) {
        this.isHistory = isHistory;
    }

    public void setFoodStatus(String foodStatus) {
        this.foodStatus = foodStatus;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    public void setCommitServer(boolean commitServer) {
        isCommitServer = commitServer;
    }
}
