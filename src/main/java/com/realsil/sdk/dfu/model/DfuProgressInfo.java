package com.realsil.sdk.dfu.model;

import java.util.Locale;

/**
 * Progress of an update: which of the images is being sent and how many of its bytes.
 */
public class DfuProgressInfo {

    private int currentFileIndex;
    private int maxFileCount;
    private int curImageId;
    private int curImageVersion;
    private volatile int imageSizeInBytes;
    /**
     * Added to from the Bluetooth callback thread as data packets are written.
     */
    private volatile int bytesSent;

    /**
     * Starts a new image: nothing of it sent yet.
     */
    public void initialize(int imageId, int imageVersion, int imageSizeInBytes) {
        this.curImageId = imageId;
        this.curImageVersion = imageVersion;
        this.imageSizeInBytes = imageSizeInBytes;
        this.bytesSent = 0;
    }

    public int getCurImageId() {
        return curImageId;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void addBytesSent(int count) {
        bytesSent += count;
    }

    public int getImageSizeInBytes() {
        return imageSizeInBytes;
    }

    public void addImageSizeInBytes(int count) {
        imageSizeInBytes += count;
    }

    public int getRemainSizeInBytes() {
        return imageSizeInBytes - bytesSent;
    }

    public boolean isFileSendOver() {
        return bytesSent >= imageSizeInBytes;
    }

    /**
     * The current image is done: the next one becomes current.
     */
    public void sendOver() {
        currentFileIndex++;
    }

    /**
     * True once every image has been sent.
     */
    public boolean isLastImageFile() {
        return currentFileIndex >= maxFileCount;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    public void setCurrentFileIndex(int currentFileIndex) {
        this.currentFileIndex = currentFileIndex;
    }

    /**
     * Percent of the current image sent, 0 to 100.
     */
    public int getProgress() {
        if (imageSizeInBytes <= 0) {
            return 0;
        }
        return (int) Math.min(100L, bytesSent * 100L / imageSizeInBytes);
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "DfuProgressInfo{file=%d/%d, imageId=0x%04x, version=0x%08x, sent=%d/%d, progress=%d%%}",
                currentFileIndex, maxFileCount, curImageId, curImageVersion, bytesSent,
                imageSizeInBytes, getProgress());
    }
}
