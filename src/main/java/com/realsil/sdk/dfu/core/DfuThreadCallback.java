package com.realsil.sdk.dfu.core;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;

/**
 * Reports of a DFU thread. They are called on the thread itself or on the Bluetooth callback
 * thread, never on the main thread.
 */
public interface DfuThreadCallback {

    /**
     * A new process state, see {@link com.realsil.sdk.dfu.DfuConstants#parseOtaState(int)}.
     */
    void onStateChanged(int state, Throughput throughput);

    /**
     * The update stopped with this error code; only non-zero codes are reported.
     */
    void onError(int error);

    void onProgressChanged(DfuProgressInfo progressInfo);

    void onBatteryLevelChanged(int level);
}
