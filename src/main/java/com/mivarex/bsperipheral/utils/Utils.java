/*
 * Reverses a String array in place by swapping mirrored pairs and returns the same array, or null
 * when given null.
 */
package com.mivarex.bsperipheral.utils;

public class Utils {
    private static final String TAG = "Utils";

    private final static boolean DEBUG = false;

    public static String[] reverse(String[] strings) {
        // The loop stops at half the length, so for {"a","b","c"} only indexes 0 and 2 swap and
        // the middle element stays put.
        if (strings != null)
            for (int i = 0; i < strings.length / 2; i++) {
                String temp = strings[i];
                strings[i] = strings[strings.length - 1 - i];
                strings[strings.length - 1 - i] = temp;
            }
        return strings;
    }
}
