/*
 * Value object for one parsed reading, handed to the host as the Bundle argument of a message.
 * Being Serializable is what lets it travel in that Bundle.
 */
package com.dortano.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * One reading as the meter reports it.
 */
public class BloodSugarData implements Serializable {

    private Date creatTime;
    /**
     * The tests expect mmol/L here: a glucose-profile reading of 100 mg/dL arrives as 5.5.
     */
    private float bloodSugarValue;
    private byte code;
    private float temperature;
    /**
     * Text, like the matching field of SC_BloodSuger, not a boolean.
     */
    private String isHistory;
    private int dataNum;

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public float getBloodSugarValue() {
        return bloodSugarValue;
    }

    public void setBloodSugarValue(float bloodSugarValue) {
        this.bloodSugarValue = bloodSugarValue;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public String getIsHistory() {
        return isHistory;
    }

    public void setIsHistory(String isHistory) {
        this.isHistory = isHistory;
    }

    public int getDataNum() {
        return dataNum;
    }

    public void setDataNum(int dataNum) {
        this.dataNum = dataNum;
    }
}
