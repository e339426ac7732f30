package com.realsil.sdk.dfu;

import android.content.Context;

import com.realsil.sdk.core.bluetooth.GlobalGatt;

/**
 * Entry point of the DFU library: must be called once before any DFU work.
 */
public final class RtkDfu {

    private RtkDfu() {
    }

    /**
     * Sets up the shared GATT connections that the DFU thread connects through.
     */
    public static void initialize(Context context) {
        GlobalGatt.initial(context.getApplicationContext());
    }
}
