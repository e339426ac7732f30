package com.realsil.sdk.dfu;

/**
 * Log labels for the codes the DFU thread works with.
 */
public final class DfuConstants {

    private DfuConstants() {
    }

    /**
     * Process states set by the DFU thread, in the order a normal update passes them. 265 is the
     * stop before activation when activation is skipped, 267 the end of a successful update.
     */
    public static String parseOtaState(int state) {
        switch (state) {
            case 257:
                return "0x0101-INITIALIZE";
            case 258:
                return "0x0102-START";
            case 260:
                return "0x0104-PREPARE_OTA_ENVIRONMENT";
            case 261:
                return "0x0105-ENTER_OTA_MODE";
            case 262:
                return "0x0106-SCAN_OTA_DEVICE";
            case 263:
                return "0x0107-CONNECT_DEVICE";
            case 264:
                return "0x0108-UPLOAD_IMAGE";
            case 265:
                return "0x0109-WAIT_ACTIVE_IMAGE";
            case 266:
                return "0x010A-ACTIVE_IMAGE_AND_RESET";
            case 267:
                return "0x010B-COMPLETED";
            default:
                return "Unknown (" + state + ")";
        }
    }

    /**
     * Work modes of the DFU thread: 0 starts from normal mode and makes the device enter OTA mode,
     * 2 sends the image header in the first data packet, 16 stops before activating the image.
     */
    public static String parseOtaMode(int mode) {
        switch (mode) {
            case 0:
                return "0x00-NORMAL";
            case 2:
                return "0x02-HEADER_IN_DATA";
            case 16:
                return "0x10-SKIP_ACTIVE_IMAGE";
            default:
                return "Unknown (" + mode + ")";
        }
    }

    /**
     * IC types as reported in the device info: 3 takes BEE1 images, 4 BBPRO and 5 BEE2.
     */
    public static String parseIcType(int icType) {
        switch (icType) {
            case 3:
                return "0x03-BEE1";
            case 4:
                return "0x04-BBPRO";
            case 5:
                return "0x05-BEE2";
            default:
                return "Unknown (" + icType + ")";
        }
    }
}
