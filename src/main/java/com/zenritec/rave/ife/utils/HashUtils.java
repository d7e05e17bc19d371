/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or null for null or empty
 * input or when MD5 is unavailable.
 */
package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility for hashing
 */
public class HashUtils {

    public static String md5Hex(String data) {
        if (TextUtils.isEmpty(data))
            return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes encodes with the platform default charset.
            byte[] result = digest.digest(data.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                // OR-ing 0x100 forces three hex digits so the substring keeps any leading zero:
                // byte 0x0A gives "10a", which becomes "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

}
