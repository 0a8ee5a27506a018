/*
 * Computes the MD5 digest of a byte array and returns it as a lowercase hex string.
 */
package com.solvilio.mxconnect.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String md5Hex(byte[] data) {
        String result = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            byte[] digest = md5.digest();

            StringBuilder md5Hex = new StringBuilder();
            for (byte b : digest) {
                // The %02x format writes each byte as two unsigned hex digits, so the 16-byte
                // digest becomes 32 characters.
                md5Hex.append(String.format("%02x", b));
            }

            result = md5Hex.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Returns null only if the MD5 algorithm is unavailable.
        return result;
    }
}
