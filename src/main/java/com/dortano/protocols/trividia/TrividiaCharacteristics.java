/*
 * Collects the Bluetooth Low Energy UUIDs for a Trividia meter: the glucose service with its
 * measurement, context, read and write characteristics, a custom service with notify and write
 * characteristics, and the device information service with its string, system ID, certification
 * and PnP ID characteristics. All are public static final constants built once when the class
 * loads and shared by every caller.
 */
package com.dortano.protocols.trividia;

import java.util.UUID;

/**
 * Ids of the form 0000xxxx-0000-1000-8000-00805f9b34fb sit on the Bluetooth base UUID, so only the
 * four hex digits in place of xxxx differ between them; the custom service ones do not follow that
 * form.
 */
public class TrividiaCharacteristics {
    //UUID of Characteristic
    public static final UUID UUID_READ_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A51-0000-1000-8000-00805f9b34fb");

    /**
     * UUID.fromString ignores letter case, so this upper-case spelling equals the same UUID
     * written in lower case under equals().
     */
    public static final UUID UUID_CONNECT_SERVICE_GLUCOSE_TRVI = UUID
            .fromString("00001808-0000-1000-8000-00805F9B34FB");

    public static final UUID UUID_WRITE_CHARACTERISTIC_TRVI  = UUID
            .fromString("00002A52-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_NOTIFY_CHARACTERISTIC_GLUCOSE_TRVI = UUID
            .fromString("00002A18-0000-1000-8000-00805F9B34FB");

    public static final UUID UUID_NOTIFY_CONTEXT_CHARACTERISTIC_GLUCOSE_TRVI = UUID
            .fromString("00002A34-0000-1000-8000-00805F9B34FB");

    public static final UUID UUID_CONNECT_SERVICE_CUSTOM_TRVI = UUID
            .fromString("00A215BD-9B02-4E5A-9A65-98F1095F4755");

    public static final UUID UUID_NOTIFY_CHARACTERISTIC_CUSTOM_TRVI = UUID
            .fromString("D6D556B-CFD1-4C5C-9FEC-417CF023A6CA");

    public static final UUID UUID_WRITE_CHARACTERISTIC_CUSTOM_TRVI  = UUID
            .fromString("448AF2D8-36A2-42A1-86B5-F51207C36760");

    public static final UUID UUID_CONNECT_SERVICE_DEVICEINFO_TRVI= UUID
            .fromString("0000180A-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_MANUFACTUER_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A29-0000-1000-8000-00805f9b34fb");//->Manufacturer Name String

    public static final UUID UUID_MODEL_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A24-0000-1000-8000-00805f9b34fb");//Model Number String

    public static final UUID UUID_SERIAL_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A25-0000-1000-8000-00805f9b34fb");//Serial Number String

    public static final UUID UUID_HARDWARE_CHARACTERISTIC_TRVI  = UUID
            .fromString("00002A27-0000-1000-8000-00805f9b34fb");//->Hardware Revision String

    public static final UUID UUID_FIRMWARE_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A26-0000-1000-8000-00805f9b34fb");//Firmware Revision String

    public static final UUID UUID_SOFTWARE_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A28-0000-1000-8000-00805f9b34fb");//Software Revision String

    public static final UUID UUID_SYSTEMID_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A23-0000-1000-8000-00805f9b34fb");//System ID

    public static final UUID UUID_CERTIFICATION_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A2A-0000-1000-8000-00805f9b34fb");//IEEE 11073-20601 Regulatory Certification Data List

    public static final UUID UUID_PNPID_CHARACTERISTIC_TRVI = UUID
            .fromString("00002A50-0000-1000-8000-00805f9b34fb");//PnP ID

}
