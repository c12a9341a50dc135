/*
 * Byte helpers for meter frames: a wrapping checksum and an uppercase hex dump.
 */
package com.dortano.utils;

public class SN_Math {

    /** The byte sum of buf[start..end), the checksum that the meter checks. */
    public static byte checkSum(byte[] buf, int start, int end) {
        byte sum = 0;
        for (int i = start; i < end; i++) {
            // Byte addition wraps, so the sum is mod 256: 0x80 + 0x90 gives 0x10.
            sum += buf[i];
        }
        return sum;
    }

    public static String byteArrayToHexString(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            // Masking with 0xff prints a negative byte as two digits: -1 gives FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
