/*
 * Holds one mutable buffer check size for a target. The public field can be read or written
 * directly or through the getter and setter, and it starts at zero.
 */
package com.realsil.sdk.dfu.model;

public class TargetInfo {
    public int currentBufferchecksize = 0;

    public int getCurrentBufferchecksize() {
        return currentBufferchecksize;
    }

    public void setCurrentBufferchecksize(int currentBufferchecksize) {
        this.currentBufferchecksize = currentBufferchecksize;
    }

    @Override
    public String toString() {
        // The text is only the class label; the buffer check size is left out.
        StringBuilder builder = new StringBuilder();
        builder.append("TargetInfo:\n");
        return builder.toString();
    }
}
