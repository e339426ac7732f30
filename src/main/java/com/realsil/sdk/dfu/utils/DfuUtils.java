package com.realsil.sdk.dfu.utils;

/**
 * Sizes for the buffer check upload.
 */
public final class DfuUtils {

    private DfuUtils() {
    }

    /**
     * The buffer check length of a level: 256 bytes at level 0, doubling with each level.
     */
    public static int getBufferCheckLength(int level) {
        return 256 << level;
    }

    /**
     * The packet size for a buffer check upload: the device's size cut down to whole 16-byte AES
     * blocks, at least one block.
     */
    public static int adjustBufferCheckMtuSize(int mtuSize) {
        int size = mtuSize - mtuSize % 16;
        return size > 0 ? size : 16;
    }
}
