package com.realsil.sdk.dfu;

import java.util.Locale;

/**
 * An error of the DFU chain. The error number is the code reported to the callbacks, for example
 * 4098 for an empty file path or 0x800 | status for a lost link.
 */
public class DfuException extends Exception {

    private final int errorNumber;

    public DfuException(String message, int errorNumber) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "DfuException: %s, errorNumber=0x%04x(%d)",
                getMessage(), errorNumber, errorNumber);
    }
}
