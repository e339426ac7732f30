/*
 * Stand-in for Realsil's core library data helpers (com.realsil.sdk.core, not served by any
 * registry): the members this project calls, for log text. Null gives "null".
 */
package com.realsil.sdk.core.utility;

public final class DataConverter {
    private DataConverter() {
    }

    /** "0A1B2C" */
    public static String bytes2Hex(byte[] data) {
        return toHex(data, "");
    }

    /** "0A 1B 2C" */
    public static String bytes2HexWithSeparate(byte[] data) {
        return toHex(data, " ");
    }

    private static String toHex(byte[] data, String separator) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(data.length * (2 + separator.length()));
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(String.format("%02X", data[i]));
        }
        return builder.toString();
    }
}
