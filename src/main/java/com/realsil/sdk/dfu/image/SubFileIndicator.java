package com.realsil.sdk.dfu.image;

/**
 * A file indicator has one bit per sub-image bit number; -1 enables all of them.
 */
public final class SubFileIndicator {

    private SubFileIndicator() {
    }

    public static boolean isIndicatorEnabled(int indicator, int bitNumber) {
        return ((indicator >> bitNumber) & 0x01) == 0x01;
    }
}
