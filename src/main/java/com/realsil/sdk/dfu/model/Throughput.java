package com.realsil.sdk.dfu.model;

import java.util.Locale;

/**
 * Timing of an update: when it started, when the last image was sent and how many bytes it holds.
 */
public class Throughput {
    public long startTime;
    public long endTime;
    public int totalSize;

    @Override
    public String toString() {
        return String.format(Locale.US, "Throughput{totalSize=%d, startTime=%d, endTime=%d}",
                totalSize, startTime, endTime);
    }
}
