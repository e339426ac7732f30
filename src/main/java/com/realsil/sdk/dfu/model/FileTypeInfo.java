package com.realsil.sdk.dfu.model;

/**
 * A content type of an image file the device can take: the sub-image's indicator bit number.
 */
public class FileTypeInfo {

    private final int bitNumber;

    public FileTypeInfo(int bitNumber) {
        this.bitNumber = bitNumber;
    }

    public int getBitNumber() {
        return bitNumber;
    }

    @Override
    public String toString() {
        return "FileTypeInfo{bitNumber=" + bitNumber + "}";
    }
}
