/*
 * Numbers the three Trividia services (glucose, device information, custom) with fixed ids 0 to 2
 * that getId returns.
 */
package com.dortano.protocols.trividia;

public enum TrividiaServiceEnum {
    GLUCOSE(0x00),
    DEVICEINFOMARTION(0x01),
    TRIVIDIA_CUSTOM_SERVICE(0x02);

    private int id;
    TrividiaServiceEnum(int id){
        this.id=id;
    }
    public int getId(){
        return id;
    }
}
