/*
 * Stand-in for the ROM's com.android.id.IdentifierManager (a class only the vendor's ROM has),
 * which Utils.getOAID reads by reflection. The OAID is derived from this device: a SHA-256 of
 * Settings.Secure.ANDROID_ID and the package name, as 16 hex digits.
 */
package com.android.id;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IdentifierManager {

    public static String getOAID(Context context) throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((androidId + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        StringBuilder oaid = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            oaid.append(String.format("%02x", hash[i]));
        }
        return oaid.toString();
    }
}
