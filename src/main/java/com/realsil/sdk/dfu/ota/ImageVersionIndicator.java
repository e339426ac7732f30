/*
 * Maps a numeric image indicator to an Android string resource id, alongside constants naming
 * update and image indicator values. parseImageIndicator needs no instance or state. It starts
 * from the undefined resource and replaces it only for the inputs 0 through 3.
 */
package com.realsil.sdk.dfu.ota;

import com.realsil.sdk.dfu.R;

public class ImageVersionIndicator {

    public static final int UPDATE_INDICATOR_STANDALONE = 0;
    public static final int UPDATE_INDICATOR_BANK_0 = 1;
    public static final int UPDATE_INDICATOR_BANK_1 = 2;

    /**
     * These image indicator constants share the values 0 to 3 that parseImageIndicator handles.
     */
    public static final int IMAGE_INDICATOR_NOT_EXIST = 0;
    public static final int IMAGE_INDICATOR_EXIST_BANK_0 = 1;
    public static final int IMAGE_INDICATOR_EXIST_BANK_1 = 2;
    public static final int IMAGE_INDICATOR_STANDALONE = 3;

    public static int parseImageIndicator(final int indicator) {
        int stringRes = R.string.rtk_dfu_bin_indicator_undefined;
        // For example, 2 selects rtk_dfu_bin_indicator_10. Negative or larger values such as 5
        // match no case and keep the undefined resource id.
        switch (indicator) {
            case 0:
                stringRes = R.string.rtk_dfu_bin_indicator_00;
                break;
            case 1:
                stringRes = R.string.rtk_dfu_bin_indicator_01;
                break;
            case 2:
                stringRes = R.string.rtk_dfu_bin_indicator_10;
                break;
            case 3:
                stringRes = R.string.rtk_dfu_bin_indicator_11;
                break;
        }
        return stringRes;
    }
}
