package com.realsil.sdk.dfu.model;

/**
 * Fills the {@link Throughput} of one update.
 */
public class ThroughputManager {

    private final Throughput mThroughput = new Throughput();

    public void start() {
        mThroughput.startTime = System.currentTimeMillis();
        mThroughput.endTime = 0;
    }

    /**
     * The total size of the images to send.
     */
    public void setPacketSize(int totalSize) {
        mThroughput.totalSize = totalSize;
    }

    public void sendOver() {
        mThroughput.endTime = System.currentTimeMillis();
    }

    public Throughput getThroughput() {
        return mThroughput;
    }
}
