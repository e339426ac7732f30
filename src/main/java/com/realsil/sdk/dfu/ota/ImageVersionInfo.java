package com.realsil.sdk.dfu.ota;

import java.util.Locale;

/**
 * The version of one image on the device, by its indicator bit number.
 */
public class ImageVersionInfo {

    private final int bitNumber;
    private final int version;

    public ImageVersionInfo(int bitNumber, int version) {
        this.bitNumber = bitNumber;
        this.version = version;
    }

    public int getBitNumber() {
        return bitNumber;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ImageVersionInfo{bitNumber=%d, version=0x%08x}", bitNumber, version);
    }
}
