/*
 * Stand-in for Realsil's core library send-rate limiter (com.realsil.sdk.core, not served by any
 * registry): the members this project calls. Call start() before sending a packet and block()
 * after it; block() sleeps until the packet's share of time at the set speed has passed.
 */
package com.realsil.sdk.core.transaction;

public final class SpeedControl {
    private final int mPacketSize;
    private final int mSpeed;
    private final boolean mEnabled;
    private long mStartTime;

    /**
     * @param packetSize bytes per packet
     * @param speed      bytes per second
     * @param enabled    false makes start and block do nothing
     */
    public SpeedControl(int packetSize, int speed, boolean enabled) {
        mPacketSize = packetSize;
        mSpeed = speed;
        mEnabled = enabled;
    }

    public void start() {
        mStartTime = System.currentTimeMillis();
    }

    public void block() {
        if (!mEnabled || mSpeed <= 0) {
            return;
        }
        long wait = mPacketSize * 1000L / mSpeed - (System.currentTimeMillis() - mStartTime);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
