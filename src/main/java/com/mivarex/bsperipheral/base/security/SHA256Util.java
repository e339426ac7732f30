/*
 * Hashes a string with SHA-256 and returns the digest as lowercase hexadecimal, with bytes2Hex
 * formatting the raw digest.
 */
package com.mivarex.bsperipheral.base.security;

import android.text.TextUtils;

import java.security.MessageDigest;

public class SHA256Util {
    private static final String SHA_256 = "SHA-256";

    public static String str2SHA256(String str) {

        // A null or empty input returns "" without hashing.
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        String value = "";
        try {
            byte[] buff;
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            buff = str.getBytes();
            MessageDigest messageDigest;
            messageDigest = MessageDigest
                    .getInstance(SHA_256);
            messageDigest.update(buff);
            byte[] sha256ByteArray = messageDigest.digest();

            value = bytes2Hex(sha256ByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF maps a signed byte to 0..255, and a single digit gets a leading
            // zero, e.g. 0x0A gives "a" then "0a", so a 32-byte digest always yields 64
            // characters.
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }
}
