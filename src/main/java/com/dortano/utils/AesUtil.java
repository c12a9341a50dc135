/*
 * Encrypts UTF-8 text with AES in ECB mode and returns single-line Base64. The key's UTF-8 bytes
 * must be 16, 24 or 32 long, or init throws.
 */
package com.dortano.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /** AES/ECB/PKCS5Padding under the key's UTF-8 bytes, in Base64. */
    public static String encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
