/*
 * Builds the parts of a signed cloud request: a random nonce, a sign string of the request fields
 * joined without separators, and a Base64 HMAC of content under a secret key. The caller composes
 * these; no method checks for null.
 */
package com.dortano.utils;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the requests to the cloud service.
 */
public class ACSignerUtil {

    private static final String NONCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** A random string of the given length, seeded with the time and the system's randomness. */
    public static String genNonce(long timestamp, int length) {
        SecureRandom random = new SecureRandom();
        // setSeed on SecureRandom adds to its seed rather than replacing it, so two calls with the
        // same timestamp still give different nonces.
        random.setSeed(timestamp);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits; a negative length
            // throws in the StringBuilder constructor.
            sb.append(NONCE_CHARS.charAt(random.nextInt(NONCE_CHARS.length())));
        }
        return sb.toString();
    }

    /** The parts sorted, then joined. */
    public static String getCombineSortedString(String... parts) {
        // Sorting a copy leaves the caller's array untouched. The order is String.compareTo, so
        // upper case sorts first: "b", "A", "a" gives "Aab".
        String[] sorted = parts.clone();
        Arrays.sort(sorted);
        return String.join("", sorted);
    }

    /** HMAC-SHA256 of the content under the secret key, in Base64. */
    public static String genSignature(String secretKey, String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
        // NO_WRAP keeps the signature on one line.
        return Base64.encodeToString(mac.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String genSignString(long developerId, String majorDomain, String subDomain, String apiName,
                                       long timestamp, long timeout, String nonce) {
        // Numbers become decimal text: developerId 12 with majorDomain "ab" starts the string with
        // "12ab".
        return developerId + majorDomain + subDomain + apiName + timestamp + timeout + nonce;
    }
}
